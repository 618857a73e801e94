/*
 * Reads a blacklist file line by line in the given encoding, splits each non-empty line on tabs
 * and checks the fields with WfBlacklistChecker. Failing lines go to the invalid-item handler with
 * their line count and are counted as ignored; the handler's answer is not consulted, so an
 * invalid line never stops the scan. Passing lines count as to-import and are reported to the
 * listener, whose IOException ends the scan early.
 */
package org.brarimex.tm3.solr.importer.validator.impl;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.tm3.solr.importer.handler.InvalidItemHandler;
import org.brarimex.tm3.solr.importer.handler.impl.DefaultInvalidItemHandler;
import org.brarimex.tm3.solr.importer.reader.blacklist.util.WfBlacklistChecker;

public class WfBlacklistValidator extends AbstractValidator {
    private static final Log log = LogFactory
            .getLog(WfBlacklistValidator.class);

    private String _encoding;

    private static final String DELIMITER = "\t"; //$NON-NLS-1$

    private LineIterator _reader;

    /**
     * Recreated at the start of each validate call, so counts do not carry over between calls.
     */
    private ImportStatistics _statistics;

    public WfBlacklistValidator(String fileName, String encoding) {
        super(fileName);
        _encoding = encoding;
    }

    @Override
    public ImportStatistics validate() {
        InvalidItemHandler errorReporter = _handler != null ? _handler : new DefaultInvalidItemHandler();

        _statistics = new ImportStatistics();
        String blacklistLine;

        int count = 0;
        try {
            _reader = FileUtils.lineIterator(new File(_fileName), _encoding);
        } catch (IOException e) {
            // An unreadable file is logged and returns empty statistics instead of null.
            log.error(e.getMessage());
            return _statistics;
        }

        while (_reader.hasNext()) {
            blacklistLine = _reader.nextLine();
            if (StringUtils.isEmpty(blacklistLine)) {
                continue;
            }
            count++;
            _statistics.incrementTotalCount();
            // A line with no tab yields a one-element array, e.g. "abc" gives ["abc"]; the checker
            // decides whether that many fields is valid.
            String[] blacklistTerm = blacklistLine.split(DELIMITER);

            String error = WfBlacklistChecker.checkBlacklist(blacklistTerm);
            if (StringUtils.isNotEmpty(error)) {
                // The error is a format string filled with count, and the raw line is appended.
                errorReporter.handleInvalidItem(String.format(error, count)
                        .concat(blacklistLine));
                _statistics.incrementIgnoredCount();
                continue;
            } else {
                _statistics.incrementItemsToImportCount();
            }

            try {
                if (_listener != null) {
                    _listener.listen(count,
                            -1,
                            Messages.getString(
                                    "WfBlacklistValidator.1")); //$NON-NLS-1$
                }
            } catch (IOException e) {
                log.info(Messages.getString(
                        "WfBlacklistValidator.2"));
                // Closes the iterator here because this early return skips the close after the
                // loop.
                LineIterator.closeQuietly(_reader);
                return _statistics;
            }
        }

        LineIterator.closeQuietly(_reader);
        return _statistics;
    }

}
