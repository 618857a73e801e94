/*
 * Validates a file through WfFileReader, which reports its header and each TU to an anonymous
 * callback. The header handler requires both the file's source and target locales to pass the
 * acceptance checks against the project locales, throwing MismatchingLanguageException otherwise.
 * Each TU is checked by WfTuChecker; failing units are reported and counted as ignored, and after
 * setIgnorePrivate(true) units with a non-blank workgroup are also counted as ignored. Reader
 * failures become statistics through ReaderErrorHandlerOld, and runtime exceptions other than the
 * reader's listener exception are also stored as the parse exception.
 */
package org.brarimex.tm3.solr.importer.validator.impl;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.tm3.commonlayer.util.LocaleAcceptanceHelper;
import org.brarimex.tm3.solr.importer.handler.InvalidItemHandler;
import org.brarimex.tm3.solr.importer.handler.impl.DefaultInvalidItemHandler;
import org.brarimex.tm3.wf.common.WfFileReader;
import org.brarimex.tm3.solr.importer.reader.tm.errorhandler.ReaderErrorHandlerOld;
import org.brarimex.tm3.solr.importer.reader.tm.util.WfTuChecker;
import org.brarimex.tm3.tmimportexport.MismatchingLanguageException;
import org.brarimex.tm3.wf.common.TU;
import org.brarimex.tm3.wf.common.WordFastHeader;

public class WfTmValidator extends AbstractValidator {

    /**
     * A field because the anonymous callback increments it and captured locals cannot be mutated;
     * it supplies the unit number for error messages.
     */
    private int count = 0;

    /**
     * False by default, so units with a workgroup count as to-import unless setIgnorePrivate(true)
     * is called before validate.
     */
    private boolean _ignorePrivate = false;

    public WfTmValidator(String fileName) {
        super(fileName);
    }

    @Override
    public void setIgnorePrivate(boolean ignore) {
        _ignorePrivate = ignore;
    }

    @Override
    public ImportStatistics validate() {
        ImportStatistics statistics = new ImportStatistics();
        InvalidItemHandler errorReporter = _handler != null ? _handler : new DefaultInvalidItemHandler();

        WfFileReader reader = new WfFileReader(new WfFileReader.WfReaderCallback() {

            @Override
            public boolean handle(TU tu) {
                count++;
                statistics.incrementTotalCount();
                String error = WfTuChecker.checkTu(tu, _sourceLocale,
                        _targetLocale, _sourceLal, _targetLal);
                if (StringUtils.isNotEmpty(error)) {
                    // error is a format string taking the unit number; the TU's string form is
                    // appended after it.
                    errorReporter.handleInvalidItem(String.format(error, count)
                            .concat(tu.toString()));
                    statistics.incrementIgnoredCount();
                    return false;
                }
                // Checked only after the unit passed WfTuChecker, so an invalid private unit is
                // reported as an error, while a valid private unit is counted as ignored without
                // reaching the handler.
                if (_ignorePrivate
                        && StringUtils.isNotBlank(tu.getWorkgroup())) {
                    statistics.incrementIgnoredCount();
                    return false;
                }
                statistics.incrementItemsToImportCount();
                return true;
            }

            @Override
            public void handle(WordFastHeader header) {
                // The project locale is passed as is, not rebuilt from its normalized string; the
                // source is checked first, so a file wrong on both sides reports only the source
                // mismatch.
                boolean accept = LocaleAcceptanceHelper.check(
                        Locale.makeLocale(header.getSourceLocale()),
                        _sourceLocale,
                        _sourceLal);
                if (!accept) {
                    throw new MismatchingLanguageException(
                            String.format(
                                    Messages.getString(
                                            "WfTmValidator.0"),
                                    header.getSourceLocale(),
                                    _sourceLocale.normalizeTmxLocale()));
                }
                // Same test for the target side, using the target acceptance level.
                accept = LocaleAcceptanceHelper.check(
                        Locale.makeLocale(header.getTargetLocale()),
                        _targetLocale,
                        _targetLal);
                if (!accept) {
                    throw new MismatchingLanguageException(
                            String.format(
                                    Messages.getString(
                                            "WfTmValidator.1"),
                                    header.getTargetLocale(),
                                    _targetLocale.normalizeTmxLocale()));
                }
            }

            @Override
            public void invalidSegment(String segment) {

            }

        }, _listener);
        try {
            reader.readFile(_fileName);
        } catch (Throwable e) {
            // A RuntimeException that is not WfImporterReaderListenerException, such as the header
            // mismatch, also has its message stored as the parse exception before
            // ReaderErrorHandlerOld processes the throwable.
            if ((e instanceof RuntimeException)
                    && !(e instanceof WfFileReader.WfImporterReaderListenerException)) {
                statistics.setParseException(e.getMessage());
            }
            ReaderErrorHandlerOld.handle(e, statistics);
        }
        return statistics;
    }
}
