/*
 * Accumulates statistics for one phase. Edit-distance sums grow through the update methods, the
 * changed-target count through incrementTargetChanged, and editing time only through
 * updateEditingTime, because its setter is private. Totals, measured counts and the average are
 * set directly; the average is not derived from the sums here, so the caller must compute and
 * store it. The phase name is fixed at construction.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data;

public class PhaseData {

  /**
   * Kept as a double, whereas FileChangesData stores its average edit distance as a long.
   */
  private double _averageEditDistance;

  private long _editDistances;

  private long _editDistancesRevSize;

  private final String _phaseName;

  private long _targetChanged;

  private long _editingTime;

  private long _totalWords;

  private long _totalSegments;

  private long _measuredSegments;

  private long _measuredWords;

  /**
   * Starts both edit-distance accumulators at zero, so a new phase can be built up by repeated
   * update calls.
   */
  public PhaseData(String phase) {
    this(phase, 0, 0);
  }

  public PhaseData(String phaseName, long editDistances, long editDistancesRevSize) {
    super();
    _phaseName = phaseName;
    _editDistances = editDistances;
    _editDistancesRevSize = editDistancesRevSize;
  }

  public double getAverageEditDistance() {
    return _averageEditDistance;
  }

  public long getEditDistances() {
    return _editDistances;
  }

  public long getEditDistancesRevSize() {
    return _editDistancesRevSize;
  }

  public long getEditingTime() {
    return _editingTime;
  }

  public long getMeasuredSegments() {
    return _measuredSegments;
  }

  public long getMeasuredWords() {
    return _measuredWords;
  }

  public String getPhaseName() {
    return _phaseName;
  }

  public long getTargetChanged() {
    return _targetChanged;
  }

  public long getTotalSegments() {
    return _totalSegments;
  }

  public long getTotalWords() {
    return _totalWords;
  }

  public void incrementTargetChanged() {
    _targetChanged += 1L;
  }

  public void setAverageEditDistance(double averageEditDistance) {
    _averageEditDistance = averageEditDistance;
  }

  public void setEditDistances(long editDistances) {
    _editDistances = editDistances;
  }

  public void setEditDistancesRevSize(long editDistancesRevSize) {
    _editDistancesRevSize = editDistancesRevSize;
  }

  public void setMeasuredSegments(long measuredSegments) {
    _measuredSegments = measuredSegments;
  }

  public void setMeasuredWords(long measuredWords) {
    _measuredWords = measuredWords;
  }

  public void setTargetChanged(long targetChanged) {
    _targetChanged = targetChanged;
  }

  public void setTotalSegments(long totalSegments) {
    _totalSegments = totalSegments;
  }

  public void setTotalWords(long totalWords) {
    this._totalWords = totalWords;
  }

  /**
   * Adds to the running total: on a fresh instance, updateEditDistance(3) followed by
   * updateEditDistance(5) makes getEditDistances return 8.
   */
  public void updateEditDistance(long editDistances) {
    setEditDistances(getEditDistances() + editDistances);
  }

  public void updateEditDistancesRevSize(long editDistancesRevSize) {
    setEditDistancesRevSize(getEditDistancesRevSize() + editDistancesRevSize);
  }

  public void updateEditingTime(long editingTime) {
    setEditingTime(getEditingTime() + editingTime);
  }

  /**
   * Private so that outside code can only add to the editing time, never overwrite or reset it.
   */
  private void setEditingTime(long editingTime) {
    this._editingTime = editingTime;
  }
}
