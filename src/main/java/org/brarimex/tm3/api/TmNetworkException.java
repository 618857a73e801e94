/*
 * Subtype of TmIoException, so TmMultiException.throwRealException rethrows it as an I/O failure.
 */
package org.brarimex.tm3.api;

public class TmNetworkException extends TmIoException {

	private static final long serialVersionUID = -2605201961894439586L;

	public TmNetworkException(final String message) {
		super(message);
	}

	public TmNetworkException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
