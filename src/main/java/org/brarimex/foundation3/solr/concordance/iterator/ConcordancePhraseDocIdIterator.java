/*
 * Walks the documents that every word n-gram sub-scorer contains, with the first scorer in the
 * array leading and the others catching up. A document is kept only if the phrase scorer's
 * isValidPhraseMatch accepts it. docID gives the last accepted document: -1 before the first call,
 * and NO_MORE_DOCS once iteration ends. Each sub-scorer's info index is reset every time it is
 * checked against a candidate.
 */
package org.brarimex.foundation3.solr.concordance.iterator;

import java.io.IOException;

import org.apache.lucene.search.DocIdSetIterator;
import org.brarimex.foundation3.solr.concordance.ConcordancePhraseScorer;
import org.brarimex.foundation3.solr.concordance.WordNgramScorer;

public class ConcordancePhraseDocIdIterator extends DocIdSetIterator {

    private ConcordancePhraseScorer _scorer;
    private WordNgramScorer[]       _sorted;
    private int                     _matchDoc               = -1;

    public ConcordancePhraseDocIdIterator(WordNgramScorer[] sorted,
            ConcordancePhraseScorer scorer) {

        _sorted = sorted;
        _scorer = scorer;
    }

    @Override
    public int docID() {

        return _matchDoc;
    }

    @Override
    public int nextDoc() throws IOException {

        // get root doc of scorer[0]
        return doNext(_sorted[0].iterator().nextDoc());
    }

    @Override
    public int advance(int target) throws IOException {

        return doNext(_sorted[0].iterator().advance(target));
    }

    @Override
    public long cost() {

        return _sorted[0].iterator().cost();
    }

    /**
     * Leapfrog join: count is how many scorers in a row sit on root. A scorer behind root is
     * advanced and then checked again; a scorer ahead becomes the new root and restarts the count.
     * Example: root is 5 and the second scorer is on 7, so root becomes 7 and the first scorer is
     * advanced to 7.
     */
    private int doNext(int root) throws IOException {

        if (root == NO_MORE_DOCS) {
            return done();
        }
        int count = 0;
        while (true) {
            if (count == _sorted.length) {
                _matchDoc = root;
                if (_scorer.isValidPhraseMatch()) {
                    return _matchDoc;
                }
                // go to next root
                root = _sorted[0].iterator().nextDoc();
                if (root == NO_MORE_DOCS) {
                    return done();
                }
                count = 0;
            } else {
                WordNgramScorer scorer = _sorted[count];
                scorer.resetInfoIndex();
                int doc = scorer.docID();
                if (doc < root) {
                    if (scorer.iterator()
                            .advance(root) == NO_MORE_DOCS) {
                        // One exhausted sub-scorer means no later document can hold them all.
                        return done();
                    }
                } else if (doc > root) {
                    root = doc;
                    count = 0;
                } else {
                    count++;
                }
            }
        }
    }

    protected int done() {
        _matchDoc = NO_MORE_DOCS;
        return NO_MORE_DOCS;
    }

}
