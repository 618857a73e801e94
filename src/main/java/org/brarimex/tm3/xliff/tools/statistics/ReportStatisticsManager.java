/*
 * Statistics manager that owns one plain ReportStatistics and records errors into it; TxlfSwapper
 * uses it for both rejected and failed files.
 */
package org.brarimex.tm3.xliff.tools.statistics;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReportStatisticsManager
    extends StatisticsManager<ReportStatistics> {
  private static final Log LOG =
      LogFactory.getLog(ReportStatisticsManager.class);

  private final ReportStatistics _reportStatistics = new ReportStatistics();

  @Override
  public Log getLog() {
    return LOG;
  }

  @Override
  public ReportStatistics getReportStatistics() {
    return _reportStatistics;
  }

  /**
   * Same debug log and append as the base handleError, but it writes to the field directly instead
   * of going through getReportStatistics.
   */
  @Override
  public void handleError(final String documentPath,
      final String errorMessage) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Error occurred on the document " + documentPath
          + " with the following message: " + errorMessage);
    }

    _reportStatistics.getErrors()
        .add(new ErrorHolder(documentPath, errorMessage));
  }
}
