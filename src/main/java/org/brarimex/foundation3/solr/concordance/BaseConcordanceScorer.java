/*
 * Shared base for the concordance scorers. It keeps the word sub scorers in query order, a
 * calculator chosen by whether scores are needed, and a collector that stays the no-op collector
 * until initializeCollection replaces it. isValidPhraseMatch lines the sub scorers up on one
 * common position and reports each full alignment to the collector. It relies on
 * positionIncremented to move a sub scorer past any info whose checked mask bits are set.
 */
package org.brarimex.foundation3.solr.concordance;

import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.brarimex.foundation3.solr.model.concordance.ConcordanceMatchInfo;

public abstract class BaseConcordanceScorer extends Scorer {
    private final ConcordanceNgramCalculator _calculator;
    private BaseConcordanceMatchInfoCollector _collector = BaseConcordanceMatchInfoCollector.NOOP_COLLECTOR;
    private final WordNgramScorer[] _subScorers;

    BaseConcordanceScorer(Weight weight, boolean needsScores, WordNgramScorer[] subScorers) {
        super(weight);
        _subScorers = subScorers;
        _calculator = ConcordanceNgramCalculator.newInstance(needsScores);
    }

    /**
     * Initialize for the collection phase. This method is required to collect.
     */
    public void initializeCollection(BaseConcordanceMatchInfoCollector collector) {
        _collector = collector;
    }

    /**
     * Works like a leapfrog join. A scorer behind the root position is advanced; a scorer ahead of
     * it becomes the new root and the scan restarts at index 0; a scorer at the root position
     * counts toward the match. When every scorer agrees, the phrase is reported, scorer 0 moves on
     * and the search continues. It returns true if at least one phrase was reported before some
     * scorer ran out of infos.
     */
    public boolean isValidPhraseMatch() {
        WordNgramScorer[] subScorers = subScorers();
        int countPos;
        int rootPos;
        int count = 0;
        int root = 0;
        boolean result = false;
        if (!positionIncremented(0)) {
            return result;
        }
        rootPos = subScorers[root].getCurrentPosition();
        while (true) {
            if (count == subScorers.length) {
                _collector.phrase(this);
                result = true;
                count = 0;
                root = 0;
                if (positionIncremented(0)) {
                    continue;
                }
                return result;
            }

            countPos = subScorers[count].getCurrentPosition();
            if (countPos < rootPos) {

                if (positionIncremented(count)) {
                    continue;
                }
                return result;
            }
            if (countPos > rootPos) {
                root = count;
                rootPos = countPos;

                count = 0;

                continue;
            }
            count++;
        }
    }

    public WordNgramScorer[] subScorers() {
        return _subScorers;
    }

    /**
     * Increment the matchinfo for the provided subscorer
     */
    private boolean positionIncremented(int id) {
        WordNgramScorer subScorer = subScorers()[id];
        ConcordanceMatchInfo info;
        int mask;
        // Infos are skipped while any checked bit remains set: bits 0 and 1 for the scorer at
        // offset 0, and bit 3 as well for the others. A null info means this scorer is exhausted.
        do {
            info = subScorer.getNextInfo();
            if (info == null) {
                return false;
            }
            mask = info.getMask();
            // Only subscorers after the first one also check the 0b1000 bit
            if (subScorer.getOffset() != 0) {
                mask &= 0b01011;
            } else {
                mask &= 0b00011;
            }
        } while (mask != 0);
        return true;
    }

    ConcordanceNgramCalculator calculator() {
        return _calculator;
    }

    BaseConcordanceMatchInfoCollector collector() {
        return _collector;
    }
}
