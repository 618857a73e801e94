/*
 * Mutable record of one segment's population result for a report: its ids, source and target text,
 * lock and modified flags, score, status, and a frequents file name and frequents segment id. Only
 * the state qualifier getter adds logic, substituting NO_MATCH when none was set.
 */
package org.brarimex.tm3.frequents.report.population;

import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;

public class SegmentReportInfo {

  private String _frequentFileName;

  private String _frequentSegmentID;

  private boolean _locked;

  private boolean _modified;

  private String _originalTUID;

  /**
   * Null until setPopulationStatus is called; nothing here gives it a default, unlike the state
   * qualifier.
   */
  private SegmentReportInfoType _populationStatus;

  /**
   * Defaults to 0 until set; no range is enforced.
   */
  private int _score;

  private String _segmentID;

  private String _source;

  /**
   * May stay null internally; callers read it through getStateQualifier, which never returns null.
   */
  private XliffTargetStateQualifierEnum _stateQualifier;

  private String _target;

  public String getFrequentFileName() {
    return _frequentFileName;
  }

  public String getFrequentSegmentID() {
    return _frequentSegmentID;
  }

  public String getOriginalTUID() {
    return _originalTUID;
  }

  public SegmentReportInfoType getPopulationStatus() {
    return _populationStatus;
  }

  public int getScore() {
    return _score;
  }

  public String getSegmentID() {
    return _segmentID;
  }

  public String getSource() {
    return _source;
  }

  public XliffTargetStateQualifierEnum getStateQualifier() {
    // Falling back to NO_MATCH means a segment whose qualifier was never set, or was set to null,
    // reports as NO_MATCH rather than null.
    return _stateQualifier != null ? _stateQualifier : XliffTargetStateQualifierEnum.NO_MATCH;
  }

  public String getTarget() {
    return _target;
  }

  public boolean isLocked() {
    return _locked;
  }

  public boolean isModified() {
    return _modified;
  }

  public void setFrequentFileName(String frequentFileName) {
    this._frequentFileName = frequentFileName;
  }

  public void setFrequentSegmentID(String frequentSegmentID) {
    this._frequentSegmentID = frequentSegmentID;
  }

  public void setLocked(boolean locked) {
    this._locked = locked;
  }

  public void setModified(boolean modified) {
    this._modified = modified;
  }

  public void setOriginalTUID(String originalTUID) {
    this._originalTUID = originalTUID;
  }

  public void setPopulationStatus(SegmentReportInfoType type) {
    this._populationStatus = type;
  }

  public void setScore(int score) {
    this._score = score;
  }

  public void setSegmentID(String segmentID) {
    this._segmentID = segmentID;
  }

  public void setSource(String source) {
    this._source = source;
  }

  public void setStateQualifier(XliffTargetStateQualifierEnum stateQualifiers) {
    this._stateQualifier = stateQualifiers;
  }

  public void setTarget(String target) {
    this._target = target;
  }
}
