/*
 * Scores one term per segment. Collection and term statistics are turned into similarity weights
 * once, in the constructor, so every segment scores against index-wide statistics. Each call to
 * scorer reuses the TermState cached in the TermContext for that segment to reach the term's
 * postings with positions. A segment without the term or the field still gets a SubScorer, one
 * that matches nothing.
 */
package org.brarimex.foundation3.solr.subdocument;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.index.TermState;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.apache.lucene.search.similarities.Similarity;

/**
 * Weight of one index term of a sub-document query, with the query token positions (ids) it
 * matches. Its scorer is a SubScorer over the term's positions, never null.
 */
public class SubWeight extends Weight {

	private final Term _term;
	private final TermContext _termContext;
	private final Collection<Integer> _ids;
	private final Similarity _similarity;
	private final Similarity.SimWeight _stats;

	public SubWeight(Query query, Term term, IndexSearcher searcher, TermContext termContext, Collection<Integer> ids,
			boolean needScores) throws IOException {
		super(query);
		_term = term;
		_termContext = termContext;
		_ids = ids;
		_similarity = searcher.getSimilarity(needScores);
		// The TermContext must already hold the term's statistics for the whole searcher, since
		// termStatistics reads them from it.
		_stats = _similarity.computeWeight(searcher.collectionStatistics(term.field()),
				searcher.termStatistics(term, termContext));
	}

	@Override
	public Explanation explain(LeafReaderContext context, int doc) throws IOException {
		// A fresh scorer is built for each explanation. Because a scorer is never null, a document
		// without the term just advances past doc and yields noMatch.
		Scorer scorer = scorer(context);
		if (scorer.iterator().advance(doc) == doc) {
			return Explanation.match(scorer.score(), "SubWeight(" + _term + "), freq " + scorer.freq()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return Explanation.noMatch("SubWeight(" + _term + ")"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void extractTerms(Set<Term> terms) {
		terms.add(_term);
	}

	/**
	 * Normalization is delegated to the similarity's weight, which keeps the resulting norm and
	 * boost for later simScorer calls.
	 */
	@Override
	public float getValueForNormalization() throws IOException {
		return _stats.getValueForNormalization();
	}

	@Override
	public void normalize(float norm, float boost) {
		_stats.normalize(norm, boost);
	}

	@Override
	public Scorer scorer(LeafReaderContext context) throws IOException {
		PostingsEnum postings = null;
		// The state is null when this segment lacks the term, and terms is null when it has no
		// such field; postings then stay null.
		TermState state = _termContext.get(context.ord);
		Terms terms = context.reader().terms(_term.field());
		if (state != null && terms != null) {
			TermsEnum termsEnum = terms.iterator();
			// Seeking with the cached state skips a second lookup in the terms dictionary.
			termsEnum.seekExact(_term.bytes(), state);
			// Positions are requested because SubScorer reads them to place the term in the
			// document.
			postings = termsEnum.postings(null, PostingsEnum.POSITIONS);
		}
		return new SubScorer(this, postings, _similarity.simScorer(_stats, context), _ids);
	}
}
