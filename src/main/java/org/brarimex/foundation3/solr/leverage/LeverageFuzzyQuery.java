/*
 * Builds a Lucene query from free text that matches terms analyzed for two fields and limits
 * results to documents of similar length. The constructor analyzes the text right away into a
 * "single" and a "full" term list, and builds a required doc-values range on the length field.
 * rewrite turns these into a BooleanQuery: the full terms become one boosted optional clause, and
 * the single terms are sorted by document frequency and split into a required low-frequency group
 * and an optional high-frequency group. The result is wrapped in a BoostedQuery driven by
 * LengthBoostFunction.
 */
package org.brarimex.foundation3.solr.leverage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queries.function.BoostedQuery;
import org.apache.lucene.queries.function.ValueSource;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BooleanQuery.Builder;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.DocValuesRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.brarimex.foundation3.solr.analyzer.LuceneAnalyzerBuilder;

public class LeverageFuzzyQuery extends Query {

	/**
	 * Links a query term to its index statistics so terms can be ranked by document frequency; the
	 * context is null when no segment holds the term.
	 */
	private class Pair {

		private TermContext _context;
		private Term _term;

		Pair(TermContext context, Term term) {
			_context = context;
			_term = term;
		}

		TermContext getContext() {
			return _context;
		}

		Term getTerm() {
			return _term;
		}
	}

	public static LeverageFuzzyQuery getInstance(Analyzer analyzer, String text, String singleFieldName,
			String fullFieldName, String lengthFieldName, ValueSource valueSource) {
		return new LeverageFuzzyQuery(analyzer, text, singleFieldName, fullFieldName, lengthFieldName, valueSource);
	}

	private Analyzer _analyzer;

	private List<Term> _full;

	private String _fullFieldName;

	private String _lengthFieldName;

	private Query _lengthQuery;

	private List<Term> _single;

	private String _singleFieldName;

	private String _text;

	private ValueSource _valueSource;

	/**
	 * extractTokens reads the analyzer, text and field names, so they must be assigned before it
	 * runs; the term lists and length query then exist before rewrite or toString is called.
	 */
	LeverageFuzzyQuery(final Analyzer analyzer, final String text, final String singleFieldName,
			final String fullFieldName, final String lengthFieldName, final ValueSource valueSource) {

		_analyzer = analyzer;
		_singleFieldName = singleFieldName;
		_fullFieldName = fullFieldName;
		_lengthFieldName = lengthFieldName;
		_text = text;
		_valueSource = valueSource;
		extractTokens();
	}

	@Override
	public Query rewrite(IndexReader reader) throws IOException {

		List<Term> single = getSingle();
		List<Term> full = getFull();

		int size = single.size();

		final BooleanQuery.Builder builder = new BooleanQuery.Builder().setDisableCoord(false);
		// With one single term, that term becomes a plain required clause. With none, only the
		// optional full clause and the required length clause remain, so the full terms then
		// affect only the score.
		if (size == 1) {
			addQuery(builder, full, Occur.SHOULD, true, 5.0f);
			addQuery(builder, single, Occur.MUST, false, 5.0f);
		}
		if (size > 1) {
			addQuery(builder, full, Occur.SHOULD, true, 5.0f);
			// Statistics are collected once per term so the TermQuery clauses can reuse them and
			// the terms can be sorted by docFreq.
			TermContext[] contextArray = new TermContext[size];
			Term[] terms = single.toArray(new Term[size]);
			collectTermContext(reader, contextArray, terms);

			List<Pair> set = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				set.add(new Pair(contextArray[i], terms[i]));
			}

			// Sorts by ascending docFreq; a term with no context counts as 0, so terms absent from
			// the index come first.
			Collections.sort(set, makeComparator());
			Iterator<Pair> ite = set.iterator();

			int i = 0;
			int j = 0;

			BooleanQuery.Builder low = new BooleanQuery.Builder().setDisableCoord(false);
			BooleanQuery.Builder high = new BooleanQuery.Builder().setDisableCoord(false);

			int half = size / 2;

			// Example: with four terms whose docFreqs are 0, 3, 300 and 500, half is 2. The loop
			// adds the first (i=1) and the second (i=2). It adds the third (i=3), which has
			// docFreq at least 256 and i above half, so the loop stops. The low group holds three
			// terms and the high group holds the last one. Every term in the low group is added
			// before the check, so the term that triggers the stop is required.
			while (ite.hasNext()) {
				Pair pair = addNext(ite, low);
				i++;
				if (pair.getContext() != null && pair.getContext().docFreq() >= 256 && i > half) {
					break;
				}
				// Caps the required group at 256 clauses even if no frequent term has appeared.
				if (i >= 256) {
					break;
				}
			}

			// The remaining terms, up to 256 more, go into the optional group; any terms beyond
			// that are not added.
			while (ite.hasNext()) {
				addNext(ite, high);
				j++;
				if (j >= 256) {
					break;
				}
			}

			// An empty builder is skipped, so no empty BooleanQuery is added as a required clause.
			if (i > 0) {
				builder.add(low.build(), Occur.MUST);
			}
			if (j > 0) {
				builder.add(high.build(), Occur.SHOULD);
			}
		}

		// Added in every case, so a document whose length is outside the range never matches.
		builder.add(getLengthQuery(), Occur.MUST);

