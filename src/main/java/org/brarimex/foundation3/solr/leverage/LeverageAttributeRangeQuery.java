/*
 * A Lucene Query that rewards documents whose long field falls in any of several ranges, each
 * boosted by its attribute's priority. The constructor builds one NumericRangeQuery per attribute,
 * keyed by that attribute. rewrite replaces this query with a BooleanQuery of SHOULD clauses. Each
 * clause is a rewritten range wrapped in a BoostQuery with the attribute's priority. getMaxScore
 * uses the same bound as the priority query.
 */
package org.brarimex.foundation3.solr.leverage;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;

public class LeverageAttributeRangeQuery extends Query {
	private List<LeverageRangeAtribute> _attributes;

	/**
	 * A HashMap, so rewrite visits ranges in hash order, not list order. This does not change
	 * which documents match.
	 */
	private Map<LeverageRangeAtribute, NumericRangeQuery<Long>> _rangeQueries;

	public static LeverageAttributeRangeQuery getInstance(List<LeverageRangeAtribute> rangeAttributes) {
		return new LeverageAttributeRangeQuery(rangeAttributes);
	}

	LeverageAttributeRangeQuery(List<LeverageRangeAtribute> rangeAttributes) {
		_attributes = rangeAttributes;
		_rangeQueries = new HashMap<>();

		createQuery();
	}

	public float getMaxScore() {
		float maxScore = 1.0f;

		List<LeverageRangeAtribute> rangeAttributes = getAttributes();

		for (LeverageRangeAtribute rangeAtribute : rangeAttributes) {
			if (rangeAtribute.getPriority() > 1) {
				maxScore = maxScore * rangeAtribute.getPriority();
			}
		}

		if (maxScore > 1) {
			maxScore = (float) (maxScore * 1.1);
		}

		return maxScore;
	}

	@Override
	public Query rewrite(IndexReader reader) throws IOException {
		// Coord stays on, unlike the other leverage queries. A document matching more ranges keeps
		// a larger share of its summed boosts.
		BooleanQuery.Builder builder = new BooleanQuery.Builder().setDisableCoord(false);

		for (LeverageRangeAtribute rangeAttribute : _rangeQueries.keySet()) {
			// Each range is rewritten against the reader before boosting, so the result holds
			// already-rewritten clauses.
			Query rewritten = _rangeQueries.get(rangeAttribute).rewrite(reader);

			BoostQuery boolQuery = new BoostQuery(rewritten, rangeAttribute.getPriority());
			builder.add(boolQuery, BooleanClause.Occur.SHOULD);
		}

		return builder.build();
	}

	@Override
	public String toString(String field) {
		// Produces text such as "tuqp(" + attribute list + ")". The field argument is ignored.
		StringBuilder builder = new StringBuilder(32);

		builder.append(LeverageConstants.NAME).append(LeverageConstants.OPEN_CURL);
		builder.append(getAttributes());
		builder.append(LeverageConstants.CLOSE_CURL);

		return builder.toString();
	}

	private void createQuery() {
		List<LeverageRangeAtribute> rangeAttributes = getAttributes();

		for (LeverageRangeAtribute rangeAtribute : rangeAttributes) {
			NumericRangeQuery<Long> rangeQuery = NumericRangeQuery.newLongRange(rangeAtribute.getFieldName(),
					rangeAtribute.getFrom(), rangeAtribute.getTo(), rangeAtribute.isIncludeStart(),
					rangeAtribute.isIncludeEnd());
			_rangeQueries.put(rangeAtribute, rangeQuery);
		}
	}

	private List<LeverageRangeAtribute> getAttributes() {
		return _attributes;
	}
}
