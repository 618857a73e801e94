package org.brarimex.foundation3.core.progress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Passes every call on to its listeners in the order they were added. The first IOException stops
 * the call and reaches the caller.
 */
public class CombinedListener implements ProcessStatusListener {

    private final List<ProcessStatusListener> _listeners = new ArrayList<ProcessStatusListener>();

    public CombinedListener(ProcessStatusListener... listeners) {
        _listeners.addAll(Arrays.asList(listeners));
    }

    public void addListener(ProcessStatusListener listener) {
        _listeners.add(listener);
    }

    @Override
    public void listen(int entryCount, int percentage, String message) throws IOException {
        for (ProcessStatusListener listener : _listeners) {
            listener.listen(entryCount, percentage, message);
        }
    }
}
