package org.brarimex.foundation3.xliff.notification;

/**
 * One progress notification: its type and, for the percentage types, the done and total counts.
 */
public class XliffNotificationInfo {

    public enum NotificationType {
        START, PERCENTAGE, END, START_SAVE, PERCENTAGE_SAVE, END_SAVE
    }

    private final NotificationType _type;

    private final int _current;

    private final int _total;

    public XliffNotificationInfo(NotificationType type, int current, int total) {
        _type = type;
        _current = current;
        _total = total;
    }

    public NotificationType getType() {
        return _type;
    }

    public int getCurrent() {
        return _current;
    }

    public int getTotal() {
        return _total;
    }
}
