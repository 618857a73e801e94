/*
 * Checks a TMX translation-memory file without importing it and counts the results in
 * ImportStatistics. A TmxFileReader streams the file into an anonymous callback: the header
 * callback throws when the file's source language is not accepted for the project source locale,
 * and the unit callback checks each translation unit, strips hi elements, validates the first two
 * segments and counts what would be imported. Anything readFile throws, including that header
 * exception, goes to ReaderErrorHandlerOld with the same statistics object, which is then
 * returned.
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
import org.brarimex.tm3.tmx.common.Tuv;
import org.brarimex.tm3.xliff.utils.TmxTuToXliffTu;

public class TmxTmValidator extends AbstractValidator {
    /**
     * Running number of units seen by the callback, put into each checker error message; as a
     * field it keeps counting if validate runs again on the same instance.
     */
    private int count = 0;

    public TmxTmValidator(String fileName) {
        super(fileName);
    }

    @Override
    public ImportStatistics validate() {
        // Falls back to a default handler when none has been set.
        final InvalidItemHandler errorReporter = _handler != null ? _handler : new DefaultInvalidItemHandler();

        final ImportStatistics statistics = new ImportStatistics();
        final TmxTuToXliffTu converter = new TmxTuToXliffTu();

        TmxFileReader reader = new TmxFileReader(new TmxFileReader.TmxReaderCallback() {
            @Override
            public void handle(TmxHeader header) {
                // The header's source language is compared with the normalized project source
                // locale at the configured source acceptance level.
                boolean accept = isLocaleAccept(header.getSourceLang(), _sourceLocale.normalizeTmxLocale(), _sourceLal);
                if (!accept) {
                    throw new MismatchingLanguageException(
                            String.format(Messages.getString("TmxTmValidator.0"), header.getSourceLang(), 
                            		_sourceLocale.normalizeTmxLocale()));
                }
            }

            @Override
            public boolean handle(Tu tu) {
                count++;
                statistics.incrementTotalCount();
                // A non-empty result is a format string; its placeholder gets the running count
                // and the unit's XML is appended, so the third unit read reports 3, and the
                // callback answers false.
                String error = TmxTuChecker.checkTu(tu, _sourceLocale, _targetLocale, _sourceLal, _targetLal);
                if (StringUtils.isNotEmpty(error)) {
                    errorReporter.handleInvalidItem(String.format(error, count).concat(tu.getXml()));
                    statistics.incrementIgnoredCount();
                    return false;
                }

                // 'hi' tags are stripped before the segments are validated.
                converter.removeHiElements(tu);
                
                try {
                    // The segments of the first two tuvs are checked as TMX markup; any exception
                    // marks the unit ignored, stores its message as an error cause, and the
                    // callback still answers true.
                    XliffSegmentValidation.validateTmx(XmlUtils.getInnerXml(((Tuv) tu.getTuvs().get(0)).getSegment()));
                    XliffSegmentValidation.validateTmx(XmlUtils.getInnerXml(((Tuv) tu.getTuvs().get(1)).getSegment()));
                } catch (Exception exception) {
                    statistics.addErrorCause(exception.getMessage());
                    statistics.incrementIgnoredCount();
                    return true;
                }

                // A unit counts once for itself plus once for each extracted sub-unit, so a unit
                // with two subs adds 3 to the items to import.
                List<Tu> subs = converter.extractSubs(tu);
                statistics.incrementItemsToImportCount(subs.size());
                statistics.incrementItemsToImportCount();  
                return true;
            }
            // XML of units the reader itself flags as invalid is neither reported nor counted.
            @Override
            public void invalidTu(String xml) {
            }
        }, _listener);

        // The statistics are returned whether or not reading fails, holding the counts reached
        // before the failure.
        try {
        	reader.readFile(_fileName);
		} catch (Throwable e) {
			ReaderErrorHandlerOld.handle(e, statistics);
		}
        
        return statistics;
    }
    
    /**
     * Parses both codes with Locale.makeLocale and lets LocaleAcceptanceHelper decide at the given
     * level.
     */
    protected boolean isLocaleAccept(String fileLocale, String projectLocale, LocaleAcceptanceLevel lal) {
        return LocaleAcceptanceHelper.check(Locale.makeLocale(fileLocale), Locale.makeLocale(projectLocale), lal);
    }
}
