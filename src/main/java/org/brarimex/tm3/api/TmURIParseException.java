/*
 * Checked TmException subtype carrying a message and an optional cause; it defines no further
 * behaviour.
 */
package org.brarimex.tm3.api;

public class TmURIParseException extends TmException {

	private static final long serialVersionUID = 1492395423851550034L;

	public TmURIParseException(String message) {
		super(message);
	}

	public TmURIParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
