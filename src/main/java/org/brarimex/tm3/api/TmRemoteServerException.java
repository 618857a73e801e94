package org.brarimex.tm3.api;

/**
 * Exception thrown when there is talking to a remote server issue
 *
 */
public class TmRemoteServerException extends TmIoException {

	private static final long serialVersionUID = 8096046451422780499L;

	/**
	 * As a TmIoException, throwRealException rethrows it from inside a TmMultiException.
	 */
	public TmRemoteServerException(String message) {
		super(message);
	}

	public TmRemoteServerException(String message, Throwable cause) {
		super(message, cause);

	}
}
