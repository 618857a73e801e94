package org.brarimex.foundation3.xliff.notification;

/**
 * Receives progress notifications. Returning false asks the operation to stop.
 */
public interface XliffNotificationListener {

    boolean handleNotification(XliffNotificationInfo notificationInfo);
}