		// BoostedQuery multiplies each document's score by the value LengthBoostFunction computes
		// from the value source and the query text's length.
		return new BoostedQuery(builder.build(), new LengthBoostFunction(getValueSource(), getText().length()));
	}

	@Override
	public String toString(String field) {
		StringBuilder builder = new StringBuilder(32);
		builder.append("tuqp").append("(");
		builder.append(getFull()).append(",").append(getSingle());
		builder.append(",").append(getLengthQuery().toString());
		builder.append(")");
		return builder.toString();
	}

	/**
	 * When statistics were found, they are passed to the TermQuery so the term is not looked up
	 * again. The pair is returned so the caller can check its docFreq.
	 */
	private Pair addNext(Iterator<Pair> ite, Builder low) {
		Pair pair = ite.next();
		low.add(
				(pair.getContext() == null) ? new TermQuery(pair.getTerm())
						: new TermQuery(pair.getTerm(), pair.getContext()),
				Occur.SHOULD);
		return pair;
	}

	/**
	 * Adds nothing for an empty list. One term becomes a TermQuery, and several terms become a
	 * nested disjunction; either form is wrapped in a BoostQuery of valueBoost when shoudBoost is
	 * set.
	 */
	private void addQuery(BooleanQuery.Builder builder, List<Term> terms, BooleanClause.Occur occur,
			boolean shoudBoost, float valueBoost) {
		int size = terms.size();
		if (size > 0) {
			if (size == 1) {
				if (shoudBoost) {
					builder.add(new BoostQuery(new TermQuery(terms.get(0)), valueBoost), occur);
				} else {
					builder.add(new TermQuery(terms.get(0)), occur);
				}
			} else {
				Builder temp = new Builder().setDisableCoord(false);
				for (Term t : terms) {
					temp.add(new TermQuery(t), Occur.SHOULD);
				}
				if (shoudBoost) {
					builder.add(new BoostQuery(temp.build(), valueBoost), occur);
				} else {
					builder.add(temp.build(), occur);
				}
			}
		}
	}

	/**
	 * Fills contextArray in place, at the same index as queryTerms. A TermContext is created in
	 * the first segment that holds the term, and later segments are registered on it so its
	 * docFreq sums across leaves. Entries stay null for a null reader or for terms found in no
	 * segment.
	 */
	private void collectTermContext(IndexReader reader, TermContext[] contextArray, Term[] queryTerms)
			throws IOException {

		if (reader == null)
			return;

		List<LeafReaderContext> leaves = reader.leaves();
		for (LeafReaderContext context : leaves) {
			Fields fields = context.reader().fields();
			if (fields == null) {
				continue;
			}
			for (int i = 0; i < queryTerms.length; i++) {
				Term term = queryTerms[i];
				TermContext termContext = contextArray[i];
				final Terms terms = fields.terms(term.field());
				if (terms == null) {
					// field does not exist
					continue;
				}

				final TermsEnum termsEnum;
				if (terms != null) {
					termsEnum = terms.iterator();
					if (termsEnum == null)
						continue;

					if (termsEnum == TermsEnum.EMPTY)
						continue;
					if (!termsEnum.seekExact(term.bytes()))
						continue;

					if (termContext == null) {
						contextArray[i] = new TermContext(reader.getContext(), termsEnum.termState(), context.ord,
								termsEnum.docFreq(), termsEnum.totalTermFreq());
					} else {
						termContext.register(termsEnum.termState(), context.ord, termsEnum.docFreq(),
								termsEnum.totalTermFreq());
					}
				}
			}
		}
	}

	/**
	 * The same text is analyzed for two different fields. The length bounds use integer division,
	 * so a text of 7 characters gives the inclusive range 3 to 14.
	 */
	private void extractTokens() {

		Analyzer analyzer = getAnalyzer();

		String queryText = getText();
		setSingle(LuceneAnalyzerBuilder.newTokenExtractor(analyzer, getSingleFieldName()).termsFromAnalysis(queryText));

		setFull(LuceneAnalyzerBuilder.newTokenExtractor(analyzer, getFullFieldName()).termsFromAnalysis(queryText));

		String lengthField = getLengthFieldName();
		long min = (queryText.length() / 2);
		long max = (queryText.length() * 2);

		setLengthQuery(DocValuesRangeQuery.newLongRange(lengthField, min, max, true, true));

	}

	private Analyzer getAnalyzer() {
		return _analyzer;
	}

	private List<Term> getFull() {
		return _full;
	}

	private String getFullFieldName() {
		return _fullFieldName;
	}

	private String getLengthFieldName() {
		return _lengthFieldName;
	}

	private Query getLengthQuery() {
		return _lengthQuery;
	}

	private List<Term> getSingle() {
		return _single;
	}

	private String getSingleFieldName() {
		return _singleFieldName;
	}

	private String getText() {
		return _text;
	}

	private ValueSource getValueSource() {
		return _valueSource;
	}

	/**
	 * Orders pairs by the difference of their document frequencies, treating a missing context as
	 * 0.
	 */
	private Comparator<Pair> makeComparator() {
		return new Comparator<Pair>() {
			@Override
			public int compare(Pair o1, Pair o2) {
				int f1 = getDocFreq(o1);
				int f2 = getDocFreq(o2);
				return f1 - f2;
			}

			private int getDocFreq(Pair o1) {
				int f1 = 0;
				if (o1.getContext() != null)
					f1 = o1.getContext().docFreq();
				return f1;

			}

		};
	}

	private void setFull(List<Term> full) {
		_full = full;
	}

	private void setLengthQuery(Query lengthQuery) {
		_lengthQuery = lengthQuery;
	}

	private void setSingle(List<Term> single) {
		_single = single;
	}

}
