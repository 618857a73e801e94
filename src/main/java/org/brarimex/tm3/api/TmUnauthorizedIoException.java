/*
 * Subtype of TmIoException, so TmMultiException.throwRealException treats it as an I/O failure to
 * rethrow.
 */
package org.brarimex.tm3.api;

public class TmUnauthorizedIoException extends TmIoException {

	private static final long serialVersionUID = -1133746322038445228L;

	public TmUnauthorizedIoException(String message) {
		super(message);
	}

	public TmUnauthorizedIoException(String message, Throwable cause) {
		super(message, cause);
	}
}
