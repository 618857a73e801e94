/*
 * Checked TmException subtype for I/O failures; network, server-not-found, authentication and
 * authorization exceptions extend it.
 */
package org.brarimex.tm3.api;

public class TmIoException extends TmException {

	private static final long serialVersionUID = 448982543176688378L;

	public TmIoException(final String message) {
		super(message);
	}

	public TmIoException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
