package org.brarimex.foundation3.solr.concordance;

import java.io.IOException;

import org.apache.lucene.index.FieldInvertState;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.TermStatistics;
import org.apache.lucene.search.similarities.Similarity;

/**
 * A similarity that only computes the norms; weights and scorers are unsupported and throw exceptions, because the
 * scores come from the calculator which in turn calls upon the WordNgramQuery with its subqueries.
 */
public class ConcordanceSimilarity extends Similarity {
    public static final Similarity INSTANCE = new ConcordanceSimilarity();

    /**
     * The per-field norm comes from computeNorm, so it stays within 0..255, and lengthNorm reads
     * it back when scoring.
     */
    @Override
    public long computeNorm(FieldInvertState state) {
        return ConcordanceNgramCalculator.computeNorm(state.getPosition(), state.getLength(), state.getNumOverlap());
    }

    @Override
    public SimWeight computeWeight(CollectionStatistics collectionStats, TermStatistics... termStats) {
        // Only norms are supported here. Scoring through this similarity throws, because scores
        // come from the concordance calculator.
        throw new UnsupportedOperationException();
    }

    @Override
    public SimScorer simScorer(SimWeight weight, LeafReaderContext context) throws IOException {
        throw new UnsupportedOperationException();
    }
}
