package org.brarimex.foundation3.xliff.notification;

/**
 * Something that reports the progress of long XLIFF operations (parse, save) to listeners.
 */
public interface XliffNotification {

    void registerListener(XliffNotificationListener listener);

    void unregisterListener(XliffNotificationListener listener);
}
