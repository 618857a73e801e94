/*
 * Immutable record of how many unlocked segments were counted for one document path;
 * UnlockerReportStatisticsManager creates one per addStatistics call.
 */
package org.brarimex.tm3.xliff.tools.statistics;

public class UnlockStatisticsHolder {
  private final String _documentPath;
  private final int _unlockedSegments;

  public UnlockStatisticsHolder(final String documentPath,
      final int unlockedSegments) {
    _documentPath = documentPath;
    _unlockedSegments = unlockedSegments;
  }

  public String getDocumentPath() {
    return _documentPath;
  }

  public int getUnlockedSegments() {
    return _unlockedSegments;
  }
}
