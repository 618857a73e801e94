package org.brarimex.foundation3.importer;

import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class introduces common function for the background reader and
 * controller methods which handle the reader's state. Concrete implementations
 * must implement the {@link #executeParse} method from where the parsing code
 * will be called. To track the position account for the following methods:
 * <ul>
 * <li>
 * {@link #incrementTotalCount} to track position in the file</li>
 * <li>
 * {@link #incrementItemsToImportCount} to track actual number of items which
 * were successfully read</li>
 * </ul>
 * 
 * Preview is carried out by calling {@link #incrementCurrentItem} method.
 * Normally, this is carried out in one spot, so the {@link #notifyListeners}
 * and {@link #interrupt} are also called there consecutively.
 * 
 * To handle any error during import, call the {@link #addErrorCause} method
 * with the message describing an error.
 * 
 * 
 */

public abstract class AbstractBackgroundReader<T> implements BackgroundReader {

    private static final Log _logger = LogFactory.getLog(AbstractBackgroundReader.class);

    /**
     * The default queueSize
     */
    private static final int DEFAULT_QUEUE_CAPACITY = 1000;

    private final BackgroundReaderListenerSupport _backgroundReaderListenerSupport;

    private final Thread _backgroundThread;

    private final BlockingQueue<T> _blockingQueue;

    private InputStream _inputStream;

    private final ImportStatistics _importStatistics;

    /**
     * Shutdown hook that marks the reader stopped, so a waiting producer or consumer wakes when
     * the JVM exits.
     */
    private final Thread _hook;

    private boolean _previewParse;

    private boolean _stopped;

    private boolean _started;

    /**
     * The constructor.
     * 
     * @param inputStream
     *            The inputStream from which to read
     */
    public AbstractBackgroundReader(InputStream inputStream) {
        _backgroundReaderListenerSupport = new BackgroundReaderListenerSupport();

        _stopped = false;
        _started = false;

        _importStatistics = new ImportStatistics();

        // Bounded queue: the parse thread waits in offerItem while 1000 items are unread.
        _blockingQueue = new ArrayBlockingQueue<T>(DEFAULT_QUEUE_CAPACITY);
        // The hook and the thread are created here but registered and started only on the first
        // read.
        _hook = getHookInstance();

        _backgroundThread = getBackgroundThreadInstance();

        if (inputStream == null) {
            throw new RuntimeException(Messages.getString("AbstractBackgroundReader.3")); //$NON-NLS-1$
        }
        _inputStream = inputStream;
    }

    public ImportStatistics getImportStatistics() {
        return _importStatistics;
    }

    public boolean isStarted() {
        return _started;
    }

    public boolean isStopped() {
        return _stopped;
    }

    /**
     * The first call starts the background parse. Items already queued are still returned after a
     * stop, and null means stopped with the queue empty.
     */
    public T readItem() {
        activateBackgroundThread();
        return pollItem();
    }

    @Override
    public void registerListener(BackgroundReaderListener listener) {
        getBackgroundReaderListenerSupport().registerListener(listener);
    }

    /**
     * Also removes the shutdown hook. If the thread never started, join returns at once.
     */
    public void stop() {
        stopInternal(true);

        try {
            _backgroundThread.join();
        }
        catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void unregisterListener(BackgroundReaderListener listener) {
        getBackgroundReaderListenerSupport().unregisterListener(listener);
    }

    @Override
    public ImportStatistics validateImport() {
        // Preview runs executeParse on the calling thread and gathers statistics without queuing
        // items.
        _previewParse = true;
        resetCurrentItem();

        executeParse(getInputStream());

        return getImportStatistics();
    }

    private BackgroundReaderListenerSupport getBackgroundReaderListenerSupport() {
        return _backgroundReaderListenerSupport;
    }

    private BlockingQueue<T> getBlockingQueue() {
        return _blockingQueue;
    }

    private Thread getHookInstance() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                stopInternal(false);
            }
        });
    }

    /**
     * true also removes the shutdown hook. The hook itself passes false, because removing a hook
     * during shutdown throws IllegalStateException.
     */
    private void stopInternal(boolean immutable) {
        if (!_stopped) {
            synchronized (this) {
                if (!_stopped) {
                    _stopped = true;
                    // Wakes threads waiting in pollItem, offerItem or getHeaderInternal so they
                    // see the stop.
                    notifyAll();

                    if (immutable) {
                        Runtime.getRuntime().removeShutdownHook(_hook);
                    }
                }
            }
        }
    }

    /**
     * Starts the background thread.
     */
    protected void activateBackgroundThread() {
        if (!_started) {
            synchronized (this) {
                if (!_started) {
                    // A started reader always runs outside preview, so its items are queued for
                    // readItem.
                    _previewParse = false;
                    resetCurrentItem();

                    _started = true;
                    Runtime.getRuntime().addShutdownHook(_hook);
                    _backgroundThread.start();
                }
            }

        }
    }

    protected void addErrorCause(String message) {
        getImportStatistics().addErrorCause(message);
    }

    protected abstract void executeParse(InputStream inputStream);

    /**
     * Creates the thread on which the read will be performed
     * 
     * @return A thread instance on which the read will be performed
     */
    protected Thread getBackgroundThreadInstance() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getInputStream() != null) {
                        executeParse(getInputStream());
                    }
                }
                finally {
                    // Marks the reader stopped however the parse ends, so a consumer waiting in
                    // pollItem gets null instead of waiting forever.
                    stopInternal(true);
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(Messages.getString("AbstractBackgroundReader.6")); //$NON-NLS-1$
                    }
                }
            }
        });
    }

    protected InputStream getInputStream() {
        return _inputStream;
    }

    protected void incrementCurrentItem() {
        getImportStatistics().incrementCurrentItem();
    }

    protected void incrementItemsToImportCount() {
        getImportStatistics().incrementItemsToImportCount();
    }

    protected void incrementItemsToImportCount(int count) {
        getImportStatistics().incrementItemsToImportCount(count);
    }

    protected void incrementTotalCount() {
        getImportStatistics().incrementTotalCount();
    }

    protected void incrementTotalCount(int total) {
        getImportStatistics().incrementTotalCount(total);
    }

    /**
     * Throws BackgroundReaderException when the flag is true and returns otherwise.
     */
    protected void interrupt(boolean noRollback)
            throws BackgroundReaderException {
        if (noRollback) {
            throw new BackgroundReaderException(Messages.getString("AbstractBackgroundReader.2")); //$NON-NLS-1$
        }
    }

    protected boolean isPreviewParse() {
        return _previewParse;
    }

    protected boolean notifyListeners(BackgroundReaderListenerEnum value) {
        return getBackgroundReaderListenerSupport().notifyListeners(getImportStatistics(), value);
    }

    /**
     * This method offers the next item into a blocking queue, waiting while the
     * queue is full and the reader isn't stopped. In preview mode the item is
     * not queued.
     * 
     * @param item
     *            Item to offer
     * @return true if the reader is stopped, false in other case
     */
    protected synchronized boolean offerItem(T item) {
        // In preview no item is queued; only the stop state is reported.
        if (_previewParse) {
            return _stopped;
        }

        try {
            // Actually we shouldn't block with 1000 items cache size
            while (!_stopped && !(getBlockingQueue().offer(item))) {
                // Woken when pollItem takes an item or when the reader stops.
                wait();
            }

            // Wakes a consumer waiting in pollItem for this item.
            notifyAll();
            // true tells executeParse to end its loop, even though this item was queued.
            return _stopped;
        }
        catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected synchronized T pollItem() {
        try {
            T item = null;
            while (true) {
                item = getBlockingQueue().poll();
                // Once stopped, this no longer waits: leftover items are drained and then null is
                // returned.
                if (!_stopped && item == null) {
                    wait();
                    continue;
                }
                break;
            }

            // Frees a producer waiting on a full queue.
            notifyAll();

            return item;
        }
        catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected void resetCurrentItem() {
        getImportStatistics().resetCurrentItem();
    }

    protected void resetStatistics() {
        getImportStatistics().resetStatistics();
    }

    protected void setParseException(String message) {
        getImportStatistics().setParseException(message);
    }
}
