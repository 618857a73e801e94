/*
 * Base report holding the mutable list of per-document errors; the ignored count is simply that
 * list's size.
 */
package org.brarimex.tm3.xliff.tools.statistics;

import java.util.ArrayList;
import java.util.List;

public class ReportStatistics {
  private List<ErrorHolder> _errors = new ArrayList<ErrorHolder>();

  public List<ErrorHolder> getErrors() {
    return _errors;
  }

  public int getIgnoredCount() {
    return _errors.size();
  }
}
