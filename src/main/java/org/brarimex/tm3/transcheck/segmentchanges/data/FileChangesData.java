/*
 * Carries the result for one file: its name, source and target locales, file-level counts and
 * averages, the per-phase breakdown in PhaseData and the per-segment history in SegmentData.
 * Nothing is computed here, so each value is read back exactly as it was set, and the caller must
 * fill every count and list. The error string and the Throwable let a failed file travel in the
 * same shape as a successful one. The list setters store the caller's reference, so later changes
 * to that list show through the getters.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data;

import java.util.List;

import org.brarimex.foundation.locale.Locale;

public class FileChangesData {

  /**
   * Null unless setError is called, so callers can test it to tell a failed file from one that has
   * data.
   */
  private String _error;

  private Throwable _exception;

  private String _fileName;

  /**
   * Passed through for display; nothing in this class reads it.
   */
  private boolean _hideMtScore;

  private List<PhaseData> _phases;

  private List<SegmentData> _segmentRevisions;

  private Locale _sourceLocale;

  private Locale _targetLocale;

  /**
   * Stored as given, separately from the per-phase target-changed counts inside _phases.
   */
  private long _targetSegmentsChanged;

  private long _totalSegments;

  private long _totalWords;

  /**
   * Set independently of _totalWords; the caller decides which words count as measured.
   */
  private long _measuredWords;

  private long _measuredSegments;

  /**
   * Stored as a long, while PhaseData keeps its average as a double. Any fractional part must
   * therefore be rounded or dropped by whoever calls setAverageEditDistance.
   */
  private long _averageEditDistance;

  private long _editingTime;

  public long getAverageEditDistance() {
    return _averageEditDistance;
  }

  public long getEditingTime() {
    return _editingTime;
  }

  public String getError() {
    return _error;
  }

  public Throwable getException() {
    return _exception;
  }

  public String getFileName() {
    return _fileName;
  }

  public long getMeasuredSegments() {
    return _measuredSegments;
  }

  public long getMeasuredWords() {
    return _measuredWords;
  }

  public List<PhaseData> getPhases() {
    return _phases;
  }

  public List<SegmentData> getSegmentRevisions() {
    return _segmentRevisions;
  }

  public Locale getSourceLocale() {
    return _sourceLocale;
  }

  public Locale getTargetLocale() {
    return _targetLocale;
  }

  public long getTargetSegmentsChanged() {
    return _targetSegmentsChanged;
  }

  public long getTotalSegments() {
    return _totalSegments;
  }

  public long getTotalWords() {
    return _totalWords;
  }

  public boolean isHideMtScore() {
    return _hideMtScore;
  }

  public void setAverageEditDistance(long averageEditDistance) {
    this._averageEditDistance = averageEditDistance;
  }

  public void setEditingTime(long editingTime) {
    this._editingTime = editingTime;
  }

  public void setError(String error) {
    this._error = error;
  }

  public void setException(Throwable ex) {
    this._exception = ex;
  }

  public void setFileName(String fileName) {
    this._fileName = fileName;
  }

  public void setHideMtScore(boolean hideMtScore) {
    this._hideMtScore = hideMtScore;
  }

  public void setMeasuredSegments(long measuredSegments) {
    this._measuredSegments = measuredSegments;
  }

  public void setMeasuredWords(long measuredWords) {
    this._measuredWords = measuredWords;
  }

  public void setPhases(List<PhaseData> phases) {
    this._phases = phases;
  }

  public void setSegmentRevisions(List<SegmentData> segmentRevisions) {
    this._segmentRevisions = segmentRevisions;
  }

  public void setSourceLocale(Locale sourceLocale) {
    this._sourceLocale = sourceLocale;
  }

  public void setTargetLocale(Locale targetLocale) {
    this._targetLocale = targetLocale;
  }

  public void setTargetSegmentsChanged(long targetSegmentsChanged) {
    this._targetSegmentsChanged = targetSegmentsChanged;
  }

  public void setTotalSegments(long totalSegments) {
    this._totalSegments = totalSegments;
  }

  public void setTotalWords(long totalWords) {
    this._totalWords = totalWords;
  }
}
