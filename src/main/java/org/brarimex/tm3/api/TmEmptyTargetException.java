/*
 * Checked TmException subtype carrying a message and an optional cause; it adds no state of its
 * own.
 */
package org.brarimex.tm3.api;

public class TmEmptyTargetException extends TmException {

    private static final long serialVersionUID = 1L;

    public TmEmptyTargetException(String message) {
	super(message);
    }

    public TmEmptyTargetException(String message, Throwable cause) {
	super(message, cause);
    }

}
