/*
 * Runs concordance, leverage and sub-segment searches against the TM's Solr collection. Each
 * search builds a SearchRequest through SolrTmRequestAdapter (collection, query, paging with
 * STANDARD_RETURN_SET, and then filters or grouping), sends it with ISolrClient, and maps the
 * returned SolrTmSearchDocument beans back through the adapter. When a query asks for metrics, an
 * ExecutionTime records the client-side elapsed milliseconds and Solr's QTime. Any failure during
 * sending or mapping is rethrown through ExceptionHelper.processException with a search-specific
 * message.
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

public class SolrTmSearcher extends AbstractTmSearcher
{
    private ISolrClient _client;

    private SolrTmRequestAdapter _adapter;

    protected SolrTmSearcher(AbstractSolrTmConnector<?> connector)
    {
        // Client and adapter are copied from the connector once, so a later change on the
        // connector reaches this searcher only through setAdapter or setClient.
        super(connector);
        _client = connector.getClient();
        _adapter = connector.getAdapter();
    }

    public Page<XliffTmSegment> concordanceSearch(TmConcordanceQuery tmQuery) throws TmException
    {
        SolrTmRequestAdapter adapter = getAdapter();
        SearchRequest req = new SearchRequest();

        // Timing starts before the request is built, so the measured elapsed time includes query
        // construction, the search and highlighting.
        long start = System.currentTimeMillis();

        req.setCollection(adapter.getCollection());
        adapter.createConcordanceQuery(req, tmQuery);
        adapter.createQueryParams(req, tmQuery.getOffset(), tmQuery.getMaxResults(),
                SolrTmFieldConstants.STANDARD_RETURN_SET);
        adapter.createFilterQuery(req, tmQuery.getFilter());

        try
        {
            SearchResponse res = getClient().search(req);
            List<SolrTmSearchDocument> docs = res.getBeans(SolrTmSearchDocument.class);

            // An empty hit list returns a page with total 0 and offset 0, whatever numFound or the
            // requested offset was.
            if (CollectionUtils.isEmpty(docs))
            {
                return new Page<XliffTmSegment>(0, 0, 0, new ArrayList<XliffTmSegment>(0));
            }

            List<XliffTmSegment> result = new ArrayList<XliffTmSegment>(docs.size());

            for (SolrTmSearchDocument doc : docs)
            {
                result.add(adapter.buildSegmentFromSearchDocument(doc));
            }

            // Highlighting is applied to the built segments before they are paged, using the query
            // and both locales.
            SolrAnalyzerHelper.highlightTmConcordance(result, tmQuery, adapter.getSourceLocale(),
                    adapter.getTargetLocale());
            // The total comes from Solr's numFound cast to int, and the size is the number of
            // returned docs; e.g. numFound 250, offset 20 and 10 docs give Page(250, 20, 10,
            // result).
            Page<XliffTmSegment> page = new Page<XliffTmSegment>((int) res.getResults().getNumFound(),
                    tmQuery.getOffset(), result.size(), result);

            if (tmQuery.isProvideMetrics())
            {
                page.addExecutionTime(getAdapter().getServerName(),
                        new ExecutionTime(System.currentTimeMillis() - start, res.getQTime()));
            }

            return page;
        }
        catch (Exception e)
        {
            throw ExceptionHelper.processException(e, Messages.getString("SolrTmSearcher.0")); //$NON-NLS-1$
        }
    }

    @Override
    public LeverageSearchResult<TmSegmentMatch> leverageBatchInternal(LeverageBatchQuery<TmQuery> query)
            throws TmException
    {
        // The result gets one slot per query, so slot index matches query index.
        LeverageSearchResult<TmSegmentMatch> result = new LeverageSearchResult<TmSegmentMatch>();
        result.initialize(query.getQueries().size());

        long start = System.currentTimeMillis();

        // Each query is sent on its own through searchInternal, in order; the first failure throws
        // and the slots already filled are lost.
        for (int index = 0; index < query.getQueries().size(); index++)
        {
            result.get(index).addAll(searchInternal(query.getQueries().get(index)));
        }

        if (query.isProvideMetrics())
        {
            // Server time is passed as -1 because the per-query QTimes are not summed here.
            result.addExecutionTime(getAdapter().getServerName(),
                    new ExecutionTime(System.currentTimeMillis() - start, -1));
        }

        return result;
    }

    public LeverageSearchResult<TmSearchResult> leverageNew(LeverageBatchQuery<TmSearchQuery> query) throws TmException
    {
        LeverageSearchResult<TmSearchResult> result = new LeverageSearchResult<TmSearchResult>();
        result.initialize(query.getQueries().size());

        SolrTmRequestAdapter adapter = this.getAdapter();
        long start = System.currentTimeMillis();
        // QTime is summed over all requests; e.g. three queries taking 12, 8 and 5 ms report 25.
        long serverTime = 0;

        for (int index = 0; index < query.getQueries().size(); index++)
        {
            SearchRequest solrQuery = new SearchRequest();

            solrQuery.setCollection(adapter.getCollection());
            // Grouping is enabled before the query is set; results are mapped with
            // buildTmSearchResultsFromSearchDocuments, not as TmSegmentMatch.
            adapter.enableGrouping(solrQuery);
            adapter.createSearchQuery(solrQuery, query.getQueries().get(index));
            // Every request starts at offset 0 and uses the batch-wide maxResults, not a per-query
            // limit.
            adapter.createQueryParams(solrQuery, 0, query.getMaxResults(), SolrTmFieldConstants.STANDARD_RETURN_SET);

            try
            {
                SearchResponse res = this.getClient().search(solrQuery);
                serverTime += res.getQTime();

                List<SolrTmSearchDocument> docs = res.getBeans(SolrTmSearchDocument.class);
                result.get(index).addAll(adapter.buildTmSearchResultsFromSearchDocuments(docs));
            }
            catch (Exception e)
            {
                throw ExceptionHelper.processException(e, Messages.getString("SolrTmSearcher.7")); //$NON-NLS-1$
            }
        }

        if (query.isProvideMetrics())
        {
            result.addExecutionTime(this.getAdapter().getServerName(),
                    new ExecutionTime(System.currentTimeMillis() - start, serverTime));
        }

        return result;
    }

    public List<SubSegmentHit> subSegmentSearch(SegmentSearchQuery query) throws TmException
    {
        SolrTmRequestAdapter adapter = getAdapter();
        SearchRequest req = new SearchRequest();
        req.setCollection(adapter.getCollection());

        adapter.createSubSegmentQuery(req, query);
        adapter.createQueryParams(req, 0, query.getMaxResults(), SolrTmFieldConstants.STANDARD_RETURN_SET);

        try
        {
            // Timing here starts after the request is built, so it covers the search, bean mapping
            // and highlighting only.
            long startTime = System.currentTimeMillis();
            SearchResponse res = getClient().search(req);
            List<SolrTmSearchDocument> docs = res.getBeans(SolrTmSearchDocument.class);
            List<XliffTmSegment> matches = adapter.buildSegmentsFromSearchDocuments(docs);
            List<SubSegmentHit> hits = SolrAnalyzerHelper.highlightSubSegment(matches, query);

            if (query.isProvideMetrics())
            {
                ExecutionTime excTime = new ExecutionTime(System.currentTimeMillis() - startTime, res.getQTime());
                // All hits share the same ExecutionTime instance.
                hits.forEach(h -> h.setExecutionTime(excTime));
            }

            return hits;
        }
        catch (Exception e)
        {
            throw ExceptionHelper.processException(e, Messages.getString("SolrTmSearcher.1")); //$NON-NLS-1$
        }

    }

    protected SolrTmRequestAdapter getAdapter()
    {
        return _adapter;
    }

    protected ISolrClient getClient()
    {
        return _client;
    }

    /**
     * Each leverage query becomes one grouped Solr request whose docs the adapter turns into
     * matches.
     */
    protected List<TmSegmentMatch> searchInternal(TmQuery tmQuery) throws TmException
    {
        SolrTmRequestAdapter adapter = this.getAdapter();
        SearchRequest solrQuery = new SearchRequest();

        solrQuery.setCollection(adapter.getCollection());
        adapter.enableGrouping(solrQuery);
        adapter.createSearchQuery(solrQuery, tmQuery);
        adapter.createQueryParams(solrQuery, 0, tmQuery.getMaxResults(), SolrTmFieldConstants.STANDARD_RETURN_SET);

        // Sort groups by score, then by newest modification date
        solrQuery.set("group.sort", "score desc,MODIFICATION_DATE_LONG desc"); //$NON-NLS-1$ //$NON-NLS-2$

        try
        {
            long start = System.currentTimeMillis();
            SearchResponse res = this.getClient().search(solrQuery);
            List<SolrTmSearchDocument> docs = res.getBeans(SolrTmSearchDocument.class);

            // The ExecutionTime is built only when metrics are requested; otherwise the adapter
            // receives null.
            if (tmQuery.isProvideMetrics())
            {

                return adapter.buildMatchesFromSearchDocuments(docs,
                        new ExecutionTime(System.currentTimeMillis() - start, res.getQTime()));
            }

            return adapter.buildMatchesFromSearchDocuments(docs, null);
        }
        catch (Exception e)
        {
            throw ExceptionHelper.processException(e, Messages.getString("SolrTmSearcher.7")); //$NON-NLS-1$
        }
    }

    protected void setAdapter(SolrTmRequestAdapter adapter)
    {
        _adapter = adapter;
    }

    protected void setClient(ISolrClient client)
    {
        _client = client;
    }
}
