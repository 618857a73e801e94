/*
 * Mutable holder for a list of HighlightedContentHolder entries in insertion order; the getter
 * returns the live list, and the setter replaces it.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data.preparators;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.tm3.transcheck.segmentchanges.data.HighlightedContentHolder;

public class HighlightedContent {

  private List<HighlightedContentHolder> _highlightedContentHolder;

  public HighlightedContent() {
    _highlightedContentHolder = new ArrayList<>();
  }

  public void add(HighlightedContentHolder highlightedContentHolder) {
    _highlightedContentHolder.add(highlightedContentHolder);
  }

  public List<HighlightedContentHolder> getHighlightedContentHolder() {
    return _highlightedContentHolder;
  }

  public void setHighlightedContentHolder(List<HighlightedContentHolder> highlightedContentHolder) {
    _highlightedContentHolder = highlightedContentHolder;
  }
}
