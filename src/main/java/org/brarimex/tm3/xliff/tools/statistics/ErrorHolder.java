/*
 * Immutable pair of a document path and the error message recorded for it, kept in a report's
 * error list.
 */
package org.brarimex.tm3.xliff.tools.statistics;

public class ErrorHolder {
  private final String _documentPath;
  private final String _errorMessage;

  public ErrorHolder(final String documentPath, final String errorMessage) {
    _documentPath = documentPath;
    _errorMessage = errorMessage;
  }

  public String getDocumentPath() {
    return _documentPath;
  }

  public String getErrorMessage() {
    return _errorMessage;
  }
}
