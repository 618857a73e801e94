/*
 * Mutable working state shared across highlighting phases. It holds the source and target hit
 * lists, the source-to-target pairs, maps from segment term hits and from terms to their
 * highlights, and a record of the copies made of each hit. The constructor and field initialisers
 * create each collection once, and the getters hand them out by reference, so callers fill them in
 * place. Only the target term map is replaced through its setter, and it stays null until that
 * setter is called.
 */
package org.brarimex.tm3.commonlayer.util.highlight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.tm3.api.glossary.HitPosition;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;

class HighlightingInternalResult {

  /**
   * Maps each original hit to every copy recorded for it through addToCopiedHighlightedHits.
   */
  private final Map<HighlightedHit, List<HighlightedHit>> _copiedHighlightedHits;

  private final List<HighlightPair> _highlightPairs;

  /**
   * The source map is linked, so iterating it follows insertion order. The target map below is a
   * plain hash map and gives no such order.
   */
  private final Map<SegmentTermHit, HighlightedHit> _segmentTermHitToSourceHighlight = new LinkedHashMap<>();
  private final Map<SegmentTermHit, List<HighlightedHit>> _segmentTermHitToTargetHighlight = new HashMap<>();

  private final List<HighlightedHit> _sourceHits;

  private final List<HighlightedHit> _targetHits;

  private Map<Term, List<HitPosition>> _targetTerms;
  private final Map<Term, List<HighlightedHit>> _termToTargetHighlight;

  protected HighlightingInternalResult() {
    _highlightPairs = new ArrayList<>();
    _termToTargetHighlight = new HashMap<>();
    _copiedHighlightedHits = new HashMap<>();
    _sourceHits = new ArrayList<>();
    _targetHits = new ArrayList<>();
  }

  /**
   * Creates the list for an original on first use and then appends to it. Repeated calls for the
   * same original gather its copies in call order, and duplicates are kept.
   */
  protected void addToCopiedHighlightedHits(HighlightedHit original, HighlightedHit copied) {
    List<HighlightedHit> mapValue = getCopiedHighlightedHits().get(original);
    if (mapValue == null) {
      mapValue = new ArrayList<HighlightedHit>();
      getCopiedHighlightedHits().put(original, mapValue);
    }
    mapValue.add(copied);
  }

  protected Map<HighlightedHit, List<HighlightedHit>> getCopiedHighlightedHits() {
    return _copiedHighlightedHits;
  }

  protected List<HighlightPair> getHighlightPairs() {
    return _highlightPairs;
  }

  protected Map<SegmentTermHit, HighlightedHit> getSegmentTermHitToSourceHighlight() {
    return _segmentTermHitToSourceHighlight;
  }

  protected Map<SegmentTermHit, List<HighlightedHit>> getSegmentTermHitToTargetHighlight() {
    return _segmentTermHitToTargetHighlight;
  }

  protected List<HighlightedHit> getSourceHits() {
    return _sourceHits;
  }

  protected List<HighlightedHit> getTargetHits() {
    return _targetHits;
  }

  protected Map<Term, List<HitPosition>> getTargetTerms() {
    return _targetTerms;
  }

  protected Map<Term, List<HighlightedHit>> getTermToTargetHighlight() {
    return _termToTargetHighlight;
  }

  protected void setTargetTerms(Map<Term, List<HitPosition>> targetHitsMap) {
    _targetTerms = targetHitsMap;
  }
}
