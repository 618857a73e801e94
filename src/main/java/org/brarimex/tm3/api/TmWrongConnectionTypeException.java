/*
 * Adds no state or behaviour: both constructors pass the message and optional cause straight to
 * TmException.
 */
package org.brarimex.tm3.api;

public class TmWrongConnectionTypeException extends TmException {

	private static final long serialVersionUID = 4933585307319944584L;

	public TmWrongConnectionTypeException(String message, Throwable cause) {
        super(message, cause);
    }

    public TmWrongConnectionTypeException(String message) {
        super(message);
    }
}
