/*
 * A Lucene Scorer that matches no documents. Its iterator answers every positioning call with
 * Integer.MAX_VALUE and reports a cost of 0. Score and freq are always 0.
 */
package org.brarimex.foundation3.solr.leverage;

import java.io.IOException;

import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;

public class ConstantScorer extends Scorer {

	private class ConstantDocSetIdIterator extends DocIdSetIterator {

		@Override
		public int advance(int target) throws IOException {

			// Integer.MAX_VALUE equals DocIdSetIterator.NO_MORE_DOCS, so any advance or nextDoc
			// ends iteration at once.
			return Integer.MAX_VALUE;

		}

		@Override
		public long cost() {

			return 0;

		}

		@Override
		public int docID() {

			return Integer.MAX_VALUE;

		}

		@Override
		public int nextDoc() throws IOException {

			return Integer.MAX_VALUE;

		}

	}

	private DocIdSetIterator _iterator;

	protected ConstantScorer(Weight weight) {
		super(weight);
		_iterator = new ConstantDocSetIdIterator();
	}

	@Override
	public float score() throws IOException {

		return 0;

	}

	@Override
	public int freq() throws IOException {

		return 0;

	}

	@Override
	public int docID() {

		// Delegates to the iterator, so the scorer and its iterator always report the same
		// document.
		return _iterator.docID();

	}

	@Override
	public DocIdSetIterator iterator() {

		return _iterator;

	}

}
