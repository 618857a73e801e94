/*
 * Validates a file by letting XmxFileReader feed its header and each XmxTu to an anonymous
 * callback, collecting counts in the _stats field that getStats exposes. The header's source
 * language must pass the source acceptance check against the project source locale, or
 * MismatchingLanguageException is thrown naming the file. Each unit is checked by XmxTuChecker;
 * failures go to the handler and count as ignored, others count as to-import. Any throwable,
 * including that header exception, is caught and handed to ReaderErrorHandlerOld with the same
 * statistics object.
 */
package org.brarimex.tm3.solr.importer.validator.impl;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.tm3.commonlayer.util.LocaleAcceptanceHelper;
import org.brarimex.tm3.solr.importer.handler.InvalidItemHandler;
import org.brarimex.tm3.solr.importer.handler.impl.DefaultInvalidItemHandler;
import org.brarimex.tm3.solr.importer.reader.tm.errorhandler.ReaderErrorHandlerOld;
import org.brarimex.tm3.solr.importer.reader.tm.util.XmxTuChecker;
import org.brarimex.tm3.tmimportexport.MismatchingLanguageException;
import org.brarimex.tm3.xmx.common.XmxFileReader;
import org.brarimex.tm3.xmx.common.XmxHeader;
import org.brarimex.tm3.xmx.common.XmxTu;

public class XmxTmValidator extends AbstractValidator {

    /**
     * Shared by the callback, getStats and validate; it is created with the validator and not
     * reset inside validate.
     */
    private ImportStatistics _stats = new ImportStatistics();

    public XmxTmValidator(final String aFileName) {
        super(aFileName);
    }

    /**
     * @return the collected {@link ImportStatistics}
     */
    public ImportStatistics getStats() {
        // Returns the same object validate fills and returns, not a copy.
        return _stats;
    }

    @Override
    public ImportStatistics validate() {
        try {
            final XmxFileReader reader = new XmxFileReader(
                    new XmxFileReader.XmxReaderCallback() {

                        // Resolved when the callback is built, which happens inside validate, so a
                        // handler set before validate is used and DefaultInvalidItemHandler
                        // otherwise.
                        final InvalidItemHandler errorReporter = _handler != null ? _handler : new DefaultInvalidItemHandler();

                        @Override
                        public void handle(XmxHeader header) {
                            boolean accept = LocaleAcceptanceHelper.check(
                                    Locale.makeLocale(header.getSourceLang()),
                                    _sourceLocale,
                                    _sourceLal);

                            if (!accept) {
                                throw new MismatchingLanguageException(
                                        String.format(
                                                Messages.getString(
                                                        "XmxTmValidator.0"), //$NON-NLS-1$
                                                _fileName,
                                                header.getSourceLang(),
                                                _sourceLocale
                                                        .normalizeTmxLocale()));
                            }
                        }

                        @Override
                        public boolean handle(XmxTu xmxTu) {
                            // Counted before the check so the total doubles as the unit number in
                            // the error message below: the fifth unit reports 5.
                            _stats.incrementTotalCount();

                            String error = XmxTuChecker.checkTu(xmxTu,
                                    _sourceLocale, _targetLocale,
                                    _sourceLal, _targetLal);

                            if (StringUtils.isNotEmpty(error)) {
                                // The checker's message is a format string filled with that unit
                                // number, followed by the unit's XML.
                                errorReporter
                                        .handleInvalidItem(
                                                String.format(error,
                                                        _stats.getTotalCount())
                                                        .concat(xmxTu.getXml()));
                                _stats.incrementIgnoredCount();
                                return false;
                            }

                            _stats.incrementItemsToImportCount();

                            return true;
                        }

                        @Override
                        public void invalidSegment(String aSegment) {
                            // do nothing
                        }
                    }, _listener);

            reader.readFile(_fileName);
        } catch (Throwable e) {
            // Catching Throwable keeps any reader failure, including the header mismatch, inside
            // the returned statistics.
            ReaderErrorHandlerOld.handle(e, getStats());
        }

        return getStats();
    }

}
