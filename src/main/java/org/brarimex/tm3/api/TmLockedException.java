/*
 * TmException subtype that TmMultiException.throwRealException singles out, like I/O and update
 * exceptions, for rethrowing.
 */
package org.brarimex.tm3.api;

public class TmLockedException extends TmException {

	private static final long serialVersionUID = -9146379265424317288L;

	public TmLockedException(String message) {
		super(message);
	}

	public TmLockedException(String message, Throwable cause) {
		super(message, cause);
	}

}
