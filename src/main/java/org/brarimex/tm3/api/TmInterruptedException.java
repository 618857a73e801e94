/*
 * Checked TmException subtype with message and message-plus-cause constructors, distinguished only
 * by its type.
 */
package org.brarimex.tm3.api;

public class TmInterruptedException extends TmException {

    private static final long serialVersionUID = 1L;

    public TmInterruptedException(String message) {
	super(message);
    }

    public TmInterruptedException(String message, Throwable cause) {
	super(message, cause);
    }
}
