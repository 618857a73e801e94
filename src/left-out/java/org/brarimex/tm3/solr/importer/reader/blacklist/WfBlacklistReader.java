/*
 * Turns a tab-separated blacklist file into BlacklistTerm items and passes them, wrapped in
 * ItemHolder objects, to the AbstractImportProducer through put. prepareReader must run first: it
 * stores the server info, creates fresh statistics and opens a line iterator, putting a FAIL
 * holder if the file cannot be opened. startReading then reads the lines on its own thread. It
 * skips empty lines, reports rejected lines with an error message, builds one term per accepted
 * line, and ends with a FINISH holder after the iterator is closed. The statistics object is
 * updated by that thread and handed out by getStats.
 */
package org.brarimex.tm3.solr.importer.reader.blacklist;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.importer.model.ImportStatistics;
import org.brarimex.tm3.importer.model.ItemHolder;
import org.brarimex.tm3.importer.model.ItemStatus;
import org.brarimex.tm3.importer.producer.AbstractImportProducer;
import org.brarimex.tm3.solr.importer.reader.blacklist.util.WfBlacklistChecker;

public class WfBlacklistReader extends AbstractImportProducer<BlacklistTerm> {

    /**
     * Byte-swapped form of the Unicode byte order mark; removeBom strips it from the start of a
     * line just like the regular mark.
     */
    private static final String CBOM_MAC = "\uFFFE";

    /**
     * The Unicode byte order mark U+FEFF as it appears at the start of decoded text.
     */
    private static final String CBOM_WIN = "\uFEFF";

    private String _encoding;

    private String _fileName;

    private ServerInfo _info;

    private LineIterator _reader;

    private ImportStatistics _statistics;

    public WfBlacklistReader(String fileName, String encoding) {
        _fileName = fileName;
        _encoding = encoding;
    }

    @Override
    public ImportStatistics getStats() {
        // Null until prepareReader has created the statistics.
        return _statistics;
    }

    public void prepareReader(ServerInfo serverInfo) {
        _info = serverInfo;
        _statistics = new ImportStatistics();
        try {
            // On IOException _reader is not assigned, so startReading also reports "Reader not
            // initialized" unless an earlier call had opened it.
            _reader = FileUtils.lineIterator(new File(_fileName), _encoding);
        } catch (IOException e) {
            ItemHolder<BlacklistTerm> holder = new ItemHolder<>();
            holder.setStatus(ItemStatus.FAIL);
            holder.setErrorMessage(e.getMessage());
            put(holder);
        }
    }

    @Override
    public void startReading() {
        Thread readerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                int count = 0;
                if (_reader == null) {
                    ItemHolder<BlacklistTerm> holder = new ItemHolder<>();
                    holder.setErrorMessage("Reader not initialized");
                    holder.setStatus(ItemStatus.FAIL);
                    put(holder);
                    return;
                }

                try {
                    while (_reader.hasNext()) {
                        ItemHolder<BlacklistTerm> holder = new ItemHolder<>();
                        String blacklistLine = _reader.nextLine();
                        // BOM stripping runs while count is still 0, that is on every line up to
                        // and including the first non-empty one.
                        if (count == 0) {
                            blacklistLine = removeBom(blacklistLine);
                        }
                        // Empty lines yield a SKIP holder and are counted in neither statistic.
                        if (StringUtils.isEmpty(blacklistLine)) {
                            holder.setStatus(ItemStatus.SKIP);
                            put(holder);
                            continue;
                        }
                        count++;
                        _statistics.incrementTotalCount();

                        // split drops trailing empty fields, so a line made only of tabs gives
                        // zero fields, which the checker rejects.
                        String[] blacklistTerm = blacklistLine.split("\t");
                        String error = WfBlacklistChecker.checkBlacklist(blacklistTerm);
                        if (StringUtils.isNotEmpty(error)) {
                            holder.setErrorMessage(String.format(error, count).concat(blacklistLine));
                            put(holder);
                            continue;
                        }
                        for (int i = 0; i < blacklistTerm.length; i++) {
                            // A field wrapped in double quotes is unwrapped and each doubled quote
                            // collapsed: "say ""hi""" becomes say "hi".
                            if (blacklistTerm[i].matches("\".*\"")) { // $NON-NLS-1$
                                blacklistTerm[i] = blacklistTerm[i].substring(1, blacklistTerm[i].length() - 1).replaceAll("\"\"", "\""); // $NON-NLS-1$ // $NON-NLS-2$
                            }
                        }
                        // The first field is the term and the remaining fields, if any, a copied
                        // array: "foo\tbar\tbaz" gives foo with [bar, baz], a single field gives
                        // null. The locale comes from the server info given to prepareReader.
                        holder.setItem(new BlacklistTerm(blacklistTerm[0], blacklistTerm.length > 1 ? Arrays.copyOfRange(blacklistTerm, 1, blacklistTerm.length)
                                : null, _info.getTargetLocale()));
                        put(holder);
                        _statistics.incrementItemsToImportCount();
                    }
                } finally {
                    // Closes the iterator even when building an item throws.
                    LineIterator.closeQuietly(_reader);
                }
                // A holder with no item and FINISH status marks the end of the stream for
                // consumers.
                ItemHolder<BlacklistTerm> holder = new ItemHolder<>();
                holder.setItem(null);
                holder.setStatus(ItemStatus.FINISH);
                put(holder);
            }
        }, "WF Blacklist Reader Thread"); //$NON-NLS-1$
        readerThread.start();
    }

    /**
     * Only one leading mark is removed; null, empty and blank lines are returned unchanged.
     */
    private String removeBom(String line) {
        if (StringUtils.isBlank(line))
            return line;
        if (line.startsWith(CBOM_WIN) || line.startsWith(CBOM_MAC)) {
            line = line.substring(1);
        }
        return line;
    }
}
