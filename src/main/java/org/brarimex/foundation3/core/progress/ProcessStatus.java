package org.brarimex.foundation3.core.progress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Progress state shared between a worker thread, which reports through listen and the setters,
 * and a thread that polls it. After interrupt, listen throws IOException so the worker stops.
 */
public class ProcessStatus implements ProcessStatusListener {

    private int _percentage;
    private int _counter;
    private Object _results;
    private boolean _interrupted;
    private List<String> _messages = new ArrayList<String>();

    /**
     * Stores the percentage, below 100, and queues a non-null message. Only setPercentage(100) marks
     * the end: pollers wait for exactly 100, which a worker sets once its output is closed.
     */
    @Override
    public synchronized void listen(int entryCount, int percentage, String message) throws IOException {
        if (_interrupted) {
            throw new IOException("Interrupted by user");
        }
        _percentage = Math.min(percentage, 99);
        addMessage(message);
    }

    public synchronized int getPercentage() {
        return _percentage;
    }

    public synchronized void setPercentage(int percentage) {
        _percentage = percentage;
    }

    /** The expected number of entries, set by the caller. */
    public synchronized int getCounter() {
        return _counter;
    }

    public synchronized void setCounter(int counter) {
        _counter = counter;
    }

    /** The outcome of the run (an error object on failure), null while there is none. */
    public synchronized Object getResults() {
        return _results;
    }

    public synchronized void setResults(Object results) {
        _results = results;
    }

    public synchronized void addMessage(String message) {
        if (message != null) {
            _messages.add(message);
        }
    }

    /**
     * Returns the messages queued since the last call, oldest first, or null if there are none.
     */
    public synchronized List<String> giveMessages() {
        if (_messages.isEmpty()) {
            return null;
        }
        List<String> result = _messages;
        _messages = new ArrayList<String>();
        return result;
    }

    public synchronized void interrupt() {
        _interrupted = true;
    }
}
