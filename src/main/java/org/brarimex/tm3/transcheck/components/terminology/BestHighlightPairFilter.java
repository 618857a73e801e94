/*
 * Decides, for one segment, which source/target highlight pairs from a HighlightingResult become
 * term highlight data. filter sorts the pairs, then a first pass accepts each pair whose source
 * offset, and target offset if the target is highlighted, is still unclaimed, and records those
 * claims in a per-call FullyUniqueHighlightPairResult. Pairs that lost a claim are deferred. A
 * second pass accepts deferred pairs with one side still free and reuses the data already built
 * for the claimed side. Source terms come from the glossary term hits, and target terms come from
 * the result's per-term position map.
 */
package org.brarimex.tm3.transcheck.components.terminology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.tm3.api.glossary.HighlightedTermType;
import org.brarimex.tm3.api.glossary.HitPosition;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.transcheck.SegmentTermHighlightResults;
import org.brarimex.tm3.api.transcheck.TermHighlightData;
import org.brarimex.tm3.api.transcheck.TermHighlightPairData;
import org.brarimex.tm3.commonlayer.util.highlight.HighlightPair;
import org.brarimex.tm3.commonlayer.util.highlight.HighlightedHit;
import org.brarimex.tm3.commonlayer.util.highlight.HighlightingResult;

/**
 * Holds no fields and builds all state inside each filter call, so one instance can serve many
 * segments.
 */
public class BestHighlightPairFilter {

    /**
     * Per-call state shared by the two passes: claimed offsets mapped to the data built for them,
     * and the pairs deferred to the second pass.
     */
    private static class FullyUniqueHighlightPairResult {

        /**
         * Deferred pairs in sorted order; pairs with a null target are kept here too, but the
         * second pass skips them.
         */
        private final List<HighlightPair> _notFullyUniqueHighlightPairs;
        /**
         * Keyed by source offset only, so highlights at one offset with different lengths compete:
         * with source highlights (offset 4, length 3) and (offset 4, length 8), the length-3 pair
         * sorts first and claims offset 4, and the length-8 pair is deferred.
         */
        private final Map<Integer, TermHighlightData> _sourceHighlightsInFullyUniquePairs;
        private final Map<Integer, TermHighlightData> _targetHighlightsInFullyUniquePairs;

        private FullyUniqueHighlightPairResult() {
            _sourceHighlightsInFullyUniquePairs = new HashMap<Integer, TermHighlightData>();
            _targetHighlightsInFullyUniquePairs = new HashMap<Integer, TermHighlightData>();
            _notFullyUniqueHighlightPairs = new ArrayList<HighlightPair>();
        }

        private List<HighlightPair> getNotFullyUniqueHighlightPairs() {
            return _notFullyUniqueHighlightPairs;
        }

        private Map<Integer, TermHighlightData> getSourceHighlightsInFullyUniquePairs() {
            return _sourceHighlightsInFullyUniquePairs;
        }

        private Map<Integer, TermHighlightData> getTargetHighlightsInFullyUniquePairs() {
            return _targetHighlightsInFullyUniquePairs;
        }
    }

    /**
     * Flags for one pair, all false by default; a unique flag is set only when its matching exist
     * flag is true.
     */
    private static class HighlightExistence {

        private boolean _sourceHighlightExist;
        private boolean _targetHighlightExist;
        private boolean _uniqueSourceHighlight;
        private boolean _uniqueTargetHighlight;

        private boolean isSourceHighlightExist() {
            return _sourceHighlightExist;
        }

        private boolean isTargetHighlightExist() {
            return _targetHighlightExist;
        }

        private boolean isUniqueSourceHighlight() {
            return _uniqueSourceHighlight;
        }

        private boolean isUniqueTargetHighlight() {
            return _uniqueTargetHighlight;
        }

        private void setSourceHighlightExist(boolean sourceHighlightExist) {
            _sourceHighlightExist = sourceHighlightExist;
        }

        private void setTargetHighlightExist(boolean targetHighlightExist) {
            _targetHighlightExist = targetHighlightExist;
        }

        private void setUniqueSourceHighlight(boolean uniqueSourceHighlight) {
            _uniqueSourceHighlight = uniqueSourceHighlight;
        }

        private void setUniqueTargetHighlight(boolean uniqueTargetHighlight) {
            _uniqueTargetHighlight = uniqueTargetHighlight;
        }
    }

