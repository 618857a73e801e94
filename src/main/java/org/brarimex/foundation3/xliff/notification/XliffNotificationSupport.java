package org.brarimex.foundation3.xliff.notification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the listeners of one notifying object and delivers notifications to them.
 */
public class XliffNotificationSupport implements XliffNotification {

    private final List<XliffNotificationListener> _listeners = new CopyOnWriteArrayList<>();

    @Override
    public void registerListener(XliffNotificationListener listener) {
        if (listener != null && !_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    @Override
    public void unregisterListener(XliffNotificationListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Every listener is told; the result is false when any of them asked to stop.
     */
    public boolean notifyListeners(XliffNotificationInfo notificationInfo) {
        boolean proceed = true;
        for (XliffNotificationListener listener : _listeners) {
            proceed &= listener.handleNotification(notificationInfo);
        }
        return proceed;
    }
}
