/*
 * Report statistics that add a mutable list of per-document locked-segment counts to the inherited
 * error list.
 */
package org.brarimex.tm3.xliff.tools.statistics;

import java.util.ArrayList;
import java.util.List;

public class LockReportStatistics extends ReportStatistics {
  private List<LockStatisticsHolder> _lockStatistics =
      new ArrayList<LockStatisticsHolder>();

  public List<LockStatisticsHolder> getLockStatistics() {
    return _lockStatistics;
  }
}
