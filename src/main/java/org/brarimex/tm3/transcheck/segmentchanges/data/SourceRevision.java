/*
 * Records one revision of a segment's source. The phase, user and date are fixed at construction,
 * while the highlighted source fragments and the XLIFF target state are attached later through
 * setters. SegmentData collects these objects in its source revision list.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data;

import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;

public class SourceRevision {

  private final long _date;

  private final String _phaseName;

  /**
   * Null until setSource is called, and the list reference is stored as given.
   */
  private List<HighlightedContentHolder> _source;

  private XliffTargetStateEnum _targetState;

  private final String _username;

  public SourceRevision(String phaseName, String username, long date) {
    super();
    this._date = date;
    this._phaseName = phaseName;
    this._username = username;
  }

  public long getDate() {
    return _date;
  }

  public String getPhaseName() {
    return _phaseName;
  }

  public List<HighlightedContentHolder> getSource() {
    return _source;
  }

  public XliffTargetStateEnum getTargetState() {
    return _targetState;
  }

  public String getUsername() {
    return _username;
  }

  public void setSource(List<HighlightedContentHolder> source) {
    this._source = source;
  }

  public void setTargetState(XliffTargetStateEnum targetState) {
    this._targetState = targetState;
  }

}