    /**
     * The passes must run in this order because the second reads the offset maps filled by the
     * first. The result lists therefore hold fully unique pairs first and partially unique ones
     * after them, and with no pairs the result is empty.
     */
    public SegmentTermHighlightResults filter(List<SegmentTermHit> termHits, HighlightingResult highlightingResult) {
        SegmentTermHighlightResults highlightPairResult = initializeHighlightPairResults();
        FullyUniqueHighlightPairResult fullyUniqueHighlightPairResult = new FullyUniqueHighlightPairResult();

        List<HighlightPair> highlightPairs = highlightingResult.getHighlightPairs();
        // Collections.sort reorders the list object the getter returned; because earlier pairs
        // claim offsets first, this order decides which of two competing pairs counts as fully
        // unique.
        sort(highlightPairs);

        for (HighlightPair highlightPair : highlightPairs) {
            acceptFullyUniquePair(highlightPairResult, fullyUniqueHighlightPairResult,
                                  termHits, highlightingResult, highlightPair);
        }

        acceptPartiallyUniquePair(highlightPairResult, fullyUniqueHighlightPairResult, termHits, highlightingResult);

        return highlightPairResult;
    }

    /**
     * The pair is dropped when its source, or its non-null target, is not listed in the result
     * with the same offset, length and type, or when the source is NO_HIGHLIGHT. It is also
     * dropped when it is not fully unique and its target is present but NO_HIGHLIGHT.
     */
    private void acceptFullyUniquePair(SegmentTermHighlightResults highlightPairResult,
                                       FullyUniqueHighlightPairResult fullyUniqueHighlightPairResult,
                                       List<SegmentTermHit> termHits,
                                       HighlightingResult highlightingResult,
                                       HighlightPair highlightPair) {
        HighlightedHit sourceHit = highlightPair.getSource();
        HighlightedHit targetHit = highlightPair.getTarget();

        boolean sourceHighlightListed = contains(highlightingResult.getSource(), sourceHit);
        boolean targetHighlightListed = contains(highlightingResult.getTarget(), targetHit);
        // contains gives false for a null hit, so sourceHit is non-null from here on; a null
        // target is allowed and yields a source-only pair.
        if (sourceHighlightListed && ((targetHit == null) || targetHighlightListed)) {
            HighlightExistence highlightExistenceData = provideHighlightExistenceData(fullyUniqueHighlightPairResult,
                                                                                      sourceHit, targetHit);

            if (highlightExistenceData.isSourceHighlightExist()) {
                if (isFullyUnique(highlightExistenceData)) {
                    TermHighlightPairData termHighlightPairData = new TermHighlightPairData();
                    // One TermHighlightData instance goes into the pair, the flat source list and
                    // the offset map, so the second pass can reuse it as a partner.
                    highlightPairResult.getPairData().add(termHighlightPairData);

                    TermHighlightData singleSourceData = prepareSourceHiglightData(sourceHit, termHits);
                    termHighlightPairData.setSourceData(singleSourceData);
                    highlightPairResult.getSourceData().add(singleSourceData);
                    fullyUniqueHighlightPairResult.getSourceHighlightsInFullyUniquePairs()
                                                  .put(sourceHit.getOffset(), singleSourceData);

                    // A target that is present but NO_HIGHLIGHT does not block uniqueness and gets
                    // no target data.
                    if (highlightExistenceData.isTargetHighlightExist()) {
                        TermHighlightData singleTargetData = prepareTargetHiglightData(targetHit,
                                                                                       highlightingResult.getTargetTerms());
                        termHighlightPairData.setTargetData(singleTargetData);
                        highlightPairResult.getTargetData().add(singleTargetData);
                        fullyUniqueHighlightPairResult.getTargetHighlightsInFullyUniquePairs()
                                                      .put(targetHit.getOffset(), singleTargetData);
                    }
                } else if ((targetHit == null) || highlightExistenceData.isTargetHighlightExist()) {
                    fullyUniqueHighlightPairResult.getNotFullyUniqueHighlightPairs()
                                                  .add(highlightPair);
                }
            }
        }
    }

