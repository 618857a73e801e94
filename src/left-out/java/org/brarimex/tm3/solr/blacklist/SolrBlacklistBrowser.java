/*
 * Reads and edits blacklist terms in a Solr collection through the shared request adapter, which
 * builds every query and converts between Solr documents and terms. Read methods assemble a
 * SearchRequest on the adapter's collection, run it on the client and map the returned beans back
 * to terms. Write methods build input documents through the adapter and send them in an
 * AddRequest. Client failures are rethrown as TmException through ExceptionHelper, except in the
 * batch update, which puts a failed add inside its BatchProcessResult instead of throwing.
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
     * Builds a find-all query, narrows it by the filter, applies the filter's offset and page
     * size, sorts on the given field, then converts each returned document. The page total is
     * Solr's hit count cast to int, not the number of terms returned.
     */
    @Override
    public Page<BlacklistTerm> browseTerms(BlacklistField blacklistField, boolean ascending,
            BlacklistConcordanceQuery filter) throws TmException {

        SearchRequest query = new SearchRequest();
        query.setCollection(_adapter.getCollection());
        _adapter.createFindAllQuery(query);
        _adapter.createFilterQuery(query, filter);
        // The filter must be non-null here, because its offset and maximum are read directly.
        _adapter.createQueryParams(query, filter.getOffset(), filter.getMaxResults());
        _adapter.createSort(query, blacklistField, ascending);

        QueryResponse response = null;
        try {
            response = _client.search(query);
        } catch (Exception e) {
            throw ExceptionHelper.processException(e, Messages.getString("SolrBlacklistBrowser.1")); //$NON-NLS-1$
        }
        List<SolrBlacklistSearchDocument> docs = response.getBeans(SolrBlacklistSearchDocument.class);
        // An empty page still reports the real total and the requested offset. With 10 hits and
        // offset 20, the result is (10, 20, 0).
        if (CollectionUtils.isEmpty(docs)) {
            return new Page<BlacklistTerm>((int) response.getResults().getNumFound(), filter.getOffset(), 0,
                    new ArrayList<BlacklistTerm>(0));
        }
        List<BlacklistTerm> result = new ArrayList<BlacklistTerm>();
        for (SolrBlacklistSearchDocument doc : docs) {
            result.add(_adapter.buildBlacklistTermFromDocument(doc));
        }
        return new Page<BlacklistTerm>((int) response.getResults().getNumFound(), filter.getOffset(), result.size(),
                result);
    }

    @Override
    public long countTerms() throws TmException {
        // Counts with a null filter, which is handed to the adapter as it is.
        return countTerms(null);
    }

    @Override
    public long countTerms(BlacklistConcordanceQuery filter) throws TmException {
        SearchRequest query = new SearchRequest();
        query.setCollection(_adapter.getCollection());
        _adapter.createFindAllQuery(query);
        // Offset 0 and a maximum of 0 results: only the hit count is read from the response.
        _adapter.createQueryParams(query, 0, 0);
        _adapter.createFilterQuery(query, filter);
        try {
            return _client.search(query).getResults().getNumFound();
        } catch (Exception e) {
            throw ExceptionHelper.processException(e, Messages.getString("SolrBlacklistBrowser.0")); //$NON-NLS-1$
        }
    }

    @Override
    public BlacklistTerm getTermById(String id) throws TmException {
        SearchRequest query = new SearchRequest();
        query.setCollection(_adapter.getCollection());
        _adapter.createIdQuery(query, id);
        // Only the first match is requested; when none exists the method returns null rather than
        // throwing.
        _adapter.createQueryParams(query, 0, 1);
        QueryResponse res = null;
        try {
            res = _client.search(query);
        } catch (Exception e) {
            throw ExceptionHelper.processException(e, "Search for blacklist term by id failed."); //$NON-NLS-1$
        }
        List<SolrBlacklistSearchDocument> result = res.getBeans(SolrBlacklistSearchDocument.class);
        if (CollectionUtils.isNotEmpty(result)) {
            return _adapter.buildBlacklistTermFromDocument(result.get(0));
        }
        return null;
    }

    @Override
    public boolean updateTermById(BlacklistTerm term) throws TmException {
        try {
            SolrInputDocument doc = _adapter.buildDocumentFromBlacklistTerm(term);
            // No request is sent when the adapter builds no document; false tells the caller
            // nothing was stored.
            if (doc == null) {
                return false;
            }
            AddRequest req = new AddRequest();
            req.setCollection(_adapter.getCollection());
            req.addDoc(doc);
            _adapter.createUpdateParams(req);
            UpdateResponse res = _client.add(req);
            // The response goes to handleSingleException, and anything it throws is rethrown
            // through the catch below with the update message.
            ExceptionHelper.handleSingleException(res);
            return true;
        } catch (Exception e) {
            throw ExceptionHelper.processException(e, "Update term failed."); //$NON-NLS-1$
        }
    }

    @Override
    public BatchProcessResult updateTermsByIds(List<BlacklistTerm> terms) {
        AddRequest req = new AddRequest();
        req.setCollection(_adapter.getCollection());
        UpdateResponse res = null;
        TmBatchOperationException exc = new TmBatchOperationException("Add terms has partial success."); //$NON-NLS-1$
        int i = 0;
        int skipped = 0;
        for (BlacklistTerm term : terms) {
            try {
                SolrInputDocument doc = _adapter.buildDocumentFromBlacklistTerm(term);
                if (doc == null) {
                    skipped++;
                    req.addDoc(SolrBinder.makeSkipHistory());
                } else {
                    req.addDoc(doc);
                }
            } catch (Exception e) {
                req.addDoc(SolrBinder.makeSkipHistory());
                exc.addCause("Processing option error.", e, i); //$NON-NLS-1$
            }
            i++;
        }
        try {
            // An empty term list adds nothing, so no request is sent and res stays null when it
            // reaches makeBatchProcessResult.
            if (req.getDocSize() > 0) {
                _adapter.createUpdateParams(req);
                res = _client.add(req);
            }
        } catch (Exception e) {
            // A failed add reports the full term count with 0 as the second count, plus the
            // processed exception.
            return new BatchProcessResult(terms.size(), 0,
                    ExceptionHelper.processException(e, Messages.getString("SolrBlacklistUpdater.15")));
        }
        return ExceptionHelper.makeBatchProcessResult(terms.size(), skipped, res, exc);
    }

}
