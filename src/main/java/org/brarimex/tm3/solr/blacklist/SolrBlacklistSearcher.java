/*
 * Runs blacklist searches against Solr. Each search builds a SearchRequest on the adapter's
 * collection, has the adapter set q and rows, runs it through the client, and converts the
 * returned beans to BlacklistTerm through the adapter. Segment searches then pass the terms to
 * SolrAnalyzerHelper to produce highlighted hits. Text and segment queries send one Solr request
 * per string in the query and keep one term list per string, in the query's order. Exceptions from
 * searching are rethrown as the result of ExceptionHelper.processException.
 */
package org.brarimex.tm3.solr.blacklist;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.AbstractSegmentQuery;
import org.brarimex.tm3.api.BatchSegmentSearchQuery;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.SegmentQuery;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.SegmentSearchResult;
import org.brarimex.tm3.api.TextQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.IBlacklistSearcher;
import org.brarimex.tm3.api.blacklist.SegmentBlacklistTermHit;
import org.brarimex.tm3.commonlayer.util.SolrAnalyzerHelper;
import org.brarimex.tm3.solr.blacklist.model.SolrBlacklistSearchDocument;
import org.brarimex.tm3.solr.util.ExceptionHelper;

public class SolrBlacklistSearcher implements IBlacklistSearcher
{
    private final SolrBlacklistRequestAdapter _adapter;

    private final ISolrClient _client;

    public SolrBlacklistSearcher(ISolrClient client, SolrBlacklistRequestAdapter adapter)
    {
        _client = client;
        _adapter = adapter;
    }

    /**
     * One SegmentSearchQuery is reused and only its segment is swapped per iteration. Hits are
     * concatenated in segment order, and maxResults limits each segment's search, not the combined
     * list.
     */
    @Override
    public List<SegmentBlacklistTermHit> batchSegmentsSearch(BatchSegmentSearchQuery batchQuery) throws TmException
    {
        List<SegmentBlacklistTermHit> result = new ArrayList<>();

        List<XliffSegment> segments = batchQuery.getSegments();

        SegmentSearchQuery query = new SegmentSearchQuery();
        query.setMaxResults(batchQuery.getMaxResults());
        query.setFuzzySearchEnabled(batchQuery.isFuzzySearchEnabled());
        query.setLocation(batchQuery.getLocation());
        query.setMarkCaseDiffFuzzy(batchQuery.isMarkCaseDiffFuzzy());
        query.setFixEquivRanges(batchQuery.isFixEquivRanges());
        query.setCaseMatch(batchQuery.isCaseMatch());

        for (XliffSegment segment : segments)
        {
            query.setSegment(segment);

            result.addAll(searchSegmentTerms(query));
        }

        return result;
    }

    /**
     * The start time is taken before the query is built, so the reported time covers building,
     * searching, conversion and highlighting, alongside Solr's own QTime. No matches return an
     * empty list before any highlighting or metrics.
     */
    @Override
    public List<SegmentBlacklistTermHit> searchSegmentTerms(SegmentSearchQuery query)
        throws TmException
    {
        XliffSegment segment = query.getSegment();

        SearchRequest request = new SearchRequest();
        request.setCollection(_adapter.getCollection());

        long startTime = System.currentTimeMillis();
        _adapter.createSegmentSearchQuery(request, segment, query.isFuzzySearchEnabled());
        _adapter.createQueryParams(request, 0, query.getMaxResults());

        try
        {
            QueryResponse response = _client.search(request);
            List<SolrBlacklistSearchDocument> searchResponse = response
                .getBeans(SolrBlacklistSearchDocument.class);

            if (CollectionUtils.isEmpty(searchResponse))
            {
                return new ArrayList<>(0);
            }

            List<BlacklistTerm> terms = new ArrayList<>();
            for (SolrBlacklistSearchDocument document : searchResponse)
            {
                BlacklistTerm term = _adapter.buildBlacklistTermFromDocument(document);
                terms.add(term);
            }

            List<SegmentBlacklistTermHit> result = SolrAnalyzerHelper.highlightSegmentBlacklist(terms, query);
            if (query.isProvideMetrics())
            {
                ExecutionTime executionTime =
                    new ExecutionTime(System.currentTimeMillis() - startTime, response.getQTime());
                result.forEach(h -> h.setExecutionTime(executionTime));
            }

            return result;
        }
        catch (Exception e)
        {
            throw ExceptionHelper.processException(e, org.brarimex.tm3.solr.glossary.bilingual.Messages.getString(
                "SolrBlacklistSearcher.0")); //$NON-NLS-1$
        }
    }

