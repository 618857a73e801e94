/*
 * Combines exact, fuzzy, attribute and attribute-range sub-queries into one query that
 * LeverageWeight and LeverageScorer evaluate together. rewrite must run before createWeight: it
 * stores the rewritten fuzzy and range queries, and createWeight builds weights from those stored
 * fields. rewrite returns this, so a searcher that rewrites until the query stops changing
 * finishes after one pass. The exact and attribute queries are taken from their wrappers at
 * construction.
 */
package org.brarimex.foundation3.solr.leverage;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Weight;

public class LeverageQuery extends Query {

	public static LeverageQuery getInstance(LeverageExactQuery exactQuery, LeverageFuzzyQuery fuzzyQuery,
			LeverageAttributePriorityQuery attributeQuery, LeverageAttributeRangeQuery rangeQuery,
			float maxAttributeScor) {
		return new LeverageQuery(exactQuery, fuzzyQuery, attributeQuery, rangeQuery, maxAttributeScor);
	}

	private Query _attributeConstantQuery;

	private Query _attributeRangeQuery;

	private ConstantScoreQuery _exactConstantQuery;

	private Query _fuzzyBoostedQuery;

	private LeverageFuzzyQuery _fuzzyQuery;

	private LeverageAttributeRangeQuery _leverageRangeQuery;

	private float _maxAttributeScore;

	private float _maxRangeAttributeScore;

	/**
	 * The range query's maximum score is read once here, and getMaxAttributeScore later multiplies
	 * it by attributeMaxScore.
	 */
	LeverageQuery(LeverageExactQuery exactQuery, LeverageFuzzyQuery fuzzyQuery,
			LeverageAttributePriorityQuery attributeQuery, LeverageAttributeRangeQuery leverageRangeQuery,
			float attributeMaxScore) {
		_exactConstantQuery = exactQuery.getQuery();
		_fuzzyQuery = fuzzyQuery;
		_attributeConstantQuery = attributeQuery.getQuery();
		_maxAttributeScore = attributeMaxScore;
		_leverageRangeQuery = leverageRangeQuery;
		_maxRangeAttributeScore = _leverageRangeQuery.getMaxScore();
	}

	/**
	 * Builds one weight per sub-query; the fuzzy and range weights come from queries stored by
	 * rewrite, so rewrite must have run first.
	 */
	@Override
	public Weight createWeight(IndexSearcher searcher, boolean needsScores) throws IOException {

		Weight attributeWeight = getAttributeWeight(searcher, needsScores);
		Weight fuzzyWeight = getFuzzyWeight(searcher, needsScores);
		Weight exactWeight = getExactWeight(searcher, needsScores);
		Weight rangeWeight = getAttributeRangeWeight(searcher, needsScores);

		float maxAttributeScore = getMaxAttributeScore();

		return new LeverageWeight(this, exactWeight, attributeWeight, fuzzyWeight, rangeWeight, maxAttributeScore);
	}

	public Query getBoostedFuzzyQuery() {
		return _fuzzyBoostedQuery;
	}

	@Override
	public Query rewrite(IndexReader reader) throws IOException {
		// Stores the sub-query results for createWeight and returns this query itself unchanged.
		_fuzzyBoostedQuery = _fuzzyQuery.rewrite(reader);

		_attributeRangeQuery = _leverageRangeQuery.rewrite(reader);

		return this;
	}

	@Override
	public String toString(String field) {
		StringBuilder builder = new StringBuilder(32);

		// Returns the same fixed tag whatever the field or contents.
		builder.append("tuqp");
		return builder.toString();
	}

	private Query getAttributeConstantQuery() {
		return _attributeConstantQuery;
	}

	private Query getAttributeRangeBoostQuery() {
		return _attributeRangeQuery;
	}

	private Weight getAttributeRangeWeight(IndexSearcher searcher, boolean needsScores) throws IOException {
		return getAttributeRangeBoostQuery().createWeight(searcher, needsScores);
	}

	private Weight getAttributeWeight(IndexSearcher searcher, boolean needsScores) throws IOException {
		return getAttributeConstantQuery().createWeight(searcher, needsScores);
	}

	private ConstantScoreQuery getExactConstantQuery() {
		return _exactConstantQuery;
	}

	private Weight getExactWeight(IndexSearcher searcher, boolean needsScores) throws IOException {
		return getExactConstantQuery().createWeight(searcher, needsScores);
	}

	private Weight getFuzzyWeight(IndexSearcher searcher, boolean needsScores) throws IOException {
		return getBoostedFuzzyQuery().createWeight(searcher, needsScores);
	}

	/**
	 * Example: an attribute maximum of 2.0 and a range maximum of 1.5 give 3.0, which
	 * LeverageScorer adds to every exact match.
	 */
	private float getMaxAttributeScore() {
		return _maxAttributeScore * getMaxAttributeRangeScore();
	}

	private float getMaxAttributeRangeScore() {
		return _maxRangeAttributeScore;
	}

}
