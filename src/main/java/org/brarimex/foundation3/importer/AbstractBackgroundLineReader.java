package org.brarimex.foundation3.importer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements reading of the line-based files from an input stream in
 * a background thread. Optionally the file can contain a header line. The
 * reader parses source input stream in background thread while releasing parsed
 * items from a blocking queue to target application.
 * 
 */
public abstract class AbstractBackgroundLineReader<T> extends AbstractBackgroundReader<T> {

    /**
     * Byte order mark as it appears when decoded with the reversed byte order
     */
    private static final String CBOM_MAC = "\ufffe"; // NOSONAR

    /**
     * Byte order mark
     */
    private static final String CBOM_WIN = "\ufeff"; // NOSONAR

    private static final Log _logger = LogFactory.getLog(AbstractBackgroundLineReader.class);

    private String _encoding;

    /**
     * When true, the first non-blank line is stored as the header and is never parsed as an item.
     */
    private final boolean _firstItemHeader;

    private volatile boolean _firstItemRead = false;

    private String _header;

    /**
     * Counts every readLine call, blank and BOM-only lines included. Used in the message prefix.
     */
    private volatile long _lineCount;

    /**
     * The constructor.
     * 
     * @param inputStream
     *            The inputStream from which to read
     * @param encoding
     *            Char encoding to be used
     */
    public AbstractBackgroundLineReader(InputStream inputStream, String encoding) {
        this(inputStream, encoding, false);
    }

    /**
     * The constructor.
     * 
     * @param inputStream
     *            The inputStream from which to read
     * @param encoding
     *            Char encoding to be used
     * @param firstItemHeader
     *            Specifies whether or not first item is a header
     */
    public AbstractBackgroundLineReader(InputStream inputStream, String encoding, boolean firstItemHeader) {
        super(inputStream);

        _encoding = encoding;
        _firstItemHeader = firstItemHeader;

        resetVariables();
    }

    public void close() {
    }

    /**
     * Returns the first item read if {@code firstItemHeader} is true
     * 
     * @return The first item
     */
    public String getHeader() {
        // Without the header flag this returns null at once and does not start the background
        // thread.
        if (!isFirstItemHeader()) {
            return null;
        }
        // The header is only known after the background thread reads the first line, so parsing
        // must be started first.
        activateBackgroundThread();
        return getHeaderInternal();
    }

    private synchronized String getHeaderInternal() {
        try {
            // Waits until setHeader stores a line or the reader stops. An input with no content
            // line stops the reader while the header is still null.
            while (_header == null && !isStopped()) {
                wait();
            }
            return _header;
        }
        catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A parse failure is recorded as an error with the current line count, and the line becomes
     * null so getNextItem skips it.
     */
    private T doParseLine(String line) {
        T item = null;
        try {
            item = parseLine(line);
        }
        catch (Throwable t) {
            String message = t.getMessage();
            // Only failures are recorded here. A line that parses is counted once, in
            // doProcessItem.
            populateImportStatistics(getMessagePrefix()
                    + (StringUtils.isNotBlank(message) ? message : t.toString()));
        }

        return item;
    }

    private T doProcessItem(T item) {
        String message = null;
        T result = null;
        try {
            result = processItem(item);
        }
        catch (Throwable t) {
            String tempMessage = t.getMessage();
            message = getMessagePrefix() + (StringUtils.isNotBlank(tempMessage) ? tempMessage : t.toString());
        }

        // Called for every item that reached processing: a null message counts it as importable,
        // any other message as an error.
        populateImportStatistics(message);

        return result;
    }

    private String getEncoding() {
        return _encoding;
    }

    /**
     * Returns the next item that parses and processes to non-null, skipping blank, unparsable and
     * dropped lines. Returns null at end of stream.
     */
    private T getNextItem(BufferedReader reader) {
        String line;
        T item = null;
        boolean firstItemRead = isFirstItemRead();

        // If reading the beginning of the stream we need to get rid of the BOM
        // signature and any blank lines before the first item
        line = firstItemRead ? null : readBomSingatureLines(reader);
        // line holds a pending line. null means another one must be read.
        while (item == null) {

            if (line == null) {
                try {
                    line = reader.readLine();
                    incrementLineCount();
                }
                catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            if (line == null) {
                break;
            }

            // For any other blank lines
            if (StringUtils.isBlank(line)) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(getMessagePrefix() + Messages.getString("AbstractBackgroundLineReader.1"));
                }
                line = null; // to read a next line
                continue;
            }

            // Trim any leading/trailing whitespace on the line
            line = line.trim();

            // There can be optional header in the first line
            // of the stream, that contain names of the columns
            if (!firstItemRead) {
                // The header takes the first non-blank line. The local flag is set too, so later
                // lines in this call skip this block.
                if (isFirstItemHeader()) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(getMessagePrefix() + String.format(Messages.getString("AbstractBackgroundLineReader.2"), line));
                    }

                    setHeader(line);
                    firstItemRead = true;
                    setFirstItemRead(true);
                    line = null; // to read a next line
                    continue;
                }
                else {
                    // Without a header, the first line is parsed as an ordinary item.
                    setFirstItemRead(true);
                }
            }

