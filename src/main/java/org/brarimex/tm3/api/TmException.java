/*
 * Base checked exception for this package; the other exception types here extend it directly or
 * through TmIoException or TmUpdateException.
 */
package org.brarimex.tm3.api;

public class TmException extends Exception {

	private static final long serialVersionUID = 1L;

	public TmException(final String message) {
		super(message);
	}

	public TmException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
