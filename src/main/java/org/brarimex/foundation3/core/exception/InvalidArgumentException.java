/*
 * Unchecked exception for rejected arguments and configuration values; being an
 * IllegalArgumentException, handlers of that type catch it.
 */
package org.brarimex.foundation3.core.exception;

/**
 * Unchecked: thrown for invalid configuration values and arguments.
 */
public class InvalidArgumentException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public InvalidArgumentException(String message) {
        super(message);
    }

    public InvalidArgumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
