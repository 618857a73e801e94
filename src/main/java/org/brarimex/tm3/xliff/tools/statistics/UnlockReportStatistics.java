/*
 * Report statistics that add a mutable list of per-document unlocked-segment counts to the
 * inherited error list.
 */
package org.brarimex.tm3.xliff.tools.statistics;

import java.util.ArrayList;
import java.util.List;

public class UnlockReportStatistics extends ReportStatistics {
  private List<UnlockStatisticsHolder> _unlockStatistics =
      new ArrayList<UnlockStatisticsHolder>();

  public List<UnlockStatisticsHolder> getUnlockStatistics() {
    return _unlockStatistics;
  }
}
