/*
 * Combines the per-term scorers of one leaf into a single scorer. Document iteration is handed to
 * a SubDocumentDocSetIdIterator built from the sub-scorers and the field's norms. score sums the
 * sub-scorers that sit on the current document and scales the sum by the square root of the
 * iterator's frequency.
 */
package org.brarimex.foundation3.solr.subdocument;

import java.io.IOException;

import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.brarimex.foundation3.solr.subdocument.iterator.SubDocumentDocSetIdIterator;

public class SubdocumentScorer extends Scorer {

	private final SubScorer[] _scorers;
	private int _numScorers;
	private DocIdSetIterator _iterator;

	protected SubdocumentScorer(Weight weight, SubScorer[] scorers, NumericDocValues norms) {
		super(weight);
		// Without scorers the iterator gets no scorers and _numScorers stays 0, so score adds
		// nothing.
		if (scorers == null) {
			_scorers = null;
			_iterator = new SubDocumentDocSetIdIterator(null, 0, Integer.MAX_VALUE, null, 0);
		} else {
			_iterator = new SubDocumentDocSetIdIterator(scorers, scorers.length, -1, norms, 0);
			_scorers = scorers;
			_numScorers = scorers.length;
		}
	}

	@Override
	public int docID() {
		return _iterator.docID();
	}

	@Override
	public int freq() throws IOException {
		// The cast holds because both constructor branches store a SubDocumentDocSetIdIterator.
		return ((SubDocumentDocSetIdIterator)_iterator).getFreq();
	}

	@Override
	public float score() throws IOException {
		float sum = 0f;
		for (int i = 0; i < _numScorers; i++) {
			// Only sub-scorers positioned on the current document count. With scores 1.5 and 0.5
			// and a frequency of 4, the result is 2 * 2 = 4.
			if (_scorers[i].docID() == _iterator.docID()) {
				sum += _scorers[i].score();
			}
		}
		return sum * (float)Math.sqrt(freq());
	}

	@Override
	public DocIdSetIterator iterator() {
		return _iterator;
	}
}
