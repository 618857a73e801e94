/*
 * Scores documents where all the words appear as a phrase. Document iteration runs over a copy of
 * the sub scorers sorted by iterator cost, while the base class and calculator still see them in
 * query order. Every match scores through the calculator's phrase formula.
 */
package org.brarimex.foundation3.solr.concordance;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Weight;
import org.brarimex.foundation3.solr.concordance.iterator.ConcordancePhraseDocIdIterator;

public class ConcordancePhraseScorer extends BaseConcordanceScorer {
    // Sorts the sub scorers in order of the cost of their iterators.
    private static final Comparator<WordNgramScorer> COMPARATOR = new Comparator<WordNgramScorer>() {
        @Override
        public int compare(WordNgramScorer o1, WordNgramScorer o2) {
            return Long.signum(o1.iterator().cost() - o2.iterator().cost());
        }
    };
    private ConcordancePhraseDocIdIterator _iterator;
    private WordNgramScorer[] _sorted;

    public ConcordancePhraseScorer(Weight weight, boolean needsScores, WordNgramScorer[] subScorers) {
        super(weight, needsScores, subScorers);
        // Only the copy is sorted, so isValidPhraseMatch and phrase scoring keep using the
        // original word order.
        _sorted = Arrays.copyOf(subScorers, subScorers.length);
        Arrays.sort(_sorted, COMPARATOR);
        _iterator = new ConcordancePhraseDocIdIterator(_sorted, this);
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
    public float score() throws IOException {
        // Returns 0 without scores. Otherwise it is the sum of the word scores times the square
        // root of 1 + 0.4(n−1) times the length norm, which for three words is sqrt(1.8).
        return calculator().phrase(this);
    }

    @Override
    public DocIdSetIterator iterator() {
        return _iterator;
    }
}
