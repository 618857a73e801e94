/*
 * Subtype of TmIoException with message and message-plus-cause constructors. Because it is an I/O
 * exception, TmMultiException.throwRealException rethrows it from an aggregate.
 */
package org.brarimex.tm3.api;

/**
 * Exception thrown when user hasn't authenticated yet.
 *
 */
public class TmUnauthenticatedIoException extends TmIoException {

	private static final long serialVersionUID = 7651598790722945730L;

	public TmUnauthenticatedIoException(String message) {
		super(message);
	}

	public TmUnauthenticatedIoException(String message, Throwable cause) {
		super(message, cause);

	}
}
