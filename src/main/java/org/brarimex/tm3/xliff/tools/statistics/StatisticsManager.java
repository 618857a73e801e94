/*
 * Base for managers that own one report of type T: subclasses supply the logger and the report,
 * and handleError logs at debug level then appends an ErrorHolder to that report.
 */
package org.brarimex.tm3.xliff.tools.statistics;

import org.apache.commons.logging.Log;

public abstract class StatisticsManager<T extends ReportStatistics> {
  public abstract Log getLog();

  public abstract T getReportStatistics();

  public void handleError(final String documentPath,
      final String errorMessage) {
    if (getLog().isDebugEnabled()) {
      getLog().debug("Error occurred on the document " + documentPath
          + " with the following message: " + errorMessage);
    }

    getReportStatistics().getErrors()
        .add(new ErrorHolder(documentPath, errorMessage));
  }
}
