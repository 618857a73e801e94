/*
 * Wraps each progress stage in a notification of the matching type and hands it to the support's
 * listeners; the start and end stages send zero counts. A null support skips notifying. When any
 * listener returns false, the call throws XliffNotificationException named after the stage type.
 */
package org.brarimex.foundation3.xliff.notification;

import org.brarimex.foundation3.xliff.notification.XliffNotificationInfo.NotificationType;

/**
 * Notifies through a support that may be null; a listener asking to stop makes it throw.
 */
public final class XliffNotificationUtils {

    public static void notifyStart(XliffNotificationSupport support) throws XliffNotificationException {
        notify(support, NotificationType.START, 0, 0);
    }

    public static void notifyPercentage(XliffNotificationSupport support, int current, int total)
            throws XliffNotificationException {
        // Current and total are passed on unchanged, with no percentage worked out here; for
        // example, 30 of 120 reports current 30 and total 120.
        notify(support, NotificationType.PERCENTAGE, current, total);
    }

    public static void notifyEnd(XliffNotificationSupport support) throws XliffNotificationException {
        notify(support, NotificationType.END, 0, 0);
    }

    public static void notifyStartSave(XliffNotificationSupport support) throws XliffNotificationException {
        notify(support, NotificationType.START_SAVE, 0, 0);
    }

    public static void notifyPercentageSave(XliffNotificationSupport support, int current, int total)
            throws XliffNotificationException {
        notify(support, NotificationType.PERCENTAGE_SAVE, current, total);
    }

    public static void notifyEndSave(XliffNotificationSupport support) throws XliffNotificationException {
        notify(support, NotificationType.END_SAVE, 0, 0);
    }

    private static void notify(XliffNotificationSupport support, NotificationType type, int current, int total)
            throws XliffNotificationException {
        // Every listener sees the notification before the throw, because notifyListeners asks all
        // of them and then combines their answers.
        if (support != null && !support.notifyListeners(new XliffNotificationInfo(type, current, total))) {
            // The message is the enum name, such as PERCENTAGE_SAVE, so a handler can tell which
            // stage was stopped.
            throw new XliffNotificationException(type.name());
        }
    }
}
