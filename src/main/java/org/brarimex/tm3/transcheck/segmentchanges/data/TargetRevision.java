/*
 * Captures one step in a target's history: who changed it, when and in which phase, the
 * highlighted target fragments, status, state qualifier, score, ratings, an optional comment and
 * an edit distance. Every field is mutable and set separately, and nothing here checks values
 * against each other. Keeping the phase name consistent with the one in its Comment or Ratings is
 * left to the caller. SegmentData collects these objects in its target revision list.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data;

import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;

/**
 * A revision of a segment's target.
 *
 */
public class TargetRevision {

  /**
   * Null until setComment is called.
   */
  private Comment _comment;

  private long _date;

  /**
   * Held as an int per revision, whereas PhaseData accumulates edit distances as a long.
   */
  private int _editDistance;

  private String _phaseName;

  /**
   * Null until setRatings is called rather than an empty list, so readers must check for null.
   */
  private List<Rating> _ratings;

  private String _score;

  private StateQualifierType _stateQualifier;

  private EditStatusType _status;

  /**
   * Each fragment carries its own HighlightType, so one revision can mark added and deleted text
   * alongside unmarked text.
   */
  private List<HighlightedContentHolder> _target;

  private XliffTargetStateEnum _targetState;

  private String _username;

  public Comment getComment() {
    return _comment;
  }

  public long getDate() {
    return _date;
  }

  public int getEditDistance() {
    return _editDistance;
  }

  public String getPhaseName() {
    return _phaseName;
  }

  public List<Rating> getRatings() {
    return _ratings;
  }

  public String getScore() {
    return _score;
  }

  public StateQualifierType getStateQualifier() {
    return _stateQualifier;
  }

  public EditStatusType getStatus() {
    return _status;
  }

  public List<HighlightedContentHolder> getTarget() {
    return _target;
  }

  public XliffTargetStateEnum getTargetState() {
    return _targetState;
  }

  public String getUsername() {
    return _username;
  }

  public void setComment(Comment comment) {
    _comment = comment;
  }

  public void setDate(long date) {
    _date = date;
  }

  public void setEditDistance(int editDistance) {
    _editDistance = editDistance;
  }

  public void setPhaseName(String phaseName) {
    _phaseName = phaseName;
  }

  public void setRatings(List<Rating> ratings) {
    _ratings = ratings;
  }

  public void setScore(String score) {
    _score = score;
  }

  public void setStateQualifier(StateQualifierType stateQualifier) {
    _stateQualifier = stateQualifier;
  }

  public void setStatus(EditStatusType status) {
    _status = status;
  }

  public void setTarget(List<HighlightedContentHolder> target) {
    _target = target;
  }

  public void setTargetState(XliffTargetStateEnum targetState) {
    _targetState = targetState;
  }

  public void setUsername(String username) {
    _username = username;
  }
}
