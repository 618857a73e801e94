/*
 * A multi-term query over one field whose matching terms come from a FuzzyExpandingTermsEnum that
 * starts at the given term. A span wrapper lets the same expansion be used inside span queries.
 */
package org.brarimex.foundation3.solr.subdocument;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.spans.SpanMultiTermQueryWrapper;
import org.apache.lucene.util.AttributeSource;

/**
 * Matches the term and the indexed terms FuzzyExpandingTermsEnum expands it to.
 */
public class FuzzyExpandingTermQuery extends MultiTermQuery {

	/**
	 * The span form, for span queries over the expanded terms.
	 */
	public static class FuzzyExpandingTermSpanWrappedQuery extends SpanMultiTermQueryWrapper<FuzzyExpandingTermQuery> {

		public FuzzyExpandingTermSpanWrappedQuery(Term term) {
			super(new FuzzyExpandingTermQuery(term));
		}
	}

	private final Term _term;

	public FuzzyExpandingTermQuery(Term term) {
		super(term.field());
		_term = term;
	}

	/**
	 * Two queries are equal only when the base query state and the term both match; hashCode mixes
	 * the same two parts, so equal queries hash alike.
	 */
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && _term.equals(((FuzzyExpandingTermQuery) obj)._term);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + _term.hashCode();
	}

	@Override
	public String toString(String field) {
		// For example, the term car in the field body prints as car* when field is body, and as
		// body:car* otherwise.
		return (_term.field().equals(field) ? "" : _term.field() + ":") + _term.text() + '*';
	}

	@Override
	protected TermsEnum getTermsEnum(Terms terms, AttributeSource atts) throws IOException {
		// A new enum is created for each terms dictionary asked for, positioned at the term
		// itself.
		return new FuzzyExpandingTermsEnum(terms.iterator(), _term);
	}
}
