/*
 * Turns analyzed text into a query whose scoring is spread over per-term weights. getInstance runs
 * the text through the field's analyzer and records, for each distinct non-empty term, the
 * positions it took in the token stream. It wraps that map in a WeightExtractor. At search time
 * createWeight asks the extractor for a list of SubWeights, and the anonymous Weight fans
 * explanation, term extraction, normalization and per-leaf scoring out over that list, joining the
 * leaf scorers in a SubdocumentScorer. Equality and hashing rest on the extractor, so queries with
 * the same field, tokens and expand flag compare equal.
 */
package org.brarimex.foundation3.solr.subdocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.brarimex.foundation3.solr.analyzer.LuceneAnalyzerBuilder;
import org.brarimex.foundation3.solr.analyzer.TokenExtractor;
import org.brarimex.foundation3.solr.concordance.Messages;

public class SubdocumentQuery extends Query {

	private final WeightExtractor _extractor;

	public static SubdocumentQuery getInstance(String fieldName,
			String text, Analyzer analyzer, final boolean shouldExpand) {
		// Null or empty text is rejected before any analysis happens.
		if (StringUtils.isEmpty(text)) {
			throw new IllegalStateException(Messages.getString("SubdocumentQuery.0")); //$NON-NLS-1$
		}

		TokenExtractor extractor = LuceneAnalyzerBuilder.newTokenExtractor(
				analyzer, fieldName);
		List<Term> tokens = extractor.termsFromAnalysis(text);
		Map<Term, List<Integer>> result = new HashMap<Term, List<Integer>>(
				tokens.size());
		int i = 0;
		for (Term term : tokens) {
			// Empty terms are skipped without advancing the position counter, so they leave no gap
			// in the numbering.
			if (term.bytes().length == 0) {
				continue;
			}
			List<Integer> set = result.get(term);
			if (set == null) {
				set = new LinkedList<Integer>();
				result.put(term, set);
			}
			// Positions count only kept tokens: for the stream "a", "", "b", "a" the map becomes
			// a=[0, 2] and b=[1].
			set.add(i++);

		}
		return new SubdocumentQuery(new WeightExtractor(fieldName, result, shouldExpand));
	}

	public SubdocumentQuery(WeightExtractor extractor) {
		_extractor = extractor;
	}
	

	@Override
	public SubdocumentQuery clone() {
		// The clone shares this query's extractor and its token map rather than copying them.
		return new SubdocumentQuery(_extractor);
	}

	@Override
	public Weight createWeight(IndexSearcher searcher, boolean needScores)
			throws IOException {
		final List<SubWeight> weights = _extractor.extractWeights(this, searcher, needScores);
		return new Weight(this) {
			@Override
			public Explanation explain(LeafReaderContext context, int doc) throws IOException {
				// With exactly one weight its own explanation is returned unchanged, without
				// building a combined scorer.
				if (weights.size() == 1) {
					return weights.get(0).explain(context, doc);
				}
				// Otherwise the document matches only if the combined scorer lands exactly on it.
				// The explanation then keeps just the sub-explanations that themselves match,
				// under the combined score.
				Scorer scorer = scorer(context);
				if (scorer != null) {
					int newDoc = scorer.iterator().advance(doc);
					if (newDoc == doc) {
						float score = scorer.score();
						List<Explanation> list = new ArrayList<Explanation>();
						for (Weight w : weights) {
							Explanation e = w.explain(context, doc);
							if (e.isMatch()) {
								list.add(e);
							}
						}
						return Explanation.match(score, "SubDocumentQuery, sum of:", list); //$NON-NLS-1$
					}
				}
				return Explanation.noMatch(Messages.getString("ConcordanceNgramQuery.3")); //$NON-NLS-1$
			}

			@Override
			public void extractTerms(Set<Term> terms) {
				for (SubWeight subWeight : weights) {
					subWeight.extractTerms(terms);
				}
			}

			@Override
			public float getValueForNormalization() throws IOException {
				float sum = 0.0f;
				// Each sub-weight's normalization value is summed, so every term contributes to
				// the single norm passed back through normalize.
				for (int i =0; i < weights.size(); i++) {
					sum+= weights.get(i).getValueForNormalization();
				}
				return sum;
			}

			@Override
			public void normalize(float norm, float topLevelBoost) {
				for (Weight w : weights) {
					w.normalize(norm, topLevelBoost);
				}
			}

			@Override
			public Scorer scorer(LeafReaderContext context) throws IOException {
				// With no weights the array stays null, and SubdocumentScorer is built with null
				// scorers. Each non-null result is cast, so every SubWeight scorer must be a
				// SubScorer.
				SubScorer[] scorers = null;
				if (weights.size() > 0) {
					scorers = new SubScorer[weights.size()];
					int i = 0;
					for (SubWeight weight : weights) {
						scorers[i] = (SubScorer)weight.scorer(context);
						i++;
					}
				}
				return new SubdocumentScorer(this, scorers, context.reader().getNormValues(_extractor.getFieldName()));
			}
		};
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Query.equals is checked first; after that only the extractor decides equality.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SubdocumentQuery other = (SubdocumentQuery) obj;
		if (_extractor == null) {
			if (other._extractor != null) {
				return false;
			}
		} else if (!_extractor.equals(other._extractor)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result
				+ ((_extractor == null) ? 0 : _extractor.hashCode());
		return result;
	}

	@Override
	public String toString(String field) {
		// The field argument is ignored. For example, field body with a=[0, 2] and b=[1] in expand
		// mode gives "SDQ(body: a[0, 2] b[1]:E)", with terms in the map's iteration order.
		StringBuilder builder = new StringBuilder("SDQ("); //$NON-NLS-1$
		builder.append(_extractor.getFieldName());
		builder.append(":"); //$NON-NLS-1$
		Map<Term, List<Integer>> tokens = _extractor.getTokens();
		for (Term term : tokens.keySet()) {
			builder.append(" "); //$NON-NLS-1$
			builder.append(term.text());
			builder.append(tokens.get(term).toString());
		}
		builder.append(":");
		builder.append(_extractor.isShouldExpand() ? "E" : "S");
		builder.append(")"); //$NON-NLS-1$
		return builder.toString();
	}

}
