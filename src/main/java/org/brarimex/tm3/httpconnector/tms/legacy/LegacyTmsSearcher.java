/*
 * Runs translation-memory lookups against a Solr collection for the legacy TMS connector:
 * concordance, sub-segment, single-query and batch leverage searches. Each search follows the same
 * path. The shared adapter fills a SearchRequest with the collection, query, paging and return
 * fields. The ISolrClient sends it, LegacySolrBinder binds the response to LegacyTmsSearchDocument
 * objects, and the adapter converts those back into API objects. leverageBatchInternal reuses
 * searchInternal once per query, while leverageNew builds its requests inline.
 */
package org.brarimex.tm3.httpconnector.tms.legacy;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.LeverageBatchQuery;
import org.brarimex.tm3.api.LeverageSearchResult;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.SearchFilter;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.SubSegmentHit;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.tm.TmSearchQuery;
import org.brarimex.tm3.api.tm.TmSearchResult;
import org.brarimex.tm3.commonlayer.impl.AbstractTmSearcher;
import org.brarimex.tm3.commonlayer.util.SolrAnalyzerHelper;

public class LegacyTmsSearcher extends AbstractTmSearcher {

	/**
	 * Builds every Solr request and converts results back; it also supplies the locales used for
	 * highlighting and the connection name under which metrics are recorded.
	 */
	private final LegacyTmsConnectorAdapter _adapter;

	private final ISolrClient _client;

	protected LegacyTmsSearcher(LegacyTmsHttpConnector connector, ISolrClient client,
			LegacyTmsConnectorAdapter adapter) {
		super(connector);
		_client = client;
		_adapter = adapter;
	}

	@Override
	public Page<XliffTmSegment> concordanceSearch(TmConcordanceQuery query) throws TmException {

		SearchRequest req = new SearchRequest();
		// Stays -1 when metrics are off; it is only read under the same isProvideMetrics check
		// further down.
		long start = -1L;

		if (query.isProvideMetrics()) {
			start = System.currentTimeMillis();
		}

		// makes query
		req.setCollection(_adapter.getCollection());
		_adapter.createConcordanceQuery(req, query);
		_adapter.createQueryParams(req, query.getOffset(), query.getMaxResults(),
				LegacyTmsConnectorConstants.STANDARD_RETURN_SET);
		// The filter is cast to SearchFilter before the try block, so a ClassCastException from
		// another filter type reaches the caller unwrapped.
		_adapter.createFilterQuery(req, (SearchFilter) query.getFilter());

		try {
			// makes initial solr request
			QueryResponse res = _client.search(req);

			// parses response
			List<LegacyTmsSearchDocument> docs = LegacySolrBinder.makeQueryResults(LegacyTmsSearchDocument.class, res);

			// With no documents an empty page is returned at once, with offset 0 rather than the
			// requested offset and with no execution time even when metrics were requested.
			if (CollectionUtils.isEmpty(docs)) {
				return new Page(0, 0, 0, new ArrayList<>(0));
			}

			// transforms documents to segments
			List<XliffTmSegment> result = new ArrayList<>(docs.size());
			for (LegacyTmsSearchDocument doc : docs) {
				result.add(_adapter.buildSegmentFromSearchDocument(doc));
			}

			// Highlighting works on the converted segments with the adapter's source and target
			// locales, so it must follow conversion.
			SolrAnalyzerHelper.highlightTmConcordance(result, query, _adapter.getSourceLocale(), _adapter
					.getTargetLocale());

			// makes return object
			Page<XliffTmSegment> page = new Page<>((int) res.getResults().getNumFound(), query.getOffset(),
					result.size(), result);

			// The page above takes the total from Solr's numFound, cast to int, plus the requested
			// offset and the count actually returned; numFound 250, offset 20 and 10 docs give
			// Page(250, 20, 10, result).
			if (query.isProvideMetrics()) {
				page.addExecutionTime(_adapter.getConnectionName(),
						new ExecutionTime(System.currentTimeMillis() - start, -1));
			}

			return page;
		} catch (Exception e) {
			// Failures in search, binding, conversion or highlighting all become the TmException
			// built by processException.
			throw LegacyQueryBuilderHelper.processException(e, Messages.getString("SolrTmSearcher.0")); //$NON-NLS-1$
		}
	}

