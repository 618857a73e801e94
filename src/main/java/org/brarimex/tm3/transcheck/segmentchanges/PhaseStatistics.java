/*
 * Mutable holder for one phase's statistics: segment and word totals, measured counts, a
 * target-changed count, editing time and an average edit distance. Fields start at zero or null
 * and change only through the setters, with no computation or validation here.
 */
package org.brarimex.tm3.transcheck.segmentchanges;

public class PhaseStatistics {
  
  private float _averageEditDistance;
  
  private String _phaseName;
  
  /**
   * Segment counts are int, while word counts and editing time are long.
   */
  private int _targetChanged;
  
  private long _editingTime;
  
  private long _totalWords;
  
  private int _totalSegments;
  
  /**
   * The measured counts are stored apart from the totals, and nothing here keeps them at or below
   * those totals.
   */
  private int _measuredSegments;
  
  private long _measuredWords;
  
  public float getAverageEditDistance() {
    return _averageEditDistance;
  }
  
  public long getEditingTime() {
    return _editingTime;
  }
  
  public int getMeasuredSegments() {
    return _measuredSegments;
  }
  
  public long getMeasuredWords() {
    return _measuredWords;
  }
  
  public String getPhaseName() {
    return _phaseName;
  }
  
  public int getTargetChanged() {
    return _targetChanged;
  }
  
  public int getTotalSegments() {
    return _totalSegments;
  }
  
  public long getTotalWords() {
    return _totalWords;
  }
  
  public void setAverageEditDistance(float averageEditDistance) {
    _averageEditDistance = averageEditDistance;
  }
  
  public void setEditingTime(long editingTime) {
    _editingTime = editingTime;
  }
  
  public void setMeasuredSegments(int measuredSegments) {
    _measuredSegments = measuredSegments;
  }
  
  public void setMeasuredWords(long measuredWords) {
    _measuredWords = measuredWords;
  }
  
  public void setPhaseName(String phaseName) {
    _phaseName = phaseName;
  }
  
  public void setTargetChanged(int targetChanged) {
    _targetChanged = targetChanged;
  }
  
  public void setTotalSegments(int totalSegments) {
    _totalSegments = totalSegments;
  }
  
  public void setTotalWords(long totalWords) {
    _totalWords = totalWords;
  }
  
}
