/*
 * Mutable tally of one synchronization run: counts of added, deleted and updated terms, which
 * start at zero and only grow through the increment methods, plus a list of error messages and an
 * optional parse-exception message.
 */
package org.brarimex.tm3.api.glossary;

import java.util.ArrayList;
import java.util.List;

public class SynchronizationStatistics {

  private int _addedTerms;

  private int _deletedTerms;

  private List<String> _errorCauses = new ArrayList<String>();

  private String _parseException;

  private int _updatedTerms;

  public void addErrorCause(String errorCause) {
    _errorCauses.add(errorCause);
  }

  /**
   * Null entries in the array are skipped, but a null array itself throws NullPointerException
   * from the enhanced for loop.
   */
  public void addErrorCauses(String[] errorCauses) {
    for (String errorCasuse : errorCauses) {
      if (errorCasuse != null) {
        _errorCauses.add(errorCasuse);
      }
    }
  }

  public int getAddedTerms() {
    return _addedTerms;
  }

  public int getDeletedTerms() {
    return _deletedTerms;
  }

  /**
   * Returns the internal list itself, so changes made through it alter these statistics.
   */
  public List<String> getErrorCauses() {
    return _errorCauses;
  }

  public String getParseException() {
    return _parseException;
  }

  public int getUpdatedTerms() {
    return _updatedTerms;
  }

  public void incrementAddedTerms() {
    _addedTerms++;
  }

  /**
   * Adds the given amount in one step; a negative value is not rejected and lowers the count.
   */
  public void incrementAddedTerms(int addedTerms) {
    _addedTerms += addedTerms;
  }

  public void incrementDeletedTerms() {
    _deletedTerms++;
  }

  public void incrementDeletedTerms(int deletedTerms) {
    _deletedTerms += deletedTerms;
  }

  public void incrementUpdatedTerms() {
    _updatedTerms++;
  }

  public void incrementUpdatedTerms(int updatedTerms) {
    _updatedTerms += updatedTerms;
  }

  public void setParseException(String parseException) {
    _parseException = parseException;
  }
}
