/*
 * Steps through the documents of the first sub-scorer alone and, after each move, calls single()
 * on the concordance scorer so it can work on the new document. docID reads that sub-scorer
 * directly, so the iterator holds no position of its own.
 */
package org.brarimex.foundation3.solr.concordance.iterator;

import java.io.IOException;

import org.apache.lucene.search.DocIdSetIterator;
import org.brarimex.foundation3.solr.concordance.ConcordanceSingleScorer;
import org.brarimex.foundation3.solr.concordance.WordNgramScorer;

public class ConcordanceSingleDocIdSetIterator extends DocIdSetIterator {

    private ConcordanceSingleScorer _singleScorer;
    private WordNgramScorer[]       _subScorers;

    public ConcordanceSingleDocIdSetIterator(WordNgramScorer[] subScorers,
            ConcordanceSingleScorer concordanceSingleScorer) {

        _subScorers = subScorers;
        _singleScorer = concordanceSingleScorer;
    }

    @Override
    public int docID() {

        return _subScorers[0].docID();
    }

    @Override
    public int nextDoc() throws IOException {

        int docId = _subScorers[0].iterator().nextDoc();
        // single() runs even when docId is NO_MORE_DOCS.
        _singleScorer.single();
        return docId;
    }

    @Override
    public int advance(int target) throws IOException {

        int docId = _subScorers[0].iterator().advance(target);
        _singleScorer.single();
        return docId;
    }

    @Override
    public long cost() {

        return _subScorers[0].iterator().cost();
    }

}
