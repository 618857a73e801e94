/*
 * Answers leverage lookups against a Solr-backed repetition cache by exact match on a checksum of
 * normalized source text. Both query paths hash the source through RepetitionHelper.getText, which
 * must stay in step with the hashing RepetitionExactCacheUpdater does when writing documents, or
 * nothing will match. leverageNew returns source-only hits narrowed by a segment-id range, while
 * searchInternal rebuilds full segments from serialized stored values. Concordance, sub-segment
 * and batch-internal search throw UnsupportedOperationException.
 */
package org.brarimex.tm3.solr.repetitioncache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.common.SolrDocument;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.foundation3.solr.util.SolrQueryBuilder;
import org.brarimex.tm3.api.LeverageBatchQuery;
import org.brarimex.tm3.api.LeverageSearchResult;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.SubSegmentHit;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.tm.TmSearchQuery;
import org.brarimex.tm3.api.tm.TmSearchResult;
import org.brarimex.tm3.commonlayer.impl.AbstractTmSearcher;
import org.brarimex.tm3.solr.tm.AbstractSolrTmConnector;
import org.brarimex.tm3.solr.tm.repetitioncache.model.RepetitionCacheProperties;
import org.brarimex.tm3.solr.util.ChecksumHelper;
import org.brarimex.tm3.solr.util.SolrQueryBuilderHelper;

public class RepetitionExactCacheSearcher extends AbstractTmSearcher {

	private static final Log LOG = LogFactory.getLog(RepetitionExactCacheSearcher.class);

	/**
	 * Holds the segment id that appendRepetitions stores with each repetition; leverageNew filters
	 * on it as a range.
	 */
	private static final String RANGE_FIELD = "SOURCE_RANGE";

	/**
	 * Lower bound of that range filter.
	 */
	private static final String ZERO = "0";

	private RepetitionCacheProperties _properties;

	/**
	 * Built from the connector's penalizer configuration, so normalization applies the same
	 * auto-correction rules as the updater when both are given that configuration.
	 */
	private RepetitionHelper _repetitionHelper;

	protected RepetitionExactCacheSearcher(AbstractSolrTmConnector<?> connector,
			RepetitionCacheProperties properties) {
		super(connector);
		this._properties = properties;
		_repetitionHelper = new RepetitionHelper(((TmConnectionInfo) connector.getConnectionInfo()).getPenalizerConfig());
	}

	@Override
	public Page<XliffTmSegment> concordanceSearch(TmConcordanceQuery query) throws TmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public LeverageSearchResult<TmSearchResult> leverageNew(LeverageBatchQuery<TmSearchQuery> query) throws TmException {
		// Sized to the batch so that result.get(i) holds the hits of query i; each query's hits
		// are added at its own index.
		LeverageSearchResult<TmSearchResult> result = new LeverageSearchResult<>();
		result.initialize(query.getQueries().size());
		for (int i = 0; i < query.getQueries().size(); i++) {
			TmSearchQuery q = query.getQueries().get(i);

			// A segment id is required because it is the upper bound of the range filter; a query
			// without one fails the whole batch, even after earlier queries were searched.
			if (StringUtils.isEmpty(q.getSegmentId())) {
				throw new TmException(String.format(Messages.getString("RepetitionExactCacheSearcher.1"), q.getRawSource())); //$NON-NLS-1$
			}

			SearchRequest request = new SearchRequest(_properties.getCollection());

			SolrQueryBuilder builder = SolrQueryBuilder.newInstance();
			// Exact match on the checksum of the lowercased, newline-flattened, auto-corrected
			// clean source, so for example "Hi\nthere" and "hi there" hash alike.
			builder.must("SOURCE_STRING_INDEX", ChecksumHelper.makeChecksum(getRepetitionHelper().getText(q.getCleanSource())), false); //$NON-NLS-1$

			SolrQueryBuilder fqBuilder = SolrQueryBuilder.newInstance();
			// Limits hits to documents whose SOURCE_RANGE lies between "0" and this query's
			// segment id, with the bound flags given here.
			fqBuilder.must(RANGE_FIELD, ZERO, true, q.getSegmentId(), false);

			String searchQuery = builder.buildQuery();
			request.setQuery(searchQuery);
			// At most 50 hits are returned per query.
			request.set("rows", 50); //$NON-NLS-1$

			request.addFilterQuery(SolrQueryBuilderHelper.makeSubCollectionFilterQuery("SUBCOLLECTION_ID_STRING", _properties.getSubcollection())); //$NON-NLS-1$
			request.addFilterQuery(fqBuilder.buildQuery());

			List<SolrDocument> docs = _properties.getClient().search(request).getResults();

			List<TmSearchResult> r = new ArrayList<>();
			// Only the stored raw source is copied; target, dates, score and users are blank or
			// zero, and the segment id is the query's own, not the one stored on the hit.
			docs.forEach(d -> {
				TmSearchResult res = new TmSearchResult();
				res.setAttributes(new HashMap<String, String>());
				res.setSource((String) d.getFieldValue("SOURCE_STRING_STORE")); //$NON-NLS-1$
				res.setTarget(""); //$NON-NLS-1$
				res.setCreationDate(0l);
				res.setModificationDate(0l);
				res.setScore(0d);
				res.setCreationUser(""); //$NON-NLS-1$
				res.setModificationUser(""); //$NON-NLS-1$
				res.setSegmentId(q.getSegmentId());

				r.add(res);
			});

			result.get(i).addAll(r);
		}
		return result;
	}

	@Override
	public List<SubSegmentHit> subSegmentSearch(SegmentSearchQuery query) throws TmException {
		throw new UnsupportedOperationException();
	}

	private RepetitionHelper getRepetitionHelper() {
		return _repetitionHelper;
	}

	@Override
	protected LeverageSearchResult<TmSegmentMatch> leverageBatchInternal(LeverageBatchQuery<TmQuery> query) throws TmException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected List<TmSegmentMatch> searchInternal(TmQuery query) throws TmException {
		// Unlike leverageNew, there is no range filter and no row limit here; the source text with
		// whitespace is hashed, which matches what updateSegment indexes.
		SearchRequest request = new SearchRequest(_properties.getCollection());

		String queryText = query.getSegment().getSource().getTextWithWhite();
		SolrQueryBuilder builder = SolrQueryBuilder.newInstance();
		builder.must("SOURCE_STRING_INDEX", ChecksumHelper.makeChecksum(getRepetitionHelper().getText(queryText)), false); //$NON-NLS-1$
		String searchQuery = builder.buildQuery();
		request.setQuery(searchQuery);

		request.addFilterQuery(SolrQueryBuilderHelper.makeSubCollectionFilterQuery("SUBCOLLECTION_ID_STRING", _properties.getSubcollection())); //$NON-NLS-1$

		List<SolrDocument> docs = _properties.getClient().search(request).getResults();
		// Documents without serialized stored values, such as those written by appendRepetitions,
		// yield no match.
		return getRepetitionHelper().convert(docs, LOG, _properties);
	}
}
