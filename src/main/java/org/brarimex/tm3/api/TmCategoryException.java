/*
 * Checked TmException subtype offering message and message-plus-cause constructors, told apart
 * only by type.
 */
package org.brarimex.tm3.api;

public class TmCategoryException extends TmException {

	private static final long serialVersionUID = 1L;

	public TmCategoryException(String message) {
		super(message);
	}

	public TmCategoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
