package org.brarimex.foundation3.core.progress;

/**
 * Unchecked, so that a user's cancel can pass through any caller up to the one that ends the run.
 */
public class UserAbortException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UserAbortException() {
        super("Aborted by user");
    }
}
