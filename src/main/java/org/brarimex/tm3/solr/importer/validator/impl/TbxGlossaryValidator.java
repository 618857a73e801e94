/*
 * Streams terms from a TBX file through TbxReader and tallies each one into ImportStatistics. A
 * term is first tested for a language difference reported by the reader, then checked by
 * TbxTermChecker against the configured locales and acceptance levels. Invalid terms go to the
 * invalid-item handler, whose SKIP answer continues the scan and any other answer stops it.
 * Progress goes to the listener after each valid term, and the reader's fatal error is copied into
 * the statistics before the stream is closed.
 */
package org.brarimex.tm3.solr.importer.validator.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.solr.importer.handler.InvalidItemHandler;
import org.brarimex.tm3.solr.importer.handler.impl.DefaultInvalidItemHandler;
import org.brarimex.tm3.solr.importer.model.ItemStatus;
import org.brarimex.tm3.solr.importer.reader.glossary.TbxReader;
import org.brarimex.tm3.solr.importer.reader.glossary.util.TbxTermChecker;

public class TbxGlossaryValidator extends AbstractValidator {
    private static final Log log = LogFactory.getLog(TbxGlossaryValidator.class);

    private ImportStatistics _statistics = new ImportStatistics();

    public TbxGlossaryValidator(String fileName) {
        super(fileName);
    }

    @Override
    public ImportStatistics validate() {
        // Falls back to DefaultInvalidItemHandler when no handler was set, so validate works
        // without setInvalidItemHandler.
        InvalidItemHandler errorReporter = _handler != null ? _handler : new DefaultInvalidItemHandler();
        FileInputStream is;
        try {
            is = new FileInputStream(new File(_fileName));
        } catch (Exception e) {
            // A file that cannot be opened yields null rather than statistics, so callers must
            // handle a null result.
            return null;
        }
        TbxReader _tbxReader = new TbxReader(is);
        _tbxReader.setSourceLocale(_sourceLocale);
        _tbxReader.setTargetLocale(_targetLocale);
        _tbxReader.setSourceLocaleAcceptanceLevel(_sourceLal);
        _tbxReader.setTargetLocaleAcceptanceLevel(_targetLal);

        Term term;
        while ((term = _tbxReader.readTerm()) != null) {
            _statistics.incrementTotalCount();
            // getDifferentLang gives a message for the term just read; a non-empty message sends
            // the term to the handler and, on SKIP, drops it without changing the ignored or
            // to-import counts.
            String error = _tbxReader.getDifferentLang();
            if (StringUtils.isNotEmpty(error)) {
                ItemStatus status = errorReporter.handleInvalidItem(error);
                if (status == ItemStatus.SKIP) {
                    continue;
                } else {
                    break;
                }
            }
            // Only terms that passed the language test reach this check; a skipped failure counts
            // as ignored, a pass counts as to-import.
            error = TbxTermChecker.checkTerm(term, _sourceLocale, _targetLocale, _sourceLal, _targetLal);
            if (StringUtils.isNotEmpty(error)) {
                ItemStatus status = errorReporter.handleInvalidItem(error);
                if (status == ItemStatus.SKIP) {
                    _statistics.incrementIgnoredCount();
                    continue;
                } else {
                    break;
                }
            } else {
                _statistics.incrementItemsToImportCount();
            }
            try {
                if (_listener != null) {
                    // Reports the running total with -1 as the second argument; an IOException
                    // from the listener ends the scan early, yet the counts so far are still
                    // returned.
                    _listener.listen(_statistics.getTotalCount(), -1, Messages.getString("TbxGlossaryValidator.0")); //$NON-NLS-1$
                }
            } catch (IOException e) {
                log.info(Messages.getString("TbxGlossaryValidator.1")); //$NON-NLS-1$
                break;
            }
        }
        // Copies the reader's fatal error, if any, into the statistics whichever way the loop
        // ended.
        _statistics.setParseException(_tbxReader.getFatalError());
        try {
            // A failure to close is only logged at debug level and does not change the result.
            is.close();
        } catch (IOException e) {
            log.debug(e.getMessage(), e);
        }
        return _statistics;
    }

}
