package org.brarimex.foundation3.solr.concordance;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.search.Scorer;
import org.brarimex.foundation3.solr.model.concordance.ConcordanceMatchInfo;

/**
 * Calculates the concordance scores. This base version does no scoring and returns 0 for everything.
 */
class ConcordanceNgramCalculator {
    /**
     * The variant used when scores are needed. Multiplier and coord are overwritten by each phrase
     * or sloppy call, so the getters reflect the last scored document.
     */
    static class ScoringConcordanceNgramCalculator extends ConcordanceNgramCalculator {
        // The multiplier for phrase and sloppy query scores
        private float _multiplier;
        // The coord for sloppy query scores
        private float _coord = 0;
        // The norm values for this segment
        private NumericDocValues _normValues;
        // Matchinfo variables, for multiplier calculations
        private int _x;
        private int _y;

        /**
         * -1 means no multiplier has been computed yet.
         */
        private ScoringConcordanceNgramCalculator() {
            _multiplier = -1;
        }

        @Override
        void addNormValues(LeafReaderContext context, String fieldName) throws IOException {
            _normValues = context.reader().getNormValues(fieldName);
        }

        @Override
        float getCoord() {
            return _coord;
        }

        @Override
        float getMultiplier() {
            return _multiplier;
        }

        /**
         * Sloppy multiplier calculation helper. The multiplier is based on how close in proximity consecutive matches
         * are in the concordance; the highest run is kept.
         * 
         * @throws IOException
         */
        void calculateMultiplier(WordNgramScorer[] scorers, int matchDoc) throws IOException {
            // Every info of the sub scorers on matchDoc is tried as the start of a run. A run
            // extends while the next info starts within 380 of the previous end: a gap of exactly
            // 127 adds 0.4 (or 0.2 if a mask bit is set), up to 253 adds 0.08, otherwise 0.04. For
            // example, three infos each exactly 127 apart with clear masks give 1 + 0.4 + 0.4 =
            // 1.8.
            ConcordanceMatchInfo current;
            _x = 0;
            _y = -1;
            current = null;
            _multiplier = 0;
            while ((current = nextPositionInfo(scorers, matchDoc)) != null) {
                ConcordanceMatchInfo last = current;
                float count = 1f;
                // The cursor is saved here and restored after the run, so the next outer pass
                // starts from the info right after this run's first one.
                int x = _x;
                int y = _y;
                while ((current = nextPositionInfo(scorers, matchDoc)) != null) {
                    if (last.getEnd() + 380 >= current.getStart()) {
                        if (last.getEnd() + 127 == current.getStart()) {
                            if (((last.getMask() & 0b0001) == 0) && ((0b1010 & current.getMask()) == 0)) {
                                count += 0.4f;
                            } else {
                                count += 0.2f;
                            }
                        } else if (last.getEnd() + 253 >= current.getStart()) {
                            count += 0.08f;
                        } else {
                            count += 0.04f;
                        }
                        last = current;
                    } else {
                        break;
                    }
                }
                _x = x;
                _y = y;
                if (count > _multiplier) {
                    _multiplier = count;
                }
            }
        }

        @Override
        NumericDocValues getNormValues() {
            return _normValues;
        }

        /**
         * Requires addNormValues to have been called for the current segment first.
         */
        float lengthNormValue(Scorer scorer) {
            return lengthNorm(_normValues.get(scorer.docID()));
        }

        /**
         * @return the next positionInfo, or null if none left
         */
        ConcordanceMatchInfo nextPositionInfo(WordNgramScorer[] scorers, int matchDoc) {
            // The cursor walks scorer _x, info _y. Scorers not positioned on matchDoc are skipped.
            // At the end it returns null with _x equal to scorers.length.
            do {
                if (_x < scorers.length) {
                    if (scorers[_x].docID() == matchDoc) {
                        if (++_y < scorers[_x].getInfoCount()) {
                            return scorers[_x].getInfos()[_y];
                        } else {
                            _x++;
                            _y = -1;
                        }
                    } else {
                        _x++;
                        _y = -1;
                    }
                } else {
                    break;
                }
            } while (true);
            return null;
        }

