/*
 * Builds a Lucene query that rewards documents matching any of a list of attributes, each weighted
 * by its priority. Construction analyzes each attribute into terms and ORs them into a sub-query.
 * Each sub-query is wrapped in a constant score query boosted by the priority. All of these are
 * ORed into one BooleanQuery, built once in the constructor and returned by getQuery.
 */
package org.brarimex.foundation3.solr.leverage;

import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class LeverageAttributePriorityQuery extends AbstractLeverageQuery {
	private BooleanQuery _constantQuery;

	public static LeverageAttributePriorityQuery getInstance(Analyzer analyzer, List<LeverageAttribute> attributes) {
		return new LeverageAttributePriorityQuery(analyzer, attributes);
	}

	LeverageAttributePriorityQuery(Analyzer analyzer, List<LeverageAttribute> attributes) {
		super(analyzer, attributes);
		createQuery();
	}

	private void addQueries(BooleanQuery.Builder builder) {
		List<LeverageAttribute> attributes = getAttributes();
		Analyzer analyzer = getAnalyzer();
		for (LeverageAttribute attribute : attributes) {
			// create a Boolean query for incoming attribute
			BooleanQuery.Builder subBuilder = new BooleanQuery.Builder().setDisableCoord(true);
			// extract all tokens
			List<Term> tokens = getTokensFromAttribute(analyzer, attribute);

			for (Term term : tokens) {
				Query query = new TermQuery(term);
				subBuilder.add(query, BooleanClause.Occur.SHOULD);
			}
			// The constant score wrap makes a matching attribute add exactly its priority, however
			// many of its tokens match or how often.
			float priority = attribute.getPriority();
			// create a constant score query wrapping the Boolean query
			builder.add(new BoostQuery(new ConstantScoreQuery(subBuilder.build()), priority),
					BooleanClause.Occur.SHOULD);
		}
	}

	private void createQuery() {
		// Main Boolean Query
		BooleanQuery.Builder builder = new BooleanQuery.Builder().setDisableCoord(true);
		addQueries(builder);

		_constantQuery = builder.build();
	}

	/**
	 * Multiplies only priorities above 1, then adds 10%. Example: priorities 2, 0.5 and 3 give 2 ×
	 * 3 = 6, then 6.6. If every priority is at most 1, the result is 1.0.
	 */
	public float getMaxAttributeScore() {
		List<LeverageAttribute> attributes = getAttributes();
		float maxScore = 1.0f;

		for (LeverageAttribute attribute : attributes) {
			if (attribute.getPriority() > 1) {
				maxScore = maxScore * attribute.getPriority();
			}
		}

		if (maxScore > 1) {
			maxScore = (float) (maxScore * 1.1);
		}

		return maxScore;
	}

	BooleanQuery getQuery() {
		return _constantQuery;
	}
}
