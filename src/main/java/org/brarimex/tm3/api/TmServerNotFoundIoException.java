/*
 * Subtype of TmIoException, so TmMultiException.throwRealException picks it out of an aggregate as
 * an I/O failure.
 */
package org.brarimex.tm3.api;

public class TmServerNotFoundIoException extends TmIoException {

	private static final long serialVersionUID = 6550582202276959726L;

	public TmServerNotFoundIoException(String message) {
		super(message);
	}

	public TmServerNotFoundIoException(String message, Throwable cause) {
		super(message, cause);
	}
}