    /**
     * A deferred pair lost at least one claim, and the maps only grow, so one side is claimed
     * here. If the source offset is free, the target side must be claimed and its data is reused;
     * otherwise the target gets new data if its offset is free. A pair with both sides claimed is
     * dropped.
     */
    private void acceptPartiallyUniquePair(SegmentTermHighlightResults highlightPairResult,
                                           FullyUniqueHighlightPairResult fullyUniqueHighlightPairResult,
                                           List<SegmentTermHit> termHits,
                                           HighlightingResult highlightingResult) {
        List<HighlightPair> candidates = fullyUniqueHighlightPairResult.getNotFullyUniqueHighlightPairs();
        for (HighlightPair candidate : candidates) {
            HighlightedHit targetHit = candidate.getTarget();
            // A deferred pair without a target had its source offset already claimed, so it adds
            // nothing.
            if (targetHit != null) {
                HighlightedHit sourceHit = candidate.getSource();

                TermHighlightData sourceHighlightInFullyUniquePair = fullyUniqueHighlightPairResult.getSourceHighlightsInFullyUniquePairs()
                                                                                                   .get(sourceHit.getOffset());
                TermHighlightData targetHighlightInFullyUniquePair = fullyUniqueHighlightPairResult.getTargetHighlightsInFullyUniquePairs()
                                                                                                   .get(targetHit.getOffset());

                TermHighlightData singleSourceData = null;
                TermHighlightData singleTargetData = null;
                boolean partiallyUniquePairFound = false;

                if (sourceHighlightInFullyUniquePair == null) {
                    singleSourceData = prepareSourceHiglightData(sourceHit, termHits);
                    singleTargetData = targetHighlightInFullyUniquePair;
                    partiallyUniquePairFound = true;
                } else if (targetHighlightInFullyUniquePair == null) {
                    singleSourceData = sourceHighlightInFullyUniquePair;
                    singleTargetData = prepareTargetHiglightData(targetHit, highlightingResult.getTargetTerms());
                    partiallyUniquePairFound = true;
                }

                // The offset maps are not updated in this pass, so a later deferred pair can still
                // take an offset used here.
                if (partiallyUniquePairFound) {
                    TermHighlightPairData termHighlightPairData = new TermHighlightPairData();
                    highlightPairResult.getPairData().add(termHighlightPairData);
                    highlightPairResult.getSourceData().add(singleSourceData);
                    termHighlightPairData.setSourceData(singleSourceData);
                    highlightPairResult.getTargetData().add(singleTargetData);
                    termHighlightPairData.setTargetData(singleTargetData);
                }
            }
        }
    }

    /**
     * Matches on offset, length and type together; a null list or null hit gives false.
     */
    private boolean contains(List<HighlightedHit> highlightList, HighlightedHit highlight) {
        boolean contains = false;
        if ((highlightList != null) && (highlight != null)) {
            for (HighlightedHit highlightListElement : highlightList) {
                if ((highlightListElement.getOffset() == highlight.getOffset()) &&
                    (highlightListElement.getLength() == highlight.getLength()) &&
                    (highlightListElement.getType() == highlight.getType())) {
                    contains = true;
                    break;
                }
            }
        }

        return contains;
    }

    /**
     * Both positions must be non-null and share offset and length.
     */
    private boolean equals(HitPosition position1, HitPosition position2) {
        return (position2 != null) && (position1 != null) &&
               (position2.getOffset() == position1.getOffset()) &&
               (position2.getLength() == position1.getLength());
    }

    /**
     * Collects the suggestions of every hit whose range has exactly this offset and length, in
     * list order; with no match the array is empty.
     */
    private Term[] findTerms(List<SegmentTermHit> termHits, HighlightedHit pos) {
        List<Term> termMatches = new ArrayList<Term>();
        for (SegmentTermHit termHit : termHits) {
            if ((termHit.getRange().getOffset() == pos.getOffset()) &&
                (termHit.getRange().getLength() == pos.getLength())) {
                Collections.addAll(termMatches, termHit.getSuggestions());
            }
        }
        return termMatches.toArray(new Term[termMatches.size()]);
    }

