/*
 * Reads glossary terms from a text file through TxtReader in the given encoding and checks each
 * with TbxTermChecker against the configured locales and acceptance levels. Invalid terms go to
 * the invalid-item handler: SKIP counts them as ignored and continues, any other answer stops the
 * scan. Valid terms count as to-import and trigger a progress report. Once the file is open, the
 * stream is closed in a finally block on every path out of validate.
 */
package org.brarimex.tm3.solr.importer.validator.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.solr.importer.handler.InvalidItemHandler;
import org.brarimex.tm3.solr.importer.handler.impl.DefaultInvalidItemHandler;
import org.brarimex.tm3.solr.importer.model.ItemStatus;
import org.brarimex.tm3.solr.importer.reader.glossary.TxtReader;
import org.brarimex.tm3.solr.importer.reader.glossary.util.TbxTermChecker;

public class TxtGlossaryValidator extends AbstractValidator {

    private static final Log LOG = LogFactory
            .getLog(TxtGlossaryValidator.class);

    private ImportStatistics _statistics = new ImportStatistics();

    /**
     * Charset name handed to TxtReader for decoding the file.
     */
    private String _encoding;

    public TxtGlossaryValidator(String fileName, String encoding) {
        super(fileName);
        _encoding = encoding;
    }

    @Override
    public ImportStatistics validate() {
        InvalidItemHandler errorReporter = _handler != null ? _handler : new DefaultInvalidItemHandler();

        FileInputStream is;
        try {
            is = new FileInputStream(new File(_fileName));
        } catch (Exception e) {
            // Returns null, not statistics, when the file cannot be opened; the finally block
            // below does not cover this path since no stream exists yet.
            return null;
        }
        try {
            TxtReader _tbxReader = new TxtReader(is, _encoding);
            // Only the locales go to the reader; the acceptance levels are applied afterwards by
            // TbxTermChecker.
            _tbxReader.setSourceLocale(_sourceLocale);
            _tbxReader.setTargetLocale(_targetLocale);

            Term item;
            while ((item = _tbxReader.readItem()) != null) {
                _statistics.incrementTotalCount();
                String error = TbxTermChecker.checkTerm(item, _sourceLocale,
                        _targetLocale, _sourceLal, _targetLal);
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
                        // An IOException from the listener stops the scan, but the counts gathered
                        // so far are still returned.
                        _listener.listen(_statistics.getTotalCount(), -1,
                                Messages.getString("TxtGlossaryValidator.0")); //$NON-NLS-1$
                    }
                } catch (IOException e) {
                    LOG.info(Messages.getString("TxtGlossaryValidator.1")); //$NON-NLS-1$
                    break;
                }
            }
            return _statistics;
        } finally {
            // Runs after the return value is computed, so the stream closes whether the loop ends
            // normally or a runtime exception escapes.
            IOUtils.closeQuietly(is);
        }
    }

}
