package org.brarimex.foundation3.solr.subdocument;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.apache.lucene.search.similarities.Similarity.SimScorer;

/**
 * Scorer of one index term of a sub-document query. Besides the score it gives the positions of
 * the term in the current document and the positions (ids) of the query tokens it stands for.
 */
public class SubScorer extends Scorer {

	private final PostingsEnum _postings;
	private final DocIdSetIterator _iterator;
	private final SimScorer _sim;
	private final Collection<Integer> _ids;
	private int[] _positions = new int[4];
	private int _positionCount;
	private int _positionDoc = -1;

	/**
	 * Null postings make a scorer that matches nothing.
	 */
	SubScorer(Weight weight, PostingsEnum postings, SimScorer sim, Collection<Integer> ids) {
		super(weight);
		_postings = postings;
		_iterator = (postings == null) ? DocIdSetIterator.empty() : postings;
		_sim = sim;
		_ids = ids;
	}

	@Override
	public int docID() {
		return _iterator.docID();
	}

	@Override
	public int freq() throws IOException {
		return (_postings == null) ? 0 : _postings.freq();
	}

	/**
	 * The query token positions this term matches.
	 */
	public Collection<Integer> getIds() {
		return _ids;
	}

	/**
	 * Number of valid entries of positions() on the current document.
	 */
	public int getPositionCount() throws IOException {
		loadPositions();
		return _positionCount;
	}

	/**
	 * Positions of the term in the current document; read once per document.
	 */
	public int[] getPositions() throws IOException {
		loadPositions();
		return _positions;
	}

	@Override
	public DocIdSetIterator iterator() {
		return _iterator;
	}

	@Override
	public float score() throws IOException {
		return _sim.score(docID(), freq());
	}

	private void loadPositions() throws IOException {
		int doc = docID();
		if (_positionDoc == doc) {
			return;
		}
		_positionDoc = doc;
		_positionCount = freq();
		if (_positions.length < _positionCount) {
			_positions = Arrays.copyOf(_positions, Math.max(_positionCount, _positions.length * 2));
		}
		for (int i = 0; i < _positionCount; i++) {
			_positions[i] = _postings.nextPosition();
		}
	}
}
