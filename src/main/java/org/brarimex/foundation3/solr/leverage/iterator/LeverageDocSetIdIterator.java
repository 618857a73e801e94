/*
 * Lets the fuzzy scorer alone decide the documents visited. After each step it advances the exact,
 * attribute and range scorers that lag behind to the fuzzy scorer's document, so they sit on it or
 * past it.
 */
package org.brarimex.foundation3.solr.leverage.iterator;

import java.io.IOException;

import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Scorer;

/** Walks the fuzzy scorer's documents and moves the other scorers along. */
public class LeverageDocSetIdIterator extends DocIdSetIterator {

	private final Scorer _fuzzy;
	private final Scorer[] _followers;

	public LeverageDocSetIdIterator(Scorer attributeScorer, Scorer exactScorer, Scorer fuzzyScorer,
			Scorer rangeScorer) {
		_fuzzy = fuzzyScorer;
		_followers = new Scorer[] { exactScorer, attributeScorer, rangeScorer };
	}

	@Override
	public int advance(int target) throws IOException {
		return follow(_fuzzy.iterator().advance(target));
	}

	@Override
	public long cost() {
		return _fuzzy.iterator().cost();
	}

	@Override
	public int docID() {
		return _fuzzy.docID();
	}

	@Override
	public int nextDoc() throws IOException {
		return follow(_fuzzy.iterator().nextDoc());
	}

	private int follow(int doc) throws IOException {
		// Once the fuzzy scorer is exhausted, the followers are not moved.
		if (doc != NO_MORE_DOCS) {
			for (Scorer scorer : _followers) {
				// A follower already on the document or past it is left alone, because advance
				// needs a target beyond the current docID.
				if (scorer.docID() < doc) {
					scorer.iterator().advance(doc);
				}
			}
		}
		return doc;
	}
}
