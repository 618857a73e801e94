/*
 * Immutable record of how many locked segments were counted for one document path;
 * LockerReportStatisticsManager creates one per addStatistics call.
 */
package org.brarimex.tm3.xliff.tools.statistics;

public class LockStatisticsHolder {
  private final String _documentPath;
  private final int _lockedSegments;

  public LockStatisticsHolder(final String documentPath,
      final int lockedSegments) {
    _documentPath = documentPath;
    _lockedSegments = lockedSegments;
  }

  public String getDocumentPath() {
    return _documentPath;
  }

  public int getLockedSegments() {
    return _lockedSegments;
  }
}
