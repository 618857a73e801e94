/*
 * Turns a field, a term-to-positions map and an expand flag into the SubWeights of one search.
 * Without expansion, each query term gets one weight whose TermContext is built from the top
 * reader. With expansion, each query term is run through FuzzyExpandingTermsEnum against every
 * leaf. Every index term it reaches collects the positions of all query terms that matched it,
 * plus per-leaf term statistics. optimize then strips a query term's positions from all but
 * OPTIMIZATION_QUEUE_SIZE of its matches. equals and hashCode cover all three fields, which
 * SubdocumentQuery equality relies on.
 */
package org.brarimex.foundation3.solr.subdocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReaderContext;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.index.TermState;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;

public class WeightExtractor {

	private static final int OPTIMIZATION_QUEUE_SIZE = 8;
	
	/**
	 * Per index term reached during expansion. lastTerm and lastDiff describe the latest query
	 * term that reached it, and lastDiff is the absolute byte-length difference between the two.
	 * ids gathers the positions of every query term that reached it.
	 */
	private static class TermContextHolder {
		TermContext termContext = null;
		int lastDiff;
		Term lastTerm;
		Set<Integer> ids;
	}

	private final Map<Term, List<Integer>> _tokens;
	private final String _fieldName;
	private final boolean _shouldExpand;

	public WeightExtractor(String fieldName, Map<Term, List<Integer>> tokens, boolean shouldExpand) {
		_tokens = tokens;
		_fieldName = fieldName;
		_shouldExpand = shouldExpand;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		WeightExtractor other = (WeightExtractor) obj;
		if (_fieldName == null) {
			if (other._fieldName != null) {
				return false;
			}
		} else if (!_fieldName.equals(other._fieldName)) {
			return false;
		}
		if (_shouldExpand != other._shouldExpand) {
			return false;
		}
		if (_tokens == null) {
			if (other._tokens != null) {
				return false;
			}
		} else if (!_tokens.equals(other._tokens)) {
			return false;
		}
		return true;
	}

	public List<SubWeight> extractWeights(Query query, IndexSearcher searcher, boolean needScores) throws IOException {
		List<SubWeight> weights = new ArrayList<SubWeight>(_tokens.size());
		if (_shouldExpand) {
			expand(query, weights, searcher, needScores);
		} else {
			IndexReaderContext topContext = searcher.getTopReaderContext();
			for (Term term : _tokens.keySet()) {
				// Each weight receives the term's position list itself, not a copy.
				SubWeight weight = new SubWeight(query, term, searcher, TermContext.build(topContext, term), _tokens.get(term), needScores);
				weights.add(weight);
			}
		}

		return weights;
	}

	public String getFieldName() {
		return _fieldName;
	}

	public Map<Term, List<Integer>> getTokens() {
		return _tokens;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_fieldName == null) ? 0 : _fieldName.hashCode());
		result = prime * result + (_shouldExpand ? 1231 : 1237);
		result = prime * result + ((_tokens == null) ? 0 : _tokens.hashCode());
		return result;
	}

	public boolean isShouldExpand() {
		return _shouldExpand;
	}

	@Override
	public String toString() {
		return "WeightExtractor [_tokens=" + _tokens + ", _fieldName=" + _fieldName + ", _shouldExpand="
				+ _shouldExpand + "]";
	}

	private void expand(Query query, List<SubWeight> weights, IndexSearcher searcher, boolean needScores) throws IOException {
		// Keys are deep copies because the enum may reuse its BytesRef between next() calls.
		// Lookups with the live bytes still work because BytesRef compares by content.
		Map<BytesRef, TermContextHolder> map = new HashMap<BytesRef, TermContextHolder>(_tokens.size() * 2);
		for (Term term : _tokens.keySet()) {
			IndexReaderContext contexts = searcher.getIndexReader().getContext();
			// count grows once per match per leaf, so an index term found in three leaves adds 3.
			int count = 0;
			for (final LeafReaderContext ctx : contexts.leaves()) {
				final Fields fields = ctx.reader().fields();
				if (fields == null) {
					continue;
				}
				final Terms terms = fields.terms(_fieldName);
				if (terms == null) {
					continue;
				}
				TermsEnum termsEnum = getTermsEnum(terms, term);
				BytesRef bytes = null;
				while ((bytes = termsEnum.next()) != null) {
					TermContextHolder holder = map.get(bytes);
					if (holder == null) {
						BytesRef deep = BytesRef.deepCopyOf(bytes);
						holder = new TermContextHolder();
						holder.ids = new HashSet<>(2);
						holder.termContext = new TermContext(contexts);
						map.put(deep, holder);
					}
					holder.ids.addAll(_tokens.get(term));
					holder.lastDiff = Math.abs(term.bytes().length - bytes.length);
					holder.lastTerm = term;
					count++;
					// Statistics are registered only the first time a leaf is seen for this
					// holder. A later query term reaching the same index term in the same leaf
					// leaves them unchanged.
					if (holder.termContext.get(ctx.ord) == null) {
						final TermState state = termsEnum.termState();
						long totalTermFreq = termsEnum.totalTermFreq();
						int docFreq = termsEnum.docFreq();
						holder.termContext.register(state, ctx.ord, docFreq, totalTermFreq);
					}
				}
			}
			// Runs right after each query term so that lastTerm still identifies the holders this
			// term touched.
			optimize(map, term, count);
		}
		for (Map.Entry<BytesRef, TermContextHolder> entry : map.entrySet()) {
			TermContextHolder holder = entry.getValue();
			// Holders stripped of every position by optimize produce no weight.
			if (!holder.ids.isEmpty()) {
				SubWeight weight = new SubWeight(query, new Term(_fieldName, entry.getKey()), searcher, holder.termContext, holder.ids, needScores);
				weights.add(weight);
			}
		}
	}

	 private Comparator<TermContextHolder> getOptimizationComparator() {
		return new Comparator<WeightExtractor.TermContextHolder>() {

			@Override
			public int compare(TermContextHolder o1, TermContextHolder o2) {
				// Sorts by larger length difference first and, on ties, by higher docFreq first,
				// so the closest-length and rarer matches end up last.
				int diff = o2.lastDiff - o1.lastDiff;
				if (diff > 0) {
					return 1;
				} else if (diff < 0) {
					return -1;
				} else {
					return (int) Math.signum(o2.termContext.docFreq() - o1.termContext.docFreq());
				}
			}
		};
	}

	private TermsEnum getTermsEnum(Terms terms, Term expandingTerm)
			throws IOException {
		return new FuzzyExpandingTermsEnum(terms.iterator(), expandingTerm);
	}
	
	private void optimize(Map<BytesRef, TermContextHolder> map, Term term, int count) {
		// Example: if 11 holders last matched this term, the 3 at the front of the sorted list
		// lose this term's positions and the 8 closest keep them. Positions added by other query
		// terms stay.
		if (count > OPTIMIZATION_QUEUE_SIZE) {
			List<TermContextHolder> values = new ArrayList<TermContextHolder>(count);
			for (TermContextHolder holder : map.values()) {
				if(term.equals(holder.lastTerm)) {
					values.add(holder);
				}
			}
			Collections.sort(values, getOptimizationComparator());
			for (int i = 0; i < values.size() - OPTIMIZATION_QUEUE_SIZE; i++) {
				TermContextHolder info = values.get(i);
				info.ids.removeAll(_tokens.get(term));
			}
		}
	}
}
