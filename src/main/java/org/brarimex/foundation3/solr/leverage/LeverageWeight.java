/*
 * Holds one Weight per sub-query and passes normalization, term extraction and explanation on to
 * each non-null one. scorer builds a LeverageScorer for each segment. A sub-weight that gives no
 * scorer for a segment is replaced by a ConstantScorer over that weight, so LeverageScorer always
 * receives four non-null scorers. The weight list is built once in the constructor.
 */
package org.brarimex.foundation3.solr.leverage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;

class LeverageWeight extends Weight {

	private Weight _attrbiuteWeight;

	private Weight _exactWeight;

	private Weight _fuzzyWeight;

	private float _maxAttributeScore;

	private Weight _rangeWeight;

	/**
	 * Holds only the non-null weights, in the order exact, fuzzy, attribute, range; explain and
	 * the normalization loops follow this order.
	 */
	List<Weight> _weights;

	/** Creates a new weight for <code>query</code>. */
	protected LeverageWeight(Query query, Weight exactWeight, Weight attributeWeight, Weight fuzzyWeight,
			Weight rangeWeight, float maxAttributeScore) {
		super(query);

		_exactWeight = exactWeight;
		_attrbiuteWeight = attributeWeight;
		_fuzzyWeight = fuzzyWeight;
		_maxAttributeScore = maxAttributeScore;
		_rangeWeight = rangeWeight;

		setWeights();
	}

	/**
	 * Advances a fresh scorer to doc. If it lands exactly there, the combined score is reported
	 * with the matching sub-explanations as details; otherwise the result is noMatch.
	 */
	@Override
	public Explanation explain(LeafReaderContext context, int doc) throws IOException {
		final Scorer scorer = scorer(context);
		if (scorer != null) {
			int newDoc = scorer.iterator().advance(doc);
			if (newDoc == doc) {
				float score = scorer.score();
				List<Explanation> explanations = new ArrayList<>();
				List<Weight> weights = getWeights();
				for (Weight weight : weights) {
					Explanation explanation = weight.explain(context, doc);
					if (explanation.isMatch()) {
						explanations.add(explanation);
					}
				}
				return Explanation.match(score,
						org.brarimex.foundation3.solr.concordance.Messages.getString("LeverageWeight.0"), explanations);
			}
		} else {
			return Explanation.noMatch(org.brarimex.foundation3.solr.concordance.Messages.getString("LeverageWeight.1"));
		}
		return Explanation.noMatch(org.brarimex.foundation3.solr.concordance.Messages.getString("LeverageWeight.1"));
	}

	@Override
	public void extractTerms(Set<Term> terms) {
		List<Weight> weights = getWeights();
		for (Weight weight : weights) {
			weight.extractTerms(terms);
		}
	}

	/**
	 * Sums the sub-weights' values; normalize then passes the same norm and boost to each
	 * sub-weight.
	 */
	@Override
	public float getValueForNormalization() throws IOException {
		float sum = 0.0f;

		List<Weight> weights = getWeights();
		for (int i = 0; i < weights.size(); i++) {
			sum += weights.get(i).getValueForNormalization();
		}
		return sum;
	}

	@Override
	public void normalize(float norm, float boost) {
		List<Weight> weights = getWeights();
		for (Weight weight : weights) {
			weight.normalize(norm, boost);
		}
	}

	@Override
	public Scorer scorer(LeafReaderContext context) throws IOException {

		Scorer exactScorer = getExactWeight().scorer(context);
		if (exactScorer == null) {
			// A segment without the sub-query's terms would give a null scorer; a ConstantScorer
			// over the same weight is used instead.
			exactScorer = new ConstantScorer(getExactWeight());
		}

		Scorer attributeScorer = getAttrbiuteWeight().scorer(context);
		if (attributeScorer == null) {
			attributeScorer = new ConstantScorer(getAttrbiuteWeight());
		}

		Scorer fuzzyScorer = getFuzzyWeight().scorer(context);
		if (fuzzyScorer == null) {
			fuzzyScorer = new ConstantScorer(getFuzzyWeight());
		}

		Scorer rangeScorer = getRangeWeight().scorer(context);
		if (rangeScorer == null) {
			rangeScorer = new ConstantScorer(getRangeWeight());
		}

		float maxAttributeScore = getMaxAttributeScore();
		// maxAttributeScore is passed through unchanged for the exact-match bonus.
		return new LeverageScorer(this, exactScorer, attributeScorer, fuzzyScorer, rangeScorer, maxAttributeScore);
	}

	private Weight getAttrbiuteWeight() {
		return _attrbiuteWeight;
	}

	private Weight getExactWeight() {
		return _exactWeight;
	}

	private Weight getFuzzyWeight() {
		return _fuzzyWeight;
	}

	private float getMaxAttributeScore() {
		return _maxAttributeScore;
	}

	private Weight getRangeWeight() {
		return _rangeWeight;
	}

	private List<Weight> getWeights() {
		return _weights;
	}

	private void setWeights() {

		_weights = new ArrayList<>();

		if (getExactWeight() != null) {
			_weights.add(getExactWeight());
		}
		if (getFuzzyWeight() != null) {
			_weights.add(getFuzzyWeight());
		}
		if (getAttrbiuteWeight() != null) {
			_weights.add(getAttrbiuteWeight());
		}
		if (getRangeWeight() != null) {
			_weights.add(getRangeWeight());
		}
	}

}