    /**
     * The timer starts after searchInternal, so the reported time covers only highlighting, and -1
     * stands in for the Solr time. Each term list is paired with the next string from a fresh
     * iterator over the query. This relies on searchInternal producing lists in the same order as
     * the query's strings.
     */
    @Override
    public List<SegmentBlacklistTermHit> searchSegmentTerms(TextQuery query) throws TmException
    {
        List<List<BlacklistTerm>> searchResult = searchInternal(query);

        long startTime = System.currentTimeMillis();

        List<SegmentBlacklistTermHit> result = new ArrayList<>();
        Iterator<String> stringIterator = query.iterator();

        for (List<BlacklistTerm> terms : searchResult)
        {
            result.addAll(SolrAnalyzerHelper.highlightTextBlacklist(terms, stringIterator.next(),
                query.isFuzzy(), query.isMarkCaseDiffFuzzy(), query.isCaseMatch(), query.isIgnoreAcronymMismatch()));
        }

        if (query.isProvideMetrics())
        {
            ExecutionTime executionTime = new ExecutionTime(System.currentTimeMillis() - startTime, -1L);
            result.forEach(r -> r.setExecutionTime(executionTime));
        }

        return result;
    }

    @Override
    public SegmentSearchResult<BlacklistTerm> searchTerms(SegmentQuery query) throws TmException
    {

        return searchInternal(query);
    }

    @Override
    public SegmentSearchResult<BlacklistTerm> searchTerms(TextQuery query) throws TmException
    {
        return searchInternal(query);
    }

    /**
     * Strings with no match still add an empty list, so the list at each position belongs to the
     * query string at that position.
     */
    private <T> SegmentSearchResult<BlacklistTerm> searchInternal(AbstractSegmentQuery<T> query) throws TmException
    {
        SegmentSearchResult<BlacklistTerm> result = new SegmentSearchResult<>();

        Iterator<String> stringIterator = query.iterator();

        while (stringIterator.hasNext())
        {
            List<BlacklistTerm> terms = searchTermsInternal(stringIterator.next(), query);
            result.add(terms);
        }

        return result;
    }

    /**
     * Same request and conversion as the segment search, but without highlighting. Each call
     * returns at most maxResults terms for its single text.
     */
    private <T> List<BlacklistTerm> searchTermsInternal(String text, AbstractSegmentQuery<T> query)
        throws TmException
    {
        SearchRequest request = new SearchRequest();
        request.setCollection(_adapter.getCollection());

        _adapter.createSegmentQuery(text, request, query);
        _adapter.createQueryParams(request, 0, query.getMaxResults());

        QueryResponse response;
        try
        {
            response = _client.search(request);
            List<SolrBlacklistSearchDocument> searchResponse = response
                .getBeans(SolrBlacklistSearchDocument.class);

            if (CollectionUtils.isEmpty(searchResponse))
            {
                return new ArrayList<>();
            }

            List<BlacklistTerm> terms = new ArrayList<>();
            for (SolrBlacklistSearchDocument document : searchResponse)
            {
                BlacklistTerm term = _adapter.buildBlacklistTermFromDocument(document);
                terms.add(term);
            }

            return terms;
        }
        catch (Exception e)
        {
            throw ExceptionHelper.processException(e, org.brarimex.tm3.solr.glossary.bilingual.Messages.getString(
                "SolrGlossarySearcher.1")); //$NON-NLS-1$
        }
    }
}
