/*
 * Produces the union of the documents of its sub-scorers, kept as a binary min-heap keyed by each
 * scorer's current docID so the smallest sits at index 0. Each move steps the root scorer,
 * restores order with heapAdjust, and repeats until the root leaves the old document (nextDoc) or
 * reaches the target (advance). Exhausted scorers are swapped out by heapRemoveRoot. Each document
 * reached is reported to the sloppy scorer through sloppy(). The constructor takes the heap, its
 * live size and the current document as given.
 */
package org.brarimex.foundation3.solr.concordance.iterator;

import java.io.IOException;

import org.apache.lucene.search.DocIdSetIterator;
import org.brarimex.foundation3.solr.concordance.ConcordanceSloppyScorer;
import org.brarimex.foundation3.solr.concordance.WordNgramScorer;

public class ConcordanceSloppyDocIDIterator extends DocIdSetIterator {

    /**
     * Only the first _numScorers entries form the live heap; exhausted scorers are kept behind
     * them.
     */
    private WordNgramScorer[]      _heap;
    private int                    _matchDoc = -1;
    private int                    _numScorers;
    private ConcordanceSloppyScorer _scorer;

    public ConcordanceSloppyDocIDIterator(int numScorers,
            WordNgramScorer[] heap, int matchDoc,
            ConcordanceSloppyScorer concordanceSloppyScorer) {

        _numScorers = numScorers;
        _heap = heap;
        _matchDoc = matchDoc;
        _scorer = concordanceSloppyScorer;
    }

    @Override
    public int advance(int target) throws IOException {

        if (_matchDoc == NO_MORE_DOCS) {
            return done();
        }

        do {
            if (_heap[0].iterator()
                    .advance(target) != NO_MORE_DOCS) {
                heapAdjust();
            } else {
                if (!heapRemoveRoot()) {
                    return done();
                }
            }
        } while (_heap[0].docID() < target);
        if (_heap[0].docID() == NO_MORE_DOCS) {
            return done();
        }
        _matchDoc = _heap[0].docID();
        _scorer.sloppy();
        return _matchDoc;
    }

    @Override
    public long cost() {

        // The sum covers every array entry, removed scorers included.
        long sum = 0;
        for (int i = 0; i < _heap.length; i++) {
            sum += _heap[i].iterator()
                    .cost();
        }
        return sum;
    }

    @Override
    public int docID() {

        return _matchDoc;
    }

    protected int done() {
        _matchDoc = NO_MORE_DOCS;
        return NO_MORE_DOCS;
    }

    /**
     * Must be called after the scorers at heap[0] have advanced to a new doc. Ensures that the heap is ordered by
     * document number.
     */
    private final void heapAdjust() {

        // Sift-down: the children of i are 2i+1 and 2i+2, and the loop runs while i has a left
        // child. A missing right child counts as NO_MORE_DOCS. Ties between the two children
        // favour the left, and a child equal to doc does not swap. Example: docs 8, 4, 6 swap the
        // root with the left child 4.
        WordNgramScorer scorer = _heap[0];
        int doc = scorer.docID();

        int i = 0;
        int num = _numScorers;

        while (i <= (num >> 1) - 1) {
            int lchild = (i << 1) + 1;
            WordNgramScorer lscorer = _heap[lchild];
            int ldoc = lscorer.docID();
            int rdoc = NO_MORE_DOCS;
            int rchild = (i << 1) + 2;
            WordNgramScorer rscorer = null;

            if (rchild < num) {
                rscorer = _heap[rchild];
                rdoc = rscorer.docID();
            }

            if (ldoc < doc) {
                if (rdoc < ldoc) {
                    _heap[i] = rscorer;
                    _heap[rchild] = scorer;
                    i = rchild;
                } else {
                    _heap[i] = lscorer;
                    _heap[lchild] = scorer;
                    i = lchild;
                }
            } else if (rdoc < doc) {
                _heap[i] = rscorer;
                _heap[rchild] = scorer;
                i = rchild;
            } else {
                return;
            }
        }
    }

    /**
     * Removes the exhausted root Scorer from the heap by swapping it behind the last active entry. Returns false when
     * no scorer is left.
     */
    private final boolean heapRemoveRoot() {
        if (_numScorers == 1) {
            _numScorers = 0;
            return false;
        } else {
            _numScorers--;
            WordNgramScorer temp = _heap[0];
            // The exhausted root moves to slot _numScorers, outside the live range, and the former
            // last live entry is sifted down from the top.
            _heap[0] = _heap[_numScorers];
            _heap[_numScorers] = temp;
            heapAdjust();
            return true;
        }
    }

    @Override
    public int nextDoc() throws IOException {

        if (_matchDoc == NO_MORE_DOCS) {
            return done();
        }
        // Scorers still on the old document are stepped until the root differs, so a document
        // shared by several scorers is returned once. Example: docs 4, 4, 7 step both 4s before
        // returning 7 or a later document.
        int old = _heap[0].docID();

        do {
            if (_heap[0].iterator()
                    .nextDoc() != NO_MORE_DOCS) {
                heapAdjust();
            } else {
                if (!heapRemoveRoot()) {
                    return done();
                }
            }
        } while (_heap[0].docID() == old);

        if (_heap[0].docID() == NO_MORE_DOCS) {
            return done();
        }
        _matchDoc = _heap[0].docID();
        _scorer.sloppy();
        return _matchDoc;
    }

}
