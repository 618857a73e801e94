/*
 * Checked TmException subtype carrying a message and an optional cause; it adds no fields.
 */
package org.brarimex.tm3.api;

public class TmOldException extends TmException {

	private static final long serialVersionUID = 1L;

	public TmOldException(String message) {
		super(message);
	}

	public TmOldException(String message, Throwable cause) {
		super(message, cause);
	}
}
