/*
 * Scorer used when the concordance has exactly one word. Iteration comes from the single-word
 * iterator, scoring from the calculator, and collection from the collector set on the base class.
 */
package org.brarimex.foundation3.solr.concordance;

import java.io.IOException;

import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Weight;
import org.brarimex.foundation3.solr.concordance.iterator.ConcordanceSingleDocIdSetIterator;

public class ConcordanceSingleScorer extends BaseConcordanceScorer {
    private ConcordanceSingleDocIdSetIterator _iterator;

    ConcordanceSingleScorer(Weight weight, boolean needsScores, WordNgramScorer[] subScorers) {
        super(weight, needsScores, subScorers);
        _iterator = new ConcordanceSingleDocIdSetIterator(subScorers, this);
    }

    @Override
    public int docID() {
        return _iterator.docID();
    }

    @Override
    public int freq() throws IOException {
        return 1;
    }

    @Override
    public DocIdSetIterator iterator() {
        return _iterator;
    }

    @Override
    public float score() throws IOException {
        return calculator().single(this);
    }

    /**
     * Reports the current match to the collector, which does nothing unless initializeCollection
     * was called first.
     */
    public void single() throws IOException {
        collector().single(this);
    }

}
