/*
 * Collects the merged per-phase statistics and the per-file statistics that createReport returns.
 * The public constructor leaves error and exception null; only the private constructor sets them.
 */
package org.brarimex.tm3.transcheck.segmentchanges;

import java.util.ArrayList;
import java.util.List;

public class SegmentChangesStatistics {

  private final String _error;

  private final Throwable _exception;

  /**
   * Returned as is by the getter, so callers can add to or change it directly.
   */
  private final List<FileChangesStatistic> _fileChangesStatistic = new ArrayList<>();

  private final List<PhaseStatistics> _phaseStatistics = new ArrayList<>();

  public SegmentChangesStatistics() {
    this(null, null);
  }

  private SegmentChangesStatistics(final String error, final Throwable exception) {
    _error = error;
    _exception = exception;
  }

  public void addFilesChangesData(final FileChangesStatistic fileChangesStatistic) {
    getFileChangesStatistic().add(fileChangesStatistic);
  }

  public void addPhaseStatistics(final PhaseStatistics phaseStatistics) {
    getPhaseStatistics().add(phaseStatistics);
  }

  public String getError() {
    return _error;
  }

  public Throwable getException() {
    return _exception;
  }

  /**
   * The add methods go through these getters, so both lists start empty and grow in the order
   * entries are added.
   */
  public synchronized List<FileChangesStatistic> getFileChangesStatistic() {
    return _fileChangesStatistic;
  }

  public List<PhaseStatistics> getPhaseStatistics() {
    return _phaseStatistics;
  }
}
