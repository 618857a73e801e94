/*
 * Reads a tab-separated blacklist file line by line through AbstractBackgroundLineReader. Each
 * line becomes a BlacklistTerm whose first column is the text, whose other columns are
 * suggestions, and whose locale comes from prepareReader. That locale is read each time a line is
 * parsed, so prepareReader must run before readTerm or validateTerms, or terms get a null locale.
 * validateTerms passes the base reader's progress events to a ProcessStatusListener for the length
 * of the validation run. close stops the base reader.
 */
package org.brarimex.tm3.solr.blacklist.wf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.importer.AbstractBackgroundLineReader;
import org.brarimex.foundation3.importer.BackgroundReaderListener;
import org.brarimex.foundation3.importer.BackgroundReaderListenerEnum;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.IBlacklistReader;

@Deprecated
public class WfImportReader
        extends AbstractBackgroundLineReader<BlacklistTerm>
        implements IBlacklistReader {

    /*
     * Parse one line of the import blacklist file and build a term.
     */
    public static BlacklistTerm buildTerm(String line, Locale locale)
            throws TmParseException {

        // String.split drops trailing empty strings, so "foo\t\t" yields only the field "foo".
        String[] fields = line.split("\t");

        if (fields.length < 1) {
            throw new TmParseException(String.format(
                    "Invalid Wordfast blacklist line '%s'.", line));
        }

        String quote = "\"";
        for (int i = 0; i < fields.length; i++) {
            // Fields wrapped in double quotes are unwrapped and doubled quotes are collapsed: "a
            // ""b""" becomes a "b". A lone quote character is too short and is left unchanged.
            if (fields[i] != null && fields[i].length() > 1 && fields[i].startsWith(
                    quote) && fields[i].endsWith(quote)) {
                fields[i] = fields[i].substring(1, fields[i].length() - 1).replaceAll(
                        quote + quote, quote);
            }
        }

        // One column gives null suggestions, which matches WfExportWriter writing only the text
        // when suggestions are empty.
        return new BlacklistTerm(fields[0],
                fields.length > 1 ? Arrays
                        .copyOfRange(fields, 1, fields.length)
                        : null,
                locale);
    }

    private Locale _locale;

    public WfImportReader(InputStream is, String encoding) throws TmException {
        super(is, encoding, false);
    }

    public WfImportReader(InputStream is, String encoding, boolean header)
            throws TmException {
        super(is, encoding, header);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.brarimex.tm3.api.blacklist.IBlacklistReader#close()
     */
    @Override
    public void close() {
        stop();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.brarimex.tm3.api.blacklist.IBlacklistReader#getStatistics()
     */
    @Override
    public ImportStatistics getStatistics() {
        return getImportStatistics();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.brarimex.tm3.api.blacklist.IBlacklistReader#prepareReader(org.brarimex.tm3.
     * api.ServerInfo)
     */
    @Override
    public void prepareReader(ServerInfo serverInfo) throws TmException {
        // The target locale of the server is kept and given to every term parsed afterwards.
        this._locale = serverInfo.getTargetLocale();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.brarimex.tm3.api.blacklist.IBlacklistReader#readTerm()
     */
    @Override
    public BlacklistTerm readTerm() {
        return readItem();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.brarimex.tm3.api.blacklist.IBlacklistReader#validateTerms(org.brarimex.
     * foundation3.core.progress.ProcessStatusListener)
     */
    @Override
    public ImportStatistics validateTerms(ProcessStatusListener listener) {

        if (listener != null) {
            try {
                // The first event reports 0 items with -1 as the total. If the listener fails
                // here, validation is skipped and empty statistics are returned.
                listener.listen(0, -1, null);
            } catch (IOException e) {
                return new ImportStatistics();
            }

        }

        // The finally block unregisters the bridge even when validateImport throws, so it does not
        // stay attached to the reader.
        BackgroundReaderListener readerListener = registerListener(listener);
        try {
            return validateImport();
        } finally {
            if (readerListener != null) {
                unregisterListener(readerListener);
            }
        }
    }

    @Override
    protected BlacklistTerm parseLine(String line) throws Exception {
        try {
            return buildTerm(line, this._locale);
        } catch (TmException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    protected BlacklistTerm processItem(BlacklistTerm item) throws Exception {
        return item;
    }

    protected BackgroundReaderListener registerListener(
            final ProcessStatusListener listener) {
        if (listener != null) {
            BackgroundReaderListener readerListener = new BackgroundReaderListener() {

                @Override
                public boolean handleEvent(ImportStatistics stats,
                        BackgroundReaderListenerEnum state) {
                    try {
                        // The current item count is forwarded with -1 as the total. The method
                        // returns true when the listener throws IOException and false otherwise.
                        listener.listen(stats.getCurrentItem(), -1, null);
                    } catch (IOException e) {
                        return true;
                    }
                    return false;
                }
            };
            // Calls the base class overload that takes a BackgroundReaderListener. The bridge is
            // returned so validateTerms can unregister it, and null is returned when there is no
            // listener.
            registerListener(readerListener);

            return readerListener;
        }
        return null;
    }
}
