/*
 * Final highlighting result holding the source and target hit lists, an optional list of
 * source-target pairs, and the target term positions. All four values are stored and returned by
 * reference.
 */
package org.brarimex.tm3.commonlayer.util.highlight;

import java.util.List;
import java.util.Map;

import org.brarimex.tm3.api.glossary.HitPosition;
import org.brarimex.tm3.api.glossary.Term;

public class HighlightingResult {

  private List<HighlightedHit> _source;
  private List<HighlightedHit> _target;
  private Map<Term, List<HitPosition>> _targetTerms;
  private List<HighlightPair> _highlightPairs;

  /**
   * Sets the pair list to null, so getHighlightPairs returns null for results built with this
   * constructor.
   */
  public HighlightingResult(List<HighlightedHit> source, List<HighlightedHit> target, Map<Term, List<HitPosition>> targetTermsMap) {
    this(source, target, null, targetTermsMap);
  }

  public HighlightingResult(List<HighlightedHit> source, List<HighlightedHit> target, List<HighlightPair> highlightPairs,
                            Map<Term, List<HitPosition>> targetTermsMap) {
    _source = source;
    _target = target;
    _targetTerms = targetTermsMap;
    _highlightPairs = highlightPairs;
  }

  public List<HighlightPair> getHighlightPairs() {
    return _highlightPairs;
  }

  public List<HighlightedHit> getSource() {
    return _source;
  }

  public List<HighlightedHit> getTarget() {
    return _target;
  }

  public Map<Term, List<HitPosition>> getTargetTerms() {
    return (_targetTerms);
  }
}
