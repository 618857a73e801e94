/*
 * Unchecked exception that takes a message, a cause or both, built from the three usual
 * RuntimeException constructors.
 */
package org.brarimex.tm3.tmx.utils;

public class FatalProcessingError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FatalProcessingError(String message) {
        super(message);
    }

    public FatalProcessingError(String message, Throwable cause) {
        super(message, cause);
    }

    public FatalProcessingError(Throwable cause) {
        super(cause);
    }

}
