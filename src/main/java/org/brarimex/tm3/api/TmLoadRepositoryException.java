/*
 * Checked TmException subtype with message and message-plus-cause constructors, told apart only by
 * its type.
 */
package org.brarimex.tm3.api;

public class TmLoadRepositoryException extends TmException {

	private static final long serialVersionUID = 1L;

	public TmLoadRepositoryException(String message) {
		super(message);
	}

	public TmLoadRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