    /**
     * Adds each term at most once, when any of its positions matches; the break skips that term's
     * remaining positions, and the array follows the map's iteration order.
     */
    private Term[] findTerms(Map<Term, List<HitPosition>> termPositionMap, HighlightedHit highlightPosition) {
        List<Term> termMatches = new ArrayList<Term>();
        for (Map.Entry<Term, List<HitPosition>> termMatchCandidate : termPositionMap.entrySet()) {
            List<HitPosition> positionMatchCandidates = termMatchCandidate.getValue();
            for (int i = 0, max = positionMatchCandidates.size(); i < max; i++) {
                HitPosition positionMatchCandidate = positionMatchCandidates.get(i);
                if (equals(highlightPosition, positionMatchCandidate)) {
                    termMatches.add(termMatchCandidate.getKey());
                    break;
                }
            }
        }
        return termMatches.toArray(new Term[termMatches.size()]);
    }

    private SegmentTermHighlightResults initializeHighlightPairResults() {
        return new SegmentTermHighlightResults();
    }

    /**
     * A missing or NO_HIGHLIGHT target does not count against uniqueness; only a highlighted
     * target must also be unclaimed.
     */
    private boolean isFullyUnique(HighlightExistence highlightExistness) {
        return highlightExistness.isUniqueSourceHighlight() &&
               (!highlightExistness.isTargetHighlightExist() ||
                highlightExistness.isUniqueTargetHighlight());
    }

    private TermHighlightData prepareSourceHiglightData(HighlightedHit sourceHit,
                                                        List<SegmentTermHit> sourceRelatedHighlights) {
        Term[] sourceTerms = findTerms(sourceRelatedHighlights, sourceHit);
        return new TermHighlightData(sourceHit, sourceHit.getType(), sourceTerms);
    }

    private TermHighlightData prepareTargetHiglightData(HighlightedHit targetHit,
                                                        Map<Term, List<HitPosition>> higlightsPerTerm) {
        Term[] targetTerms = findTerms(higlightsPerTerm, targetHit);
        return new TermHighlightData(targetHit, targetHit.getType(), targetTerms);
    }

    /**
     * srcHit must be non-null, which acceptFullyUniquePair ensures through contains; with a
     * NO_HIGHLIGHT source every flag stays false.
     */
    private HighlightExistence provideHighlightExistenceData(FullyUniqueHighlightPairResult fullyUniqueHighlightPairResult,
                                                             HighlightedHit srcHit, HighlightedHit trgHit) {
        HighlightExistence highlightExistence = new HighlightExistence();

        highlightExistence.setSourceHighlightExist(HighlightedTermType.NO_HIGHLIGHT != srcHit.getType());
        if (highlightExistence.isSourceHighlightExist()) {
            highlightExistence.setUniqueSourceHighlight(!fullyUniqueHighlightPairResult.getSourceHighlightsInFullyUniquePairs()
                                                                                        .containsKey(srcHit.getOffset()));
            highlightExistence.setTargetHighlightExist(trgHit != null &&
                                                       HighlightedTermType.NO_HIGHLIGHT != trgHit.getType());
            if (highlightExistence.isTargetHighlightExist()) {
                highlightExistence.setUniqueTargetHighlight(!fullyUniqueHighlightPairResult.getTargetHighlightsInFullyUniquePairs()
                                                                                            .containsKey(trgHit.getOffset()));
            }
        }
        return highlightExistence;
    }

    /**
     * Example: (4,3)->(10,2), (4,3)->null and (4,8)->(2,5) stay in this order: the length-3
     * sources come before length 8, and for equal sources the pair with a target comes first.
     */
    private void sort(List<HighlightPair> pairs) {
        Collections.sort(pairs, new Comparator<HighlightPair>() {

            @Override
            public int compare(HighlightPair pair1, HighlightPair pair2) {
                HighlightedHit source1 = pair1.getSource();
                HighlightedHit source2 = pair2.getSource();
                HighlightedHit target1 = pair1.getTarget();
                HighlightedHit target2 = pair2.getTarget();
                int comp = source1.getOffset() - source2.getOffset();
                if (comp == 0) {
                    comp = source1.getLength() - source2.getLength();
                }
                if (comp == 0 && target1 != null) {
                    if (target2 == null) {
                        comp = -1;
                    } else {
                        comp = target1.getOffset() - target2.getOffset();
                        if (comp == 0) {
                            comp = target1.getLength() - target2.getLength();
                        }
                    }
                } else if (comp == 0 && target2 != null) {
                    // pairs with a target sort before pairs without one
                    comp = 1;
                }
                return comp;
            }
        });
    }
}
