package org.brarimex.foundation3.xliff.notification;

/**
 * Thrown when a listener stops an operation.
 */
public class XliffNotificationException extends Exception {

    private static final long serialVersionUID = -1640370834396410934L;

    public XliffNotificationException(String message) {
        super(message);
    }
}
