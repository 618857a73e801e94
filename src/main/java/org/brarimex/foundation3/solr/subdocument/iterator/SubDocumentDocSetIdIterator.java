/*
 * Iterates over the documents where the sub-scorers' term positions line up with the query token
 * ids. advance moves every lagging scorer to the target and takes the smallest current document as
 * the candidate, then checks it with matches. A candidate is accepted when one alignment covers at
 * least as many positions as the document's norms value, or at least one position when that value
 * is zero or norms are absent. The size of the best alignment is kept as the freq.
 */
package org.brarimex.foundation3.solr.subdocument.iterator;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.search.DocIdSetIterator;
import org.brarimex.foundation3.solr.subdocument.SubScorer;

/** Walks the documents whose tokens occur in the same order, next to each other, in the query. */
public class SubDocumentDocSetIdIterator extends DocIdSetIterator {

	private final SubScorer[] _scorers;
	private final int _numScorers;
	private final NumericDocValues _norms;
	private int _doc;
	private int _freq;

	public SubDocumentDocSetIdIterator(SubScorer[] scorers, int numScorers, int doc, NumericDocValues norms,
			int freq) {
		_scorers = scorers;
		_numScorers = numScorers;
		_doc = doc;
		_norms = norms;
		_freq = freq;
	}

	@Override
	public int advance(int target) throws IOException {
		// The loop retries from min + 1 until a candidate matches or every scorer is exhausted.
		while (true) {
			int min = NO_MORE_DOCS;
			for (int i = 0; i < _numScorers; i++) {
				// Scorers already at or beyond the target are left in place, since an iterator can
				// only move forward.
				if (_scorers[i].docID() < target) {
					_scorers[i].iterator().advance(target);
				}
				min = Math.min(min, _scorers[i].docID());
			}
			if (min == NO_MORE_DOCS) {
				_freq = 0;
				return _doc = NO_MORE_DOCS;
			}
			if (matches(min)) {
				return _doc = min;
			}
			target = min + 1;
		}
	}

	@Override
	public long cost() {
		long cost = 0;
		for (int i = 0; i < _numScorers; i++) {
			cost += _scorers[i].iterator().cost();
		}
		return cost;
	}

	@Override
	public int docID() {
		return _doc;
	}

	public int getFreq() {
		return _freq;
	}

	@Override
	public int nextDoc() throws IOException {
		// Once exhausted, the iterator stays at NO_MORE_DOCS.
		return (_doc == NO_MORE_DOCS) ? NO_MORE_DOCS : advance(_doc + 1);
	}

	/**
	 * Each pair of a document position p and a query position q of the same term votes for the
	 * alignment q - p; the alignment with the most document positions gives the run.
	 */
	private boolean matches(int doc) throws IOException {
		// Example: query ids a=0 and b=1 found at document positions 5 and 6 both vote for the
		// alignment -5, whose set becomes {5, 6}, giving best 2. Keeping a set means one position
		// voted twice for the same alignment counts once.
		Map<Integer, Set<Integer>> alignments = new HashMap<Integer, Set<Integer>>();
		int best = 0;
		for (int i = 0; i < _numScorers; i++) {
			SubScorer scorer = _scorers[i];
			if (scorer.docID() != doc) {
				continue;
			}
			int[] positions = scorer.getPositions();
			int count = scorer.getPositionCount();
			for (int j = 0; j < count; j++) {
				for (Integer id : scorer.getIds()) {
					Set<Integer> covered = alignments.get(id - positions[j]);
					if (covered == null) {
						covered = new HashSet<Integer>();
						alignments.put(id - positions[j], covered);
					}
					covered.add(positions[j]);
					best = Math.max(best, covered.size());
				}
			}
		}
		// The norms value is used as the required count, so a value of 3 needs three positions in
		// a single alignment.
		long length = (_norms == null) ? 0 : _norms.get(doc);
		// freq is overwritten even when the candidate fails; only the last accepted document's
		// value matters.
		_freq = best;
		return (length > 0) ? best >= length : best > 0;
	}
}
