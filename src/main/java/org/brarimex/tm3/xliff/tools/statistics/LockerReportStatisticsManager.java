/*
 * Statistics manager for lock reports: addStatistics and the inherited handleError both write into
 * the one LockReportStatistics owned here, so counts and errors end up in a single report.
 */
package org.brarimex.tm3.xliff.tools.statistics;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LockerReportStatisticsManager
    extends StatisticsManager<LockReportStatistics> {
  private static final Log LOG =
      LogFactory.getLog(LockerReportStatisticsManager.class);

  private final LockReportStatistics _lockReportStatistics =
      new LockReportStatistics();

  /**
   * Entries for the same path are not merged; each call appends another holder.
   */
  public void addStatistics(final String documentPath,
      final int lockedSegments) {
    final LockStatisticsHolder lockStatistics =
        new LockStatisticsHolder(documentPath, lockedSegments);

    _lockReportStatistics.getLockStatistics().add(lockStatistics);
  }

  @Override
  public Log getLog() {
    return LOG;
  }

  @Override
  public LockReportStatistics getReportStatistics() {
    return _lockReportStatistics;
  }
}
