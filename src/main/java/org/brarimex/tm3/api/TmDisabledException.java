/*
 * Checked TmException subtype with message and message-plus-cause constructors, recognised by
 * callers only through its type.
 */
package org.brarimex.tm3.api;

public class TmDisabledException extends TmException {

	private static final long serialVersionUID = 1L;

	public TmDisabledException(String message) {
		super(message);
	}

	public TmDisabledException(String message, Throwable cause) {
		super(message, cause);
	}
}
