/*
 * Reads terms from a bilingual Solr glossary and routes term updates to the connector's updater.
 * Each read builds a fresh SearchRequest on the adapter's collection and lets the adapter add
 * concordance, filter, paging and sort parts as needed. It runs the request through the client and
 * has the adapter map the returned TermSearchDocument beans back to terms. Client, adapter and
 * updater are captured once in the constructor, so a later change of adapter on the connector is
 * not seen by an existing browser.
 */
package org.brarimex.tm3.solr.glossary.bilingual;

import java.util.List;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.GlossaryConcordanceQuery;
import org.brarimex.tm3.api.glossary.GlossaryField;
import org.brarimex.tm3.api.glossary.IGlossaryBrowser;
import org.brarimex.tm3.api.glossary.IGlossaryUpdater;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.solr.glossary.AbstractSolrGlossaryConnector;
import org.brarimex.tm3.solr.glossary.SolrGlossaryAdapter;
import org.brarimex.tm3.solr.glossary.bilingual.search.TermSearchDocument;
import org.brarimex.tm3.solr.util.ExceptionHelper;

public class SolrGlossaryBrowser implements IGlossaryBrowser
{
    /**
     * Page size used when browseTerms gets a null query; the offset then stays 0.
     */
    private static final int DEFAULT_PAGE_SIZE = 50;

    private SolrGlossaryAdapter _adapter;
    private ISolrClient _client;
    private IGlossaryUpdater _updater;

    public SolrGlossaryBrowser(AbstractSolrGlossaryConnector<?> connector)
    {
        _client = connector.getClient();
        _adapter = connector.getAdapter();
        _updater = connector.getUpdater();
    }

    @Override
    public Page<Term> browseTerms(GlossaryField glossaryField, boolean ascending,
            GlossaryConcordanceQuery glossaryQuery) throws TmException
    {
        SolrGlossaryAdapter adapter = getAdapter();

        SearchRequest query = new SearchRequest();
        query.setCollection(adapter.getCollection());

        // build concordance query
        adapter.createBilingualConcordanceQuery(query, glossaryQuery);

        int offset = 0;
        int maxResults = DEFAULT_PAGE_SIZE;

        // build filter query
        if (glossaryQuery != null)
        {
            // Filter, offset and page size come from the query only when it is non-null. A null
            // query still reaches createBilingualConcordanceQuery above.
            adapter.createBilingualFilterQuery(query, glossaryQuery.getFilter());

            offset = glossaryQuery.getOffset();
            maxResults = glossaryQuery.getMaxResults();
        }

        // use paging
        adapter.createQueryParams(query, offset, maxResults);

        // sorting
        adapter.createSort(query, glossaryField, ascending);

        QueryResponse response = null;
        try
        {
            response = getClient().search(query);
        }
        catch (Exception e)
        {
            throw ExceptionHelper.processException(e, Messages.getString("SolrGlossaryBrowser.1")); //$NON-NLS-1$
        }

        List<TermSearchDocument> docs = response.getBeans(TermSearchDocument.class);
        List<Term> terms = adapter.buildBilingualTermsFromSolrDocuments(docs);

        // The total is numFound narrowed to int, so counts above Integer.MAX_VALUE wrap. The page
        // size is the mapped term count, not maxResults. For example, numFound 120 with offset 100
        // and maxResults 50 returns at most 20 documents, so the page reports total 120, offset
        // 100 and however many terms were mapped.
        return new Page<Term>((int) response.getResults().getNumFound(), offset, terms.size(),
                terms);
    }

    @Override
    public long countTerms() throws TmException
    {
        // Counts with a null query, which skips the filter step in the overload.
        return countTerms(null);
    }

    @Override
    public long countTerms(GlossaryConcordanceQuery filter) throws TmException
    {
        SolrGlossaryAdapter adapter = getAdapter();

        SearchRequest query = new SearchRequest();
        query.setCollection(adapter.getCollection());

        adapter.createBilingualConcordanceQuery(query, filter);

        if (filter != null)
        {
            adapter.createBilingualFilterQuery(query, filter.getFilter());
        }

        // Zero rows fetches no documents; only numFound from the response is used.
        adapter.createQueryParams(query, 0, 0);

        try
        {
            return getClient().search(query).getResults().getNumFound();
        }
        catch (Exception e)
        {
            throw ExceptionHelper.processException(e, Messages.getString("SolrGlossaryExporter.3")); //$NON-NLS-1$
        }
    }

    @Override
    public Term getTermById(String id) throws TmException
    {
        SolrGlossaryAdapter adapter = getAdapter();

        SearchRequest query = new SearchRequest();
        query.setCollection(adapter.getCollection());

        adapter.createIdQuery(query, id);
        // One row is requested. A term is returned only when exactly one document comes back, so
        // an unknown id, or a null bean list, yields null.
        adapter.createQueryParams(query, 0, 1);

        QueryResponse response;

        try
        {
            response = getClient().search(query);
        }
        catch (Exception e)
        {
            throw ExceptionHelper.processException(e, Messages.getString("SolrGlossarySearcher.0")); //$NON-NLS-1$
        }

        List<TermSearchDocument> docs = response.getBeans(TermSearchDocument.class);

        if (docs != null && docs.size() == 1)
        {
            return adapter.buildBilingualTermFromSolrDocument(docs.get(0));
        }

        return null;
    }

    @Override
    public boolean updateTermById(Term term) throws TmException
    {
        // Updates reuse the updater's add path with a null update option; the boolean is whatever
        // addTerm reports.
        return _updater.addTerm(term, null);
    }

    @Override
    public BatchProcessResult updateTermsByIds(List<Term> terms)
    {
        // Batch update through addTerms with a null option; per-term outcomes are collected by the
        // updater in the returned result.
        return _updater.addTerms(terms, null);
    }

    private SolrGlossaryAdapter getAdapter()
    {
        return _adapter;
    }

    private ISolrClient getClient()
    {
        return _client;
    }
}
