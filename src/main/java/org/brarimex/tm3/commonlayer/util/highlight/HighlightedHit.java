/*
 * A hit position with a mutable match type, which the formatter uses to choose the markers for the
 * span.
 */
package org.brarimex.tm3.commonlayer.util.highlight;

import org.brarimex.tm3.api.glossary.HighlightedTermType;
import org.brarimex.tm3.api.glossary.HitPosition;

public class HighlightedHit extends HitPosition {

  private HighlightedTermType _type;

  public HighlightedHit(int offset, int length, HighlightedTermType type) {
    super(offset, length);
    setType(type);

  }

  public HighlightedTermType getType() {
    return _type;
  }

  public void setType(HighlightedTermType type) {
    _type = type;
  }

  /**
   * Compares only offset and length and ignores the type, so hits of different types at the same
   * span count as equal here. Returns false for null.
   */
  public boolean isSamePosLen(HitPosition highlightedHit) {
    boolean res = false;
    if (highlightedHit != null) {
      res = getOffset() == highlightedHit.getOffset() && getLength() == highlightedHit.getLength() ? true : false;
    }
    return res;
  }

  @Override
  public String toString() {
    return "(" + getOffset() + ", " + getLength() + ", " + _type + ")";
  }

  /**
   * Returns a new hit with the same offset, length and type, so later calls to setType on the copy
   * leave the original unchanged.
   */
  public HighlightedHit copy() {
    return new HighlightedHit(getOffset(), getLength(), getType());
  }

}
