/*
 * Checked TmException subtype offering message and message-plus-cause constructors; it holds no
 * further state.
 */
package org.brarimex.tm3.api;

public class TmInvalidIndexException extends TmException {

	private static final long serialVersionUID = 448982543176688378L;

	public TmInvalidIndexException(String message) {
		super(message);
	}

	public TmInvalidIndexException(String message, Throwable cause) {
		super(message, cause);
	}
}
