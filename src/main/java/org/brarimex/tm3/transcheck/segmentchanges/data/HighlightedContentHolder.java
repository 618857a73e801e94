/*
 * Pairs a ContentHolder with a HighlightType so that each fragment of revision content can be
 * marked as added, deleted or unmarked.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data;

public class HighlightedContentHolder {

  private HighlightType _highlight;

  private ContentHolder _holder;

  /**
   * Leaves both fields null. Until the setters run, getHighlight returns null rather than NONE.
   */
  public HighlightedContentHolder() {
  }

  public HighlightedContentHolder(ContentHolder holder, HighlightType type) {
    _holder = holder;
    _highlight = type;
  }

  public ContentHolder getContentHolder() {
    return _holder;
  }

  public HighlightType getHighlight() {
    return _highlight;
  }

  public void setContentHolder(ContentHolder holder) {
    this._holder = holder;
  }

  public void setHighlight(HighlightType highlight) {
    this._highlight = highlight;
  }

}