	@Override
	public List<SubSegmentHit> subSegmentSearch(SegmentSearchQuery query) throws TmException {

		long start = System.currentTimeMillis();
		SearchRequest req = new SearchRequest();

		req.setCollection(_adapter.getCollection());
		_adapter.createSubSegmentQuery(req, query);
		// Paging always starts at 0 and no filter query is added, unlike concordanceSearch.
		_adapter.createQueryParams(req, 0, query.getMaxResults(), LegacyTmsConnectorConstants.STANDARD_RETURN_SET);

		try {
			// obtains search response
			QueryResponse res = _client.search(req);

			// parses response
			List<LegacyTmsSearchDocument> docs = LegacySolrBinder.makeQueryResults(LegacyTmsSearchDocument.class, res);

			// transforms documents to segments
			List<XliffTmSegment> matches = _adapter.buildSegmentsFromSearchDocuments(docs);

			List<SubSegmentHit> hits = SolrAnalyzerHelper.highlightSubSegment(matches, query);

			// Each hit gets its own ExecutionTime, computed when the lambda reaches it, so later
			// hits can show slightly larger times.
			if (query.isProvideMetrics()) {
				// add execution time to hits
				hits.forEach(
						h -> h.setExecutionTime(new ExecutionTime(System.currentTimeMillis() - start, -1)));

			}

			return hits;
		} catch (Exception e) {
			throw LegacyQueryBuilderHelper.processException(e, Messages.getString("SolrTmSearcher.1")); //$NON-NLS-1$
		}

	}

	@Override
	protected List<TmSegmentMatch> searchInternal(TmQuery query) throws TmException {

		SearchRequest solrQuery = new SearchRequest();

		// fill query with basic information
		solrQuery.setCollection(_adapter.getCollection());
		_adapter.createSearchQuery(solrQuery, query);

		// fill query with paging and return fields
		_adapter.createQueryParams(solrQuery, 0, query.getMaxResults(),
				LegacyTmsConnectorConstants.STANDARD_RETURN_SET);

		try {
			// obtains search response
			long start = System.currentTimeMillis();
			QueryResponse res = _client.search(solrQuery);

			// parses response
			List<LegacyTmsSearchDocument> docs = LegacySolrBinder.makeQueryResults(LegacyTmsSearchDocument.class, res);

			// transforms documents to segments
			if (query.isProvideMetrics()) {
				// The ExecutionTime is evaluated as an argument before
				// buildMatchesFromSearchDocuments runs, so it covers the Solr call and binding but
				// not match building.
				return _adapter.buildMatchesFromSearchDocuments(docs,
						new ExecutionTime(System.currentTimeMillis() - start, -1));
			} else {
				return _adapter.buildMatchesFromSearchDocuments(docs, null);
			}
		} catch (Exception e) {
			throw LegacyQueryBuilderHelper.processException(e, Messages.getString("SolrTmSearcher.7")); //$NON-NLS-1$
		}
	}

	/**
	 * Runs the queries one after another, one Solr request each, and fills slot i with the matches
	 * of query i. A TmException from any query stops the batch. The batch time covers all queries.
	 */
	@Override
	public LeverageSearchResult<TmSegmentMatch> leverageBatchInternal(LeverageBatchQuery<TmQuery> query)
			throws TmException {
		long start = System.currentTimeMillis();
		LeverageSearchResult<TmSegmentMatch> result = new LeverageSearchResult<>();
		// makes the array with the results
		result.initialize(query.getQueries().size());
		for (int i = 0; i < query.getQueries().size(); i++) {
			// makes search request
			result.get(i).addAll(searchInternal(query.getQueries().get(i)));
		}

		if (query.isProvideMetrics()) {
			// put response time in result
			result.addExecutionTime(_adapter.getConnectionName(), new ExecutionTime(System
					.currentTimeMillis()
					- start, -1));
		}

		return result;
	}

	/**
	 * Same loop as leverageBatchInternal, but every query uses the batch's maxResults and
	 * documents become TmSearchResult objects. There is no try block, so whatever the client or
	 * binder throws reaches the caller without processException.
	 */
	@Override
	public LeverageSearchResult<TmSearchResult> leverageNew(LeverageBatchQuery<TmSearchQuery> query) throws TmException {
		long start = System.currentTimeMillis();

		LeverageSearchResult<TmSearchResult> result = new LeverageSearchResult<>();

		// makes the array with the results
		result.initialize(query.getQueries().size());
		for (int i = 0; i < query.getQueries().size(); i++) {
			SearchRequest solrQuery = new SearchRequest();

			// fill query with basic information
			solrQuery.setCollection(_adapter.getCollection());
			_adapter.createSearchQuery(solrQuery, query.getQueries().get(i));

			// fill query with paging and return fields
			_adapter.createQueryParams(solrQuery, 0, query.getMaxResults(),
					LegacyTmsConnectorConstants.STANDARD_RETURN_SET);

			// obtains search response
			QueryResponse res = _client.search(solrQuery);

			// parses response
			List<LegacyTmsSearchDocument> docs = LegacySolrBinder.makeQueryResults(LegacyTmsSearchDocument.class, res);

			// transforms documents to search results
			result.get(i).addAll(_adapter.buildSearchResults(docs));
		}

		if (query.isProvideMetrics()) {
			// put response time in result
			result.addExecutionTime(_adapter.getConnectionName(), new ExecutionTime(System
					.currentTimeMillis()
					- start, -1));
		}

		return result;
	}

}