        @Override
        float phrase(ConcordancePhraseScorer scorer) throws IOException {
            WordNgramScorer[] subScorers = scorer.subScorers();
            // With n words the multiplier is 1 + 0.4(n - 1). For example, 3 words give 1.8, and
            // its square root, about 1.342, scales the sum.
            _multiplier = 1
                    + ((scorer.subScorers().length - 1) * 0.4f);
            float sum = 0;
            for (int i = 0; i < subScorers.length; i++) {
                sum += subScorers[i].score();
            }
            return (sum * ((float) Math.sqrt(_multiplier))) * lengthNormValue(scorer);
        }

        @Override
        float single(ConcordanceSingleScorer scorer) throws IOException {
            return scorer.subScorers()[0].score() * lengthNormValue(scorer);
        }

        @Override
        float sloppy(ConcordanceSloppyScorer scorer) throws IOException {
            WordNgramScorer[] heap = scorer.heap();
            int matchDoc = scorer.docID();
            // Each sub scorer on the doc adds count / repeat when fewer infos than repeats were
            // found, otherwise 1. The total is divided by the full heap length, so 2 fully
            // matching scorers out of 4 give 0.5.
            _coord = 0;
            float sum = 0f;
            for (int i = 0; i < scorer.numScorers(); i++) {
                // did the scorer advance to the matching doc?
                if (heap[i].docID() == matchDoc) {
                    float repeat = heap[i].getRepeat();
                    float count = heap[i].getInfoCount();
                    if (repeat > count) {
                        _coord += count / repeat;
                    } else {
                        _coord += 1.0f;
                    }
                    sum += heap[i].score();

                }
            }
            // Equivalent to (1 /heap.length) * score
            _coord /= (float) heap.length;
            calculateMultiplier(scorer.subScorers(), matchDoc);
            return (sum * ((float) Math.sqrt(_multiplier))) * _coord * lengthNormValue(scorer);
        }
    }

    /**
     * Entry i is 16 / sqrt(256 + i), so index 0 is 1.0 and index 255 is about 0.708. Longer fields
     * get smaller norms.
     */
    private static final float[] NORM_TABLE = calculateLengthNormTable();

    private static float[] calculateLengthNormTable() {
        float[] result = new float[256];
        for (int i = 0; i < 256; i++) {
            result[i] = (float) (16.0 / Math.sqrt(256 + i));
        }
        return result;
    }

    /**
     * The length norm scoring helper
     * 
     * @param position
     *            the last position of the field's token stream
     * @param length
     *            the number of tokens in the field
     * @param numOverlap
     *            the number of overlapping tokens
     * @return the normalization value, clamped to the range 0 to 255
     */
    static long computeNorm(int position, int length, int numOverlap) {
        // Integer division by 126, then clamped to 0..255. For example, position 300, length 50
        // and no overlap give 251 / 126 = 1.
        long numTerms = (((position - length) + numOverlap + 1) / 126);
        if (numTerms > 255) {
            numTerms = 255;
        }
        if (numTerms < 0) {
            numTerms = 0;
        }
        return numTerms;
    }

    /**
     * Length norm helper
     * 
     * @param length
     *            the length value
     * @return the length norm appropriate for the size of the field
     */
    static float lengthNorm(long length) {
        // Only the low byte is used, so every long maps into the 256-entry table. computeNorm
        // already keeps stored norms within 0..255.
        return NORM_TABLE[(int) (length & 0xFFL)];
    }

    /**
     * @param needsScores
     *            true if scoring is necessary
     * @return the correct version of the calculator
     */
    static ConcordanceNgramCalculator newInstance(boolean needsScores) {
        // The non-scoring base class returns 0 for every score and null norms, so nothing is read
        // from the index.
        if (needsScores) {
            return new ScoringConcordanceNgramCalculator();
        }
        return new ConcordanceNgramCalculator();
    }

    void addNormValues(LeafReaderContext context, String fieldName) throws IOException {
    }

    float getCoord() {
        return 0;
    }

    float getMultiplier() {
        return 0;
    }

    NumericDocValues getNormValues() {
        return null;
    }

    float phrase(ConcordancePhraseScorer scorer) throws IOException {
        return 0;
    }

    float single(ConcordanceSingleScorer scorer) throws IOException {
        return 0;
    }

    float sloppy(ConcordanceSloppyScorer scorer) throws IOException {
        return 0;
    }
}
