/*
 * A mutable record of one file's change statistics: private fields with plain getters and setters,
 * no derived values, no defaults beyond Java's zero and null, and no checks in any setter.
 */
package org.brarimex.tm3.transcheck.segmentchanges;

import java.util.List;

/**
 * Per-file totals set by the caller. Nothing here checks that measured counts stay within total
 * counts.
 */
public class FileChangesStatistic {
  private String _fileName;
  
  private long _editingTime;
  
  private int _measuredSegments;
  
  /**
   * Word counts are long while segment and change counts are int, so the word totals have a wider
   * range.
   */
  private long _measuredWords;
  
  private long _totalWords;
  
  /**
   * Null until setPhases is called.
   */
  private List<PhaseStatistics> _phases;
  
  private int _targetChanges;
  
  private int _totalSegments;
  
  private int _sourceChanges;
  
  /**
   * Stays null unless setException is called; setting it leaves the counts as they are, so both
   * can be present together.
   */
  private Throwable _exception;
  
  public int getSourceChanges() {
    return _sourceChanges;
  }
  
  public Throwable getException() {
    return _exception;
  }
  
  public void setSourceChanges(int sourceChanges) {
    _sourceChanges = sourceChanges;
  }
  
  public void setException(Throwable exception) {
    _exception = exception;
  }
  
  public long getEditingTime() {
    return _editingTime;
  }
  
  public String getFileName() {
    return _fileName;
  }
  
  public int getMeasuredSegments() {
    return _measuredSegments;
  }
  
  public long getMeasuredWords() {
    return _measuredWords;
  }
  
  /**
   * Returns the stored list itself rather than a copy, so a caller that modifies it changes this
   * object's state.
   */
  public List<PhaseStatistics> getPhases() {
    return _phases;
  }
  
  public int getTargetChanges() {
    return _targetChanges;
  }
  
  public int getTotalSegments() {
    return _totalSegments;
  }
  
  public long getTotalWords() {
    return _totalWords;
  }
  
  public void setEditingTime(long editingTime) {
    _editingTime = editingTime;
  }
  
  public void setFileName(String fileName) {
    _fileName = fileName;
  }
  
  public void setMeasuredSegments(int measuredSegments) {
    _measuredSegments = measuredSegments;
  }
  
  public void setMeasuredWords(long measuredWords) {
    _measuredWords = measuredWords;
  }
  
  /**
   * The list is stored as passed, so later changes by the caller show through getPhases.
   */
  public void setPhases(List<PhaseStatistics> phases) {
    _phases = phases;
  }
  
  public void setTargetChanges(int targetChanges) {
    _targetChanges = targetChanges;
  }
  
  public void setTotalSegments(int totalSegments) {
    _totalSegments = totalSegments;
  }
  
  public void setTotalWords(long totalWords) {
    _totalWords = totalWords;
  }
  
}
