package org.brarimex.tm3.analyzer;

/**
 * Thrown when an analyzer component or analyzer cannot be set up from its configuration.
 */
public class InitializeException extends Exception {

    private static final long serialVersionUID = 1L;

    public InitializeException(String message) {
        super(message);
    }

    public InitializeException(String message, Throwable cause) {
        super(message, cause);
    }
}
