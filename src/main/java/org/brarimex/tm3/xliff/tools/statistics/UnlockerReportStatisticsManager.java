/*
 * Statistics manager for unlock reports: addStatistics and the inherited handleError both write
 * into the one UnlockReportStatistics owned here, so counts and errors share a single report.
 */
package org.brarimex.tm3.xliff.tools.statistics;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnlockerReportStatisticsManager
    extends StatisticsManager<UnlockReportStatistics> {
  private static final Log LOG =
      LogFactory.getLog(UnlockerReportStatisticsManager.class);
  
  private final UnlockReportStatistics _unlockReportStatistics = 
      new UnlockReportStatistics();

  /**
   * Entries for the same path are not merged; each call appends another holder.
   */
  public void addStatistics(final String documentPath,
      final int unlockedSegments) {
    final UnlockStatisticsHolder unlockStatistics =
        new UnlockStatisticsHolder(documentPath, unlockedSegments);

    _unlockReportStatistics.getUnlockStatistics().add(unlockStatistics);
  }

  @Override
  public Log getLog() {
    return LOG;
  }

  @Override
  public UnlockReportStatistics getReportStatistics() {
    return _unlockReportStatistics;
  }
}
