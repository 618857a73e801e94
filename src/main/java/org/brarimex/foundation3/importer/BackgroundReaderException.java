package org.brarimex.foundation3.importer;

/**
 * Ends a background parse when a listener cancels it; unchecked, so it leaves parser callbacks.
 */
public class BackgroundReaderException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BackgroundReaderException(String message) {
        super(message);
    }
}
