/*
 * Checked TmException subtype with message and message-plus-cause constructors, distinguished from
 * the others only by its type.
 */
package org.brarimex.tm3.api;

public class TmNonMatchingLocalesException extends TmException {

	private static final long serialVersionUID = 1L;

	public TmNonMatchingLocalesException(String message) {
		super(message);
	}

	public TmNonMatchingLocalesException(String message, Throwable cause) {
		super(message, cause);
	}
}
