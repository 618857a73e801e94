/*
 * Runs TM searches against a Solr collection. Each search builds a `SearchRequest` through the
 * request adapter (collection, query, paging and the standard return field set), sends it through
 * the client, and maps the returned documents back into TM types with the same adapter. When the
 * caller asks for metrics, execution times are attached. Batch leverage runs one request per
 * query, either through `searchInternal` or inline in `leverageNew`. Any failure during sending or
 * mapping is converted by `ExceptionHelper` into a `TmException` with a method-specific message.
 */
package org.brarimex.tm3.solr.tm;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.foundation3.solr.model.client.SearchResponse;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.LeverageBatchQuery;
import org.brarimex.tm3.api.LeverageSearchResult;
import org.brarimex.tm3.api.Page;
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
import org.brarimex.tm3.solr.tm.model.SolrTmFieldConstants;
import org.brarimex.tm3.solr.tm.model.SolrTmSearchDocument;
import org.brarimex.tm3.solr.util.ExceptionHelper;

public class SolrTmSearcher extends AbstractTmSearcher {

    private ISolrClient       _client;
    
    private SolrTmRequestAdapter _adapter;

    /**
     * Client and adapter are copied from the connector once; if the connector later installs a
     * different adapter, this instance keeps the old one unless `setAdapter` or `setClient` is
     * called.
     */
    protected SolrTmSearcher(AbstractSolrTmConnector<?> connector) {
        super(connector);
        _client = connector.getClient();
        _adapter = connector.getAdapter();
    }

    /**
     * Specifies if grouped results are sorted by score and then by the newest
     * modification date.
     */
    private static final boolean EXACT_MATCHES_FIRST = true;

    @Override // from ITmSearcher
    public Page<XliffTmSegment> concordanceSearch(TmConcordanceQuery tmQuery)
            throws TmException {
        SolrTmRequestAdapter adapter = getAdapter();
        SearchRequest req = new SearchRequest();
        // Timing starts before the request is built, so the wall-clock metric includes query
        // construction, the search and highlighting.
        long start = System.currentTimeMillis();
        req.setCollection(adapter.getCollection());
        // The concordance query is created first, then offset and page size, then the filter from
        // the query.
        adapter.createConcordanceQuery(req, tmQuery);
        adapter.createQueryParams(req, tmQuery.getOffset(),
                tmQuery.getMaxResults(),
                SolrTmFieldConstants.STANDARD_RETURN_SET);
        adapter.createFilterQuery(req, tmQuery.getFilter());

        try {
            SearchResponse res = getClient().search(req);
            List<SolrTmSearchDocument> docs = res
                    .getBeans(SolrTmSearchDocument.class);

            // With no documents an empty page with total 0 and offset 0 is returned, skipping
            // highlighting and metrics.
            if (CollectionUtils.isEmpty(docs)) {
                return new Page<>(0, 0, 0, new ArrayList<>(0));
            }

            List<XliffTmSegment> result = new ArrayList<>(docs.size());
            for (SolrTmSearchDocument doc : docs) {
                result.add(adapter.buildSegmentFromSearchDocument(doc));
            }

            // Highlighting is applied to the built segments before they are wrapped in the page.
            SolrAnalyzerHelper.highlightTmConcordance(result, tmQuery,
                    adapter.getSourceLocale(), adapter.getTargetLocale());

            // The total comes from Solr's `numFound` cast to int, the offset from the query, and
            // the size from this page. For example, numFound 120, offset 40 and 20 documents give
            // `Page(120, 40, 20, …)`.
            Page<XliffTmSegment> page = new Page<>(
                    (int) res.getResults().getNumFound(), tmQuery.getOffset(),
                    result.size(), result);

            if (tmQuery.isProvideMetrics()) {
                // The first value is elapsed wall-clock milliseconds and the second is the
                // server-reported `QTime`.
                page.addExecutionTime(getAdapter().getServerName(),
                        new ExecutionTime(
                                System.currentTimeMillis() - start, res
                                        .getQTime()));
            }

            return page;
        } catch (Exception e) {
            throw ExceptionHelper.processException(e,
                    Messages.getString("SolrTmSearcher.0")); //$NON-NLS-1$
        }
    }

    @Override // from AbstractTmSearcher
    public LeverageSearchResult<TmSegmentMatch> leverageBatchInternal(
            LeverageBatchQuery<TmQuery> query) throws TmException {
        LeverageSearchResult<TmSegmentMatch> result = new LeverageSearchResult<>();
        // Pre-sizing to the query count keeps `result.get(index)` aligned with the query at the
        // same index.
        result.initialize(query.getQueries().size());
        long start = System.currentTimeMillis();

        // Queries run one after another; the first failing query throws out of the loop, and
        // results gathered so far are lost.
        for (int index = 0; index < query.getQueries().size(); index++) {
            result.get(index).addAll(
                    searchInternal(query.getQueries().get(index)));
        }

        if (query.isProvideMetrics()) {
            // The server time is -1 because the per-query `QTime` values are not gathered on this
            // path.
            result.addExecutionTime(getAdapter().getServerName(),
                    new ExecutionTime(System.currentTimeMillis() - start, -1));
        }

        return result;
    }

