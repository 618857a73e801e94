/*
 * Checked TmException subtype with message and message-plus-cause constructors, told apart only by
 * its type.
 */
package org.brarimex.tm3.api;

public class TmTimeoutException extends TmException {

	private static final long serialVersionUID = 1L;

	public TmTimeoutException(String message) {
		super(message);
	}

	public TmTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}
}
