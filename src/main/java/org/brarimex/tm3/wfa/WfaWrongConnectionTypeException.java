/*
 * Unchecked exception that WfaTmConnector.execute catches and rethrows as
 * TmWrongConnectionTypeException, keeping the same message and cause.
 */
package org.brarimex.tm3.wfa;

public class WfaWrongConnectionTypeException extends RuntimeException {

  private static final long serialVersionUID = 4819742524426927542L;

  public WfaWrongConnectionTypeException() {
    super();
  }

  public WfaWrongConnectionTypeException(String message) {
    super(message);
  }

  public WfaWrongConnectionTypeException(String message, Throwable cause) {
    super(message, cause);
  }

}
