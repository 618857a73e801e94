package org.brarimex.foundation3.core.exception;

/**
 * Unchecked wrapper that carries a checked exception through code that may not declare it; the
 * catcher reads the real error from getCause().
 */
public class UserRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UserRuntimeException(Throwable cause) {
        super(cause);
    }
}