            // Parse the line
            if (_logger.isDebugEnabled()) {
                _logger.debug(getMessagePrefix() + line);
            }

            item = doParseLine(line);

            if (item == null) {
                line = null;
                continue; // to read a next line
            }

            // processItem may drop the item by returning null, in which case reading goes on with
            // the next line.
            item = doProcessItem(item);

            if (item == null) {
                line = null; // to read a next line
            }
        }

        return item;
    }

    private void incrementLineCount() {
        _lineCount++;
    }

    private boolean isFirstItemHeader() {
        return _firstItemHeader;
    }

    private boolean isFirstItemRead() {
        return _firstItemRead;
    }

    private String readBomSingatureLines(BufferedReader reader) {
        String line = null;
        try {
            for (line = reader.readLine(); null != line; line = reader.readLine()) {
                incrementLineCount();
                // Lines holding only a byte order mark, in either byte order, and blank lines are
                // skipped before the first content line.
                if (line.equals(CBOM_WIN) || line.equals(CBOM_MAC) || StringUtils.isBlank(line)) {
                    continue;
                }
                break;
            }
            if (line != null) {
                // A byte order mark can still start the first content line, so it is stripped
                // there.
                line = removeBomSignature(line);
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug(getMessagePrefix() + Messages.getString("AbstractBackgroundLineReader.3"));
        }
        return line;
    }

    private String removeBomSignature(String line) {
        if (line.startsWith(CBOM_WIN) || line.startsWith(CBOM_MAC)) {
            // The mark is a single char, so substring(1) removes exactly it.
            line = line.substring(1);
            if (_logger.isDebugEnabled()) {
                _logger.debug(getMessagePrefix() + Messages.getString("AbstractBackgroundLineReader.4"));
            }
        }
        return line;
    }

    private void resetVariables() {
        setFirstItemRead(false);
        _lineCount = 0;
    }

    /**
     * Stores a flag indicating that first item has been read
     */
    private void setFirstItemRead(boolean firstItemRead) {
        _firstItemRead = firstItemRead;
    }

    /**
     * Shares the monitor with getHeaderInternal. Waiters resume only after this method leaves the
     * monitor, so they see the stored header even though notifyAll comes first.
     */
    private synchronized void setHeader(String header) {
        notifyAll();
        _header = header;
    }

    @Override
    protected void executeParse(InputStream inputStream) {
        // Each parse starts with the first-line handling and the line count reset.
        resetVariables();

        InputStreamReader inputStreamReader = null;
        T item = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, Charset.forName(getEncoding()));
            BufferedReader reader = new BufferedReader(inputStreamReader);
            // Ends at end of input, when the reader is stopped, or when offerItem reports a stop.
            while (!isStopped() && null != (item = getNextItem(reader))) {
                if (offerItem(item)) {
                    break;
                }
            }
        }
        catch (Exception e) {
            String message = e.getMessage();
            if (StringUtils.isBlank(message)) {
                message = e.toString();
            }

            // Stored before rethrowing, so the message can be read from getImportStatistics.
            setParseException(message);

            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
        finally {
            // Closing the reader also closes the source input stream.
            IOUtils.closeQuietly(inputStreamReader);
        }
    }

    protected long getLineCount() {
        return _lineCount;
    }

    protected String getMessagePrefix() {
        return String.format(Messages.getString("AbstractBackgroundLineReader.5"), getLineCount());
    }

    /**
     * Parses the line to the corresponding T type
     * 
     * @param line
     *            The string line
     * @return The parsed item; may throw an exception in case of error
     */
    protected abstract T parseLine(String line)
            throws Exception;

    protected void populateImportStatistics(String message) {
        // Statistics are gathered only in preview. During the background read this method does
        // nothing.
        if (isPreviewParse()) {
            incrementCurrentItem();
            boolean stopOrNoRollback = notifyListeners(BackgroundReaderListenerEnum.INCREMENT_CURRENT);
            // Throws BackgroundReaderException when a listener returns true, which ends the parse.
            interrupt(stopOrNoRollback);

            // The current item is counted and reported to listeners before the total count grows.
            incrementTotalCount();

            if (message != null) {
                addErrorCause(message);
                stopOrNoRollback = notifyListeners(BackgroundReaderListenerEnum.ERROR_CAUSE);
                interrupt(stopOrNoRollback);
            }
            else {
                incrementItemsToImportCount();
            }
        }
    }

    /**
     * Called after the method parseLine. May cancel processing of the item by
     * returning null.
     * 
     * @param item
     *            The parsed item
     * @return The item itself or null
     */
    protected abstract T processItem(T item)
            throws Exception;
}
