package org.brarimex.tm3.transcheck.segmentchanges.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.brarimex.tm3.transcheck.segmentchanges.data.preparators.DirtinessStatus;

/**
 * Describes one segment: its current source and target as ContentHolder lists, status, state
 * qualifier, score, word count, editing time, per-phase dirtiness, and its lists of SourceRevision
 * and TargetRevision entries. The notes and revision lists are final and start empty, so callers
 * add to the returned lists instead of replacing them. The source and target lists also start
 * empty but can be swapped through their setters.
 */
public class SegmentData {

  private final List<SegmentNote> _notes;

  /**
   * Defaults to zero until setOrdinal is called, so an unset segment cannot be told apart from one
   * at position zero.
   */
  private int _ordinal;

  /**
   * Keyed by String and null until setPhasesDirtinessStatus is called, so readers must handle a
   * null map.
   */
  private Map<String, DirtinessStatus> _phasesDirtinessStatus;

  private String _score;

  private List<ContentHolder> _source;

  /**
   * Final with no setter: getSourceRevisions returns this live list, and adding to it is the only
   * way to record source revisions.
   */
  private final List<SourceRevision> _sourceRevisions = new ArrayList<>();

  private StateQualifierType _stateQualifier;

  private EditStatusType _status;

  private List<ContentHolder> _target;

  private final List<TargetRevision> _targetRevisions = new ArrayList<>();

  /**
   * Both included flags default to false and are set independently of the content lists.
   */
  private boolean _includedCurrentSource;

  private boolean _includedCurrentTarget;

  private long _editingTime;

  private long _totalWords;

  public SegmentData() {
    _notes = new ArrayList<>();
    _source = new ArrayList<>();
    _target = new ArrayList<>();
    _editingTime = 0l;
  }

  public long getEditingTime() {
    return _editingTime;
  }

  public List<SegmentNote> getNotes() {
    return _notes;
  }

  public int getOrdinal() {
    return _ordinal;
  }

  public Map<String, DirtinessStatus> getPhasesDirtinessStatus() {
    return _phasesDirtinessStatus;
  }

  public String getScore() {
    return _score;
  }

  public List<ContentHolder> getSource() {
    return _source;
  }

  public List<SourceRevision> getSourceRevisions() {
    return _sourceRevisions;
  }

  public StateQualifierType getStateQualifier() {
    return _stateQualifier;
  }

  public EditStatusType getStatus() {
    return _status;
  }

  public List<ContentHolder> getTarget() {
    return _target;
  }

  public List<TargetRevision> getTargetRevisions() {
    return _targetRevisions;
  }

  public long getTotalWords() {
    return _totalWords;
  }

  public boolean isIncludedCurrentSource() {
    return _includedCurrentSource;
  }

  public boolean isIncludedCurrentTarget() {
    return _includedCurrentTarget;
  }

  public void setEditingTime(long editingTime) {
    this._editingTime = editingTime;
  }

  public void setIncludedCurrentSource(boolean includedCurrentSource) {
    this._includedCurrentSource = includedCurrentSource;
  }

  public void setIncludedCurrentTarget(boolean includedCurrentTarget) {
    this._includedCurrentTarget = includedCurrentTarget;
  }

  public void setOrdinal(int ordinal) {
    this._ordinal = ordinal;
  }

  public void setPhasesDirtinessStatus(Map<String, DirtinessStatus> phasesDirtinessStatus) {
    this._phasesDirtinessStatus = phasesDirtinessStatus;
  }

  public void setScore(String score) {
    this._score = score;
  }

  public void setSource(List<ContentHolder> source) {
    this._source = source;
  }

  public void setStateQualifier(StateQualifierType stateQualifier) {
    this._stateQualifier = stateQualifier;
  }

  public void setStatus(EditStatusType status) {
    this._status = status;
  }

  public void setTarget(List<ContentHolder> target) {
    this._target = target;
  }

  public void setTotalWords(long totalWords) {
    this._totalWords = totalWords;
  }

}
