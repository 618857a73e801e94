/*
 * Validates a TMX file by letting TmxFileReader parse it and push the header and each translation
 * unit into an anonymous callback. The header callback rejects the whole file with
 * MismatchingLanguageException when its source language fails the acceptance check against the
 * project source locale. Each unit is checked by TmxTuChecker, passed through the converter's
 * hi-element removal, and the segments of its first two tuvs are validated; a unit that passes
 * adds itself plus each sub extracted from it to the to-import count. Any throwable from reading,
 * including the header mismatch, is passed to ReaderErrorHandlerOld to fill the statistics.
 */
package org.brarimex.tm3.solr.importer.validator.impl;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.commonlayer.util.LocaleAcceptanceHelper;
import org.brarimex.tm3.solr.importer.handler.InvalidItemHandler;
import org.brarimex.tm3.solr.importer.handler.impl.DefaultInvalidItemHandler;
import org.brarimex.tm3.solr.importer.reader.tm.errorhandler.ReaderErrorHandlerOld;
import org.brarimex.tm3.solr.importer.reader.tm.util.TmxTuChecker;
import org.brarimex.tm3.solr.importer.reader.tm.util.XliffSegmentValidation;
import org.brarimex.tm3.tmimportexport.MismatchingLanguageException;
import org.brarimex.tm3.tmx.common.TmxFileReader;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.xliff.utils.TmxTuToXliffTu;

public class TmxTmValidator extends AbstractValidator {

    /**
     * A field rather than a local because the anonymous callback increments it, and Java forbids
     * mutating captured locals; its value is the unit number put into error messages.
     */
    private int count = 0;

    public TmxTmValidator(String fileName) {
        super(fileName);
    }

    @Override
    public ImportStatistics validate() {
        InvalidItemHandler errorReporter = _handler != null ? _handler : new DefaultInvalidItemHandler();
        ImportStatistics statistics = new ImportStatistics();
        TmxTuToXliffTu converter = new TmxTuToXliffTu();
        TmxFileReader reader = new TmxFileReader(new TmxFileReader.TmxReaderCallback() {

            @Override
            public void handle(TmxHeader header) {
                // Both sides are normalized TMX locale strings; isLocaleAccept rebuilds Locale
                // objects from them and compares at the source acceptance level.
                boolean accept = isLocaleAccept(header.getSourceLang(),
                        _sourceLocale.normalizeTmxLocale(),
                        _sourceLal);
                if (!accept) {
                    // Thrown inside the reader callback, so it unwinds readFile and lands in the
                    // catch around it.
                    throw new MismatchingLanguageException(String.format(Messages.getString("TmxTmValidator.0"), //$NON-NLS-1$
                            header.getSourceLang(),
                            _sourceLocale.normalizeTmxLocale()));
                }
            }

            @Override
            public boolean handle(Tu tu) {
                count++;
                statistics.incrementTotalCount();
                String error = TmxTuChecker.checkTu(tu, _sourceLocale,
                        _targetLocale, _sourceLal, _targetLal);
                if (StringUtils.isNotEmpty(error)) {
                    // The checker's message is a format string taking the unit number, e.g. count
                    // 7 fills in 7, and the unit's XML is appended after it.
                    errorReporter.handleInvalidItem(String.format(error,
                            count).concat(tu.getXml()));
                    statistics.incrementIgnoredCount();
                    return false;
                }
                // Runs before the segment checks and sub extraction, so both see the unit as
                // modified by the converter.
                converter.removeHiElements(tu);
                try {
                    // Reads the first two tuvs by index; an exception from either validation,
                    // including an index error when fewer than two exist, is caught below.
                    XliffSegmentValidation
                            .validateTmx(XmlUtils.getInnerXml(
                                    tu.getTuvs().get(0).getSegment()));
                    XliffSegmentValidation
                            .validateTmx(XmlUtils.getInnerXml(
                                    tu.getTuvs().get(1).getSegment()));
                } catch (Exception exception) {
                    // A segment failure records the exception message as an error cause and counts
                    // the unit as ignored, while returning true.
                    statistics.addErrorCause(exception.getMessage());
                    statistics.incrementIgnoredCount();
                    return true;
                }
                // A valid unit adds one to-import item per extracted sub plus one for itself: a
                // unit with 2 subs adds 3.
                List<Tu> subs = converter.extractSubs(tu);
                statistics.incrementItemsToImportCount(subs.size());
                statistics.incrementItemsToImportCount();
                return true;
            }

            @Override
            public void invalidTu(String tu) {

            }

        }, _listener);
        try {
            reader.readFile(_fileName);
        } catch (Throwable e) {
            // Catching Throwable turns any reader failure, including the header mismatch or an
            // Error, into statistics instead of letting it escape validate.
            ReaderErrorHandlerOld.handle(e, statistics);
        }
        return statistics;
    }

    protected boolean isLocaleAccept(String fileLocale, String projectLocale,
            LocaleAcceptanceLevel level) {
        // Builds Locale objects from both strings and lets LocaleAcceptanceHelper decide at the
        // given level.
        return LocaleAcceptanceHelper.check(Locale.makeLocale(fileLocale),
                Locale.makeLocale(projectLocale), level);
    }

}
