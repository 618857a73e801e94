/*
 * Holds one source hit paired with one target hit, and neither can change after construction. The
 * constructor is protected, so only this package or subclasses can create pairs.
 */
package org.brarimex.tm3.commonlayer.util.highlight;

public class HighlightPair {

  private final HighlightedHit _source;
  private final HighlightedHit _target;

  protected HighlightPair(HighlightedHit source, HighlightedHit target) {
    _source = source;
    _target = target;
  }

  public HighlightedHit getSource() {
    return _source;
  }

  public HighlightedHit getTarget() {
    return _target;
  }

  @Override
  public String toString() {
    return "[" + _source + " ," + _target + "]";
  }
}