    @Override
    public LeverageSearchResult<TmSearchResult> leverageNew(
            LeverageBatchQuery<TmSearchQuery> query) throws TmException {
        LeverageSearchResult<TmSearchResult> result = new LeverageSearchResult<>();
        result.initialize(query.getQueries().size());
        SolrTmRequestAdapter adapter = getAdapter();
        long start = System.currentTimeMillis();
        // The server time accumulates the `QTime` of every request: for example, 5, 8 and 3 ms
        // give 16.
        long serverTime = 0;

        for (int index = 0; index < query.getQueries().size(); index++) {
            SearchRequest solrQuery = new SearchRequest();
            solrQuery.setCollection(adapter.getCollection());
            adapter.enableGrouping(solrQuery);
            adapter.createSearchQuery(solrQuery, query.getQueries().get(index));
            // Each request starts at offset 0 and uses the batch-wide maximum, not a per-query
            // one.
            adapter.createQueryParams(solrQuery, 0, query.getMaxResults(),
                    SolrTmFieldConstants.STANDARD_RETURN_SET);

            try {
                SearchResponse res = getClient().search(solrQuery);
                serverTime = serverTime + res.getQTime();
                List<SolrTmSearchDocument> docs = res
                        .getBeans(SolrTmSearchDocument.class);
                result.get(index).addAll(
                        adapter.buildTmSearchResultsFromSearchDocuments(docs));
            } catch (Exception e) {
                throw ExceptionHelper.processException(e,
                        Messages.getString("SolrTmSearcher.7")); //$NON-NLS-1$
            }
        }

        if (query.isProvideMetrics()) {
            result.addExecutionTime(getAdapter().getServerName(),
                    new ExecutionTime(System.currentTimeMillis() - start,
                            serverTime));
        }

        return result;
    }

    @Override // from ITmSearcher
    public List<SubSegmentHit> subSegmentSearch(SegmentSearchQuery query)
            throws TmException {
        SolrTmRequestAdapter adapter = getAdapter();
        SearchRequest req = new SearchRequest();
        req.setCollection(adapter.getCollection());
        adapter.createSubSegmentQuery(req, query);
        adapter.createQueryParams(req, 0, query.getMaxResults(),
                SolrTmFieldConstants.STANDARD_RETURN_SET);

        try {
            // Unlike `concordanceSearch`, the timer starts after the request is built, so it
            // covers only the search, mapping and highlighting.
            long startTime = System.currentTimeMillis();
            SearchResponse res = getClient().search(req);
            List<SolrTmSearchDocument> docs = res
                    .getBeans(SolrTmSearchDocument.class);
            List<XliffTmSegment> matches = adapter
                    .buildSegmentsFromSearchDocuments(docs);
            List<SubSegmentHit> hits = SolrAnalyzerHelper.highlightSubSegment(
                    matches, query);

            if (query.isProvideMetrics()) {
                ExecutionTime excTime = new ExecutionTime(
                        System.currentTimeMillis() - startTime, res.getQTime());
                // The same `ExecutionTime` instance is attached to every hit; nothing is attached
                // when the list is empty.
                hits.forEach(h -> h.setExecutionTime(excTime));
            }

            return hits;
        } catch (Exception e) {
            throw ExceptionHelper.processException(e,
                    Messages.getString("SolrTmSearcher.1")); //$NON-NLS-1$
        }
    }

    protected SolrTmRequestAdapter getAdapter() {
        return _adapter;
    }

    protected ISolrClient getClient() {
        return _client;
    }

    @Override // from AbstractTmSearcher
    protected List<TmSegmentMatch> searchInternal(TmQuery tmQuery)
            throws TmException {
        SolrTmRequestAdapter adapter = getAdapter();
        SearchRequest solrQuery = new SearchRequest();
        solrQuery.setCollection(adapter.getCollection());
        adapter.enableGrouping(solrQuery);
        adapter.createSearchQuery(solrQuery, tmQuery);
        adapter.createQueryParams(solrQuery, 0, tmQuery.getMaxResults(),
                SolrTmFieldConstants.STANDARD_RETURN_SET);

        if (EXACT_MATCHES_FIRST) {
            // Within each group, hits are ordered by score and then by the newest
            // `MODIFICATION_DATE_LONG`, so equal-score hits put the most recent one first.
            solrQuery.set("group.sort", new String[] { "score desc,MODIFICATION_DATE_LONG desc" });
        }

        try {
            long start = System.currentTimeMillis();
            SearchResponse res = getClient().search(solrQuery);
            List<SolrTmSearchDocument> docs = res
                    .getBeans(SolrTmSearchDocument.class);
            
            // The execution time is built only when metrics are requested; otherwise the builder
            // receives null.
            if (tmQuery.isProvideMetrics()){
                return adapter.buildMatchesFromSearchDocuments(docs,
                        new ExecutionTime(System.currentTimeMillis() - start,
                                res.getQTime()));
            }
            
            return adapter.buildMatchesFromSearchDocuments(docs, null);

        } catch (Exception e) {
            throw ExceptionHelper.processException(e,
                    Messages.getString("SolrTmSearcher.7")); //$NON-NLS-1$
        }
    }

    protected void setAdapter(SolrTmRequestAdapter adapter) {
        // Replaces only this searcher's reference; the connector and other components keep their
        // own.
        _adapter = adapter;
    }

    protected void setClient(ISolrClient client) {
        _client = client;
    }

}
