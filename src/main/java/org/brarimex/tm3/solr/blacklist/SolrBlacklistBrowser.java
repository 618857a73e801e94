/*
 * Reads and rewrites blacklist terms in a Solr collection, either page by page or by single id.
 * Each read builds a SearchRequest on the adapter's collection and lets the adapter add the query,
 * filter, paging and sort parts. It then runs the request through the client and maps the returned
 * documents back to terms with the adapter. The write methods go the other way, turning terms into
 * input documents and sending them in one add request. The client and adapter are fixed at
 * construction.
 */
package org.brarimex.tm3.solr.blacklist;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.binder.SolrBinder;
import org.brarimex.foundation3.solr.model.client.AddRequest;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.TmBatchOperationException;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.blacklist.BlacklistConcordanceQuery;
import org.brarimex.tm3.api.blacklist.BlacklistField;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.IBlacklistBrowser;
import org.brarimex.tm3.solr.blacklist.model.SolrBlacklistSearchDocument;
import org.brarimex.tm3.solr.util.ExceptionHelper;

public class SolrBlacklistBrowser implements IBlacklistBrowser {

    private ISolrClient _client;

    private SolrBlacklistRequestAdapter _adapter;

    public SolrBlacklistBrowser(ISolrClient client, SolrBlacklistRequestAdapter adapter) {
        _client = client;
        _adapter = adapter;
    }

    /**
     * Returns one page of terms sorted on the given field; the page total is the full match count
     * reported by Solr, not the number of terms returned. filter is read for offset and size, so
     * it must not be null here.
     */
    public Page<BlacklistTerm> browseTerms(BlacklistField blacklistField, boolean ascending, BlacklistConcordanceQuery filter) throws TmException {
        SearchRequest query = new SearchRequest();
        query.setCollection(_adapter.getCollection());

        _adapter.createFindAllQuery(query);
        _adapter.createFilterQuery(query, filter);
        _adapter.createQueryParams(query, filter.getOffset(), filter.getMaxResults());
        _adapter.createSort(query, blacklistField, ascending);

        QueryResponse response = null;
        try {
            response = _client.search(query);
        } catch (Exception e) {
            throw ExceptionHelper.processException(e, Messages.getString("SolrBlacklistBrowser.1"));
        }
        List<SolrBlacklistSearchDocument> docs = response.getBeans(SolrBlacklistSearchDocument.class);

        if (CollectionUtils.isEmpty(docs)) {
            // An empty hit list still reports the real total and the requested offset, also when
            // the offset ran past the end of a non-empty match set.
            return new Page<BlacklistTerm>((int) response.getResults().getNumFound(), filter.getOffset(), 0,
                    new ArrayList<BlacklistTerm>(0));
        }

        List<BlacklistTerm> result = new ArrayList<BlacklistTerm>();
        for (SolrBlacklistSearchDocument doc : docs) {
            result.add(_adapter.buildBlacklistTermFromDocument(doc));
        }

        // Example: with offset 20, max results 10 and 25 matches, Solr returns 5 documents and the
        // page reports total 25, offset 20 and size 5.
        return new Page<BlacklistTerm>((int) response.getResults().getNumFound(), filter.getOffset(), result.size(), result);
    }

    @Override
    public long countTerms() throws TmException {
        return countTerms(null);
    }

    /**
     * Counts matches without fetching any documents. The no-argument overload passes null as the
     * filter.
     */
    public long countTerms(BlacklistConcordanceQuery filter) throws TmException {
        SearchRequest query = new SearchRequest();
        query.setCollection(_adapter.getCollection());

        _adapter.createFindAllQuery(query);
        // Zero rows: only numFound is needed, so no documents are transferred.
        _adapter.createQueryParams(query, 0, 0);
        _adapter.createFilterQuery(query, filter);
        try {
            return _client.search(query).getResults().getNumFound();
        } catch (Exception e) {
            throw ExceptionHelper.processException(e, Messages.getString("SolrBlacklistBrowser.0"));
        }
    }

    /**
     * Asks for at most one row for the id and returns null when nothing matches, so callers must
     * check for null.
     */
    public BlacklistTerm getTermById(String id) throws TmException {
        SearchRequest query = new SearchRequest();
        query.setCollection(_adapter.getCollection());

        _adapter.createIdQuery(query, id);
        _adapter.createQueryParams(query, 0, 1);
        QueryResponse res = null;
        try {
            res = _client.search(query);
        } catch (Exception e) {
            throw ExceptionHelper.processException(e, "Search for blacklist term by id failed.");
        }
        List<SolrBlacklistSearchDocument> result = res.getBeans(SolrBlacklistSearchDocument.class);

        if (CollectionUtils.isNotEmpty(result)) {
            return _adapter.buildBlacklistTermFromDocument(result.get(0));
        }
        return null;
    }

    /**
     * Returns false without contacting Solr when the adapter builds no document from the term.
     * Build, send and response errors are all rethrown as TmException.
     */
    public boolean updateTermById(BlacklistTerm term) throws TmException {
        try {
            SolrInputDocument doc = _adapter.buildDocumentFromBlacklistTerm(term);
            if (doc == null) {
                return false;
            }

            AddRequest req = new AddRequest();
            req.setCollection(_adapter.getCollection());
            req.addDoc(doc);
            _adapter.createUpdateParams(req);
            UpdateResponse res = _client.add(req);
            ExceptionHelper.handleSingleException(res);
            return true;
        } catch (Exception e) {
            throw ExceptionHelper.processException(e, "Update term failed.");
        }
    }

    /**
     * Sends all terms in a single add request and reports problems in the returned result instead
     * of throwing. A term that yields no document, or whose conversion throws, is replaced by a
     * skip-history placeholder. The request therefore holds exactly one document per input term,
     * and position i matches the index recorded in exc.
     */
    public BatchProcessResult updateTermsByIds(List<BlacklistTerm> terms) {
        AddRequest req = new AddRequest();
        req.setCollection(_adapter.getCollection());
        UpdateResponse res = null;

        TmBatchOperationException exc = new TmBatchOperationException("Add terms has partial success.");

        int i = 0;
        int skipped = 0;
        for (BlacklistTerm term : terms) {
            try {
                SolrInputDocument doc = _adapter.buildDocumentFromBlacklistTerm(term);

                if (doc != null) {
                    req.addDoc(doc);
                } else {
                    // Counted as skipped. A conversion error is not counted here and is recorded
                    // only as a cause in exc.
                    ++skipped;
                    req.addDoc(SolrBinder.makeSkipHistory());
                }
            } catch (Exception e) {
                req.addDoc(SolrBinder.makeSkipHistory());
                exc.addCause("Processing option error.", e, i);
            }
            ++i;
        }

        try {
            // Every term adds one document, so the size is 0 only for an empty input list; then no
            // request is sent and res stays null.
            if (req.getDocSize() > 0) {
                _adapter.createUpdateParams(req);
                res = _client.add(req);
            }
        } catch (Exception e) {
            // If the send itself fails, the result carries only that exception, and the per-term
            // causes collected in exc are not returned.
            return new BatchProcessResult(terms.size(), 0, ExceptionHelper.processException(e, Messages.getString("SolrBlacklistUpdater.15")));
        }

        // Combines the term total, the skipped count, the Solr response and the per-term errors;
        // for an empty input list, res is null here.
        return ExceptionHelper.makeBatchProcessResult(terms.size(), skipped, res, exc);
    }

}
