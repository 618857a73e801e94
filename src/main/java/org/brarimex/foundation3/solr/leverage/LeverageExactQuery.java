/*
 * Builds a constant score Lucene query. A document must contain the first analyzed token of an
 * exact field value and every token of each context attribute. The constructor analyzes the exact
 * value with LuceneAnalyzerBuilder's token extractor. It then builds MUST clauses into a
 * BooleanQuery wrapped in ConstantScoreQuery, returned by getQuery.
 */
package org.brarimex.foundation3.solr.leverage;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.TermQuery;
import org.brarimex.foundation3.solr.analyzer.LuceneAnalyzerBuilder;

public class LeverageExactQuery extends AbstractLeverageQuery {
	private String _exactFieldName;
	private String _exactFieldValue;
	private List<Term> _queryTokens;
	private ConstantScoreQuery _scoreQuery;

	public static LeverageExactQuery getInstance(Analyzer analyzer, String exactFieldName, String exactFieldValue,
			List<LeverageAttribute> contextAttributes) {
		return new LeverageExactQuery(analyzer, exactFieldName, exactFieldValue, contextAttributes);
	}

	LeverageExactQuery(Analyzer analyzer, String exactFieldName, String exactFieldValue,
			List<LeverageAttribute> contextAttributes) {
		super(analyzer, contextAttributes);

		_exactFieldName = exactFieldName;
		_exactFieldValue = exactFieldValue;
		// This must run before createQuery, which reads the tokens. Otherwise terms.size() would
		// hit a null list.
		extractQueryTokens();
		createQuery();
	}

	public ConstantScoreQuery getQuery() {
		return _scoreQuery;

	}

	private void createAttributeQuery(BooleanQuery.Builder builder) {

		List<LeverageAttribute> attributes = getAttributes();
		Analyzer analyzer = getAnalyzer();

		for (LeverageAttribute attribute : attributes) {
			List<Term> tokens = getTokensFromAttribute(analyzer, attribute);

			for (Term token : tokens) {
				// Every token of every attribute is MUST here, unlike the SHOULD clauses in
				// LeverageAttributePriorityQuery.
				builder.add(new TermQuery(token), BooleanClause.Occur.MUST);
			}
		}

	}

	private void createQuery() {
		List<Term> terms = getQueryTokens();

		BooleanQuery.Builder mainBuilder = new BooleanQuery.Builder().setDisableCoord(true);

		// Only the first analyzed token is used. If the value analyzes to "red wine" → [red,
		// wine], only "red" is required. With no tokens, no exact clause is added.
		if (terms.size() > 0) {
			TermQuery query = new TermQuery(terms.get(0));
			mainBuilder.add(query, BooleanClause.Occur.MUST);
		}

		// With no tokens and no attributes, the BooleanQuery has no clauses and matches no
		// documents.
		if (getAttributes() != null && getAttributes().size() > 0) {
			createAttributeQuery(mainBuilder);
		}

		// The wrap gives every matching document the same score, whatever its term frequencies.
		_scoreQuery = new ConstantScoreQuery(mainBuilder.build());
	}

	private void extractQueryTokens() {

		// A null name or value gives an empty token list, so no exact clause is added.
		if (getExactFieldName() == null || getExactFieldValue() == null) {
			setQueryTokens(new ArrayList<Term>());
		} else {
			setQueryTokens(LuceneAnalyzerBuilder.newTokenExtractor(getAnalyzer(), getExactFieldName())
					.termsFromAnalysis(getExactFieldValue()));
		}
	}

	private String getExactFieldName() {
		return _exactFieldName;
	}

	private String getExactFieldValue() {
		return _exactFieldValue;
	}

	private List<Term> getQueryTokens() {
		return _queryTokens;
	}

	private void setQueryTokens(List<Term> tokens) {
		_queryTokens = tokens;
	}

}
