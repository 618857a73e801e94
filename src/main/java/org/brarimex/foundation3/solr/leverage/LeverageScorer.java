/*
 * Scores each document as the sum of four sub-scorer contributions, while a
 * LeverageDocSetIdIterator built from the same four scorers chooses which documents are visited.
 * The exact, attribute and range scorers count only when their own position equals the current
 * document. The fuzzy score is always added as reported. An exact match earns 10 plus its own
 * score plus the maximum attribute score supplied by the weight.
 */
package org.brarimex.foundation3.solr.leverage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.brarimex.foundation3.solr.leverage.iterator.LeverageDocSetIdIterator;

public class LeverageScorer extends Scorer {

	private Scorer _attributeScorer;
	private Scorer _exactScorer;
	private Scorer _fuzzyScorer;
	private float _maxAttributeScore;
	private Scorer _rangeScorer;
	private List<Scorer> _scorers;

	private LeverageDocSetIdIterator _iterator;

	/**
	 * maxAttributeScore is the product computed in LeverageQuery.getMaxAttributeScore.
	 */
	protected LeverageScorer(Weight weight, Scorer exact, Scorer attributeScorer, Scorer fuzzyScorer,
			Scorer rangeScorer, float maxAttributeScore) {
		super(weight);

		_exactScorer = exact;
		_attributeScorer = attributeScorer;
		_fuzzyScorer = fuzzyScorer;
		_rangeScorer = rangeScorer;
		_maxAttributeScore = maxAttributeScore;
		setScorers();

		_iterator = new LeverageDocSetIdIterator(attributeScorer, exact, fuzzyScorer, rangeScorer);

	}

	@Override
	public int docID() {
		return _iterator.docID();
	}

	@Override
	public int freq() throws IOException {
		return 1;
	}

	/**
	 * Example: an exact score of 1.0 with a maximum attribute score of 3.0 adds 14.0. Adding an
	 * attribute score of 0.5, a fuzzy score of 2.0 and no range match gives 16.5.
	 */
	@Override
	public float score() throws IOException {
		float score = 0.00f;
		int matchId = _iterator.docID();

		score += getExactScore(matchId);
		score += getAttributeScore(matchId);
		score += getFuzzyScore();
		score += getRangeScore(matchId);
		return score;
	}

	/**
	 * The sub-scorer's own position is checked because the combined iterator can sit on a document
	 * this scorer did not match or has already passed. An IOException is rethrown unchecked with
	 * the document id.
	 */
	private float getAttributeScore(int matchID) {
		float score = 0.00f;
		try {
			if (_attributeScorer.docID() == DocIdSetIterator.NO_MORE_DOCS)
				return score;

			if (_attributeScorer.docID() != matchID)
				return score;

			return _attributeScorer.score();
		} catch (IOException e) {
			throw new RuntimeException(
					String.format(Messages.getString("LeverageScorer.0"), matchID, e.getMessage()));
		}

	}

	private float getExactScore(int matchID) {
		float score = 0.00f;
		try {
			if (_exactScorer.docID() == DocIdSetIterator.NO_MORE_DOCS)
				return score;

			if (_exactScorer.docID() != matchID)
				return score;

			// Every exact match gets the fixed 10.0 and the full maximum attribute score on top of
			// its own score.
			return (10.0f + _exactScorer.score() + getMaxAttributeScore());
		} catch (IOException e) {
			throw new RuntimeException(
					String.format(Messages.getString("LeverageScorer.1"), matchID, e.getMessage()));
		}

	}

	/**
	 * There is no position check, so the value is whatever the fuzzy scorer reports at its current
	 * position.
	 */
	private float getFuzzyScore() {
		float score = 0.00f;
		try {
			score = _fuzzyScorer.score();
			return score;
		} catch (IOException e) {
			throw new RuntimeException(String.format(Messages.getString("LeverageScorer.2"),
					_fuzzyScorer.docID(), e.getMessage()));
		}
	}

	private float getMaxAttributeScore() {
		return _maxAttributeScore;
	}

	private float getRangeScore(int matchID) {
		float score = 0.00f;
		try {
			if (_rangeScorer.docID() == DocIdSetIterator.NO_MORE_DOCS)
				return score;

			if (_rangeScorer.docID() != matchID)
				return score;

			return _rangeScorer.score();
		} catch (IOException e) {
			throw new RuntimeException(String.format(Messages.getString("LeverageScorer.3"), matchID, e.getMessage()));
		}
	}

	private void setScorers() {
		_scorers = new ArrayList<>();
		_scorers.add(_exactScorer);
		_scorers.add(_fuzzyScorer);
		_scorers.add(_attributeScorer);
		_scorers.add(_rangeScorer);

	}

	@Override
	public DocIdSetIterator iterator() {
		return _iterator;
	}

}
