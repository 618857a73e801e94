/*
 * Reads and edits the segments of one Solr translation-memory collection. Each method builds a
 * search, delete or add request aimed at the adapter's collection and lets the adapter fill in the
 * query, filter, paging, sort and update parameters. The client runs the request, and the adapter
 * maps the stored documents back to XliffTmSegment objects. Client and adapter are copied from the
 * connector at construction. Every writing method checks the adapter's read-only flag first and
 * returns false or an empty BatchProcessResult instead of sending anything. Batch methods report
 * client failures inside the BatchProcessResult rather than throwing.
 */
package org.brarimex.tm3.solr.tm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.ISolrResultIterator;
import org.brarimex.foundation3.solr.binder.BaseSolrDocument;
import org.brarimex.foundation3.solr.binder.SolrBinder;
import org.brarimex.foundation3.solr.model.client.AddRequest;
import org.brarimex.foundation3.solr.model.client.DeleteRequest;
import org.brarimex.foundation3.solr.model.client.DeleteResponse;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.foundation3.solr.model.client.SearchResponse;
import org.brarimex.foundation3.solr.util.SolrExceptionMapper;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ITmBrowser;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.TmBatchOperationException;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmField;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.solr.tm.model.SolrTmFieldConstants;
import org.brarimex.tm3.solr.tm.model.SolrTmSearchDocument;
import org.brarimex.tm3.solr.util.ExceptionHelper;
import org.brarimex.tm3.solr.util.SolrFieldNameHelper;
import org.brarimex.tm3.solr.util.TimeMeasureDebugWrapper;

public class SolrTmBrowser implements ITmBrowser {
    private static final Log LOG = LogFactory.getLog(SolrTmBrowser.class);

    /**
     * Page size used when browseSegments is called without a query.
     */
    private static final int DEFAULT_BROWSE_MAX_RESULTS = 50;

    private ISolrClient _client;
    private SolrTmRequestAdapter _adapter;

    /**
     * The adapter is captured here, so a later reconnect on the connector does not reach this
     * browser.
     */
    protected SolrTmBrowser(AbstractSolrTmConnector<?> connector) {
        _client = connector.getClient();
        _adapter = connector.getAdapter();
    }

    @Override
    public Page<XliffTmSegment> browseSegments(TmField tmField,
            boolean ascending, TmConcordanceQuery query) throws TmException {
        try {
            SolrTmRequestAdapter adapter = getAdapter();
            SearchRequest solrQuery = new SearchRequest();
            solrQuery.setCollection(adapter.getCollection());
            // Called even when the query is null; only the filter and the paging below depend on a
            // non-null query.
            adapter.createConcordanceQuery(solrQuery, query);
            int offset = 0;
            if (query != null) {
                adapter.createFilterQuery(solrQuery, query.getFilter());
                offset = query.getOffset();
                // Offset and page size come from the caller's query. The offset is kept in a local
                // so it can be echoed into the returned Page.
                adapter.createQueryParams(solrQuery, offset,
                        query.getMaxResults(),
                        SolrTmFieldConstants.STANDARD_RETURN_SET);
            } else {
                adapter.createQueryParams(solrQuery, offset,
                        DEFAULT_BROWSE_MAX_RESULTS,
                        SolrTmFieldConstants.STANDARD_RETURN_SET);
            }
            adapter.createSort(solrQuery, tmField, ascending);

            // The search runs inside a callback so TimeMeasureDebugWrapper can time it against
            // this class's log.
            SearchResponse response = TimeMeasureDebugWrapper.execute(LOG,
                    Messages.getString("SolrTmBrowser.18"),
                    new TimeMeasureDebugWrapper
                            .ExecutionCallback<SearchResponse>() {
                        public SearchResponse call() {
                            return getClient().search(solrQuery);
                        }
                    });

            List<XliffTmSegment> segments = new ArrayList<XliffTmSegment>();
            List<SolrTmSearchDocument> docs = response
                    .getBeans(SolrTmSearchDocument.class);
            // An empty result still reports numFound and the requested offset.
            if (CollectionUtils.isEmpty(docs))
                return new Page<XliffTmSegment>(
                        (int) response.getResults().getNumFound(), offset, 0,
                        new ArrayList<XliffTmSegment>(0));

            for (SolrTmSearchDocument doc : docs) {
                segments.add(adapter.buildSegmentFromSearchDocument(doc));
            }
            // Example: numFound 120, offset 100 and page size 50 return 20 documents, giving
            // Page(120, 100, 20, segments). The total is cast from long to int.
            return new Page<XliffTmSegment>(
                    (int) response.getResults().getNumFound(), offset,
                    segments.size(), segments);
        } catch (Exception e) {
            // Any failure, including one raised while the adapter converts documents, is wrapped
            // as a TmException.
            throw ExceptionHelper.processException(e,
                    Messages.getString("SolrTmBrowser.5"));
        }
    }

    @Override
    public boolean clearHistoryById(String id) throws TmException {
        if (getAdapter().isReadOnly())
            return false;

        // The clear-history marker is sent as an added document. The result is true when the
        // response carries no update exception. An exception thrown by the client is not caught
        // here.
        return !SolrExceptionMapper.hasUpdateException(
                addDocInternal(SolrBinder.makeClearHistory(id)).getResponse());
    }

    @Override
    public long countSegments() throws TmException {
        // Passes no query, so no filter is added.
        return countSegments(null);
    }

    @Override
    public long countSegments(TmConcordanceQuery tmQuery) throws TmException {
        SolrTmRequestAdapter adapter = getAdapter();
        SearchRequest query = new SearchRequest();
        query.setCollection(adapter.getCollection());
        adapter.createConcordanceQuery(query, tmQuery);
        // Zero rows are requested because only numFound is read; no documents need to come back.
        adapter.createQueryParams(query, 0, 0);
        if (tmQuery != null)
            adapter.createFilterQuery(query, tmQuery.getFilter());

        try {
            return getClient().search(query).getResults().getNumFound();
        } catch (Exception e) {
            throw ExceptionHelper.processException(e,
                    Messages.getString("SolrTmBrowser.19"));
        }
    }

    @Override
    public Map<String, String> findAttributesBySegmentId(String id)
            throws TmException {
        try {
            // A null id yields null instead of an exception.
            if (id == null)
                return null;

            SolrTmRequestAdapter adapter = getAdapter();
            SearchRequest query = new SearchRequest();
            query.setCollection(adapter.getCollection());
            adapter.createIdQuery(query, id);
            // Fetches at most one document and only its stored attribute string.
            adapter.createQueryParams(query, 0, 1,
                    "ATTRIBUTE_STRING_STORE");
            SolrDocumentList result = getClient().search(query).getResults();
            // An unknown id gives null, not an empty map.
            if (result.size() <= 0)
                return null;

            // The stored value is one string that SolrFieldNameHelper.explodeAttributes splits
            // into a map. A document without that field makes getFieldValue return null, and the
            // resulting exception ends up in the catch below.
            return SolrFieldNameHelper
                    .explodeAttributes(result.get(0)
                            .getFieldValue("ATTRIBUTE_STRING_STORE")
                            .toString());
        } catch (Exception e) {
            throw ExceptionHelper.processException(e,
                    Messages.getString("SolrTmBrowser.6"));
        }
    }

    @Override
    public List<XliffTmSegment> findHistoryBySegmentId(String id)
            throws TmException {
        try {
            if (id == null)
                return null;

            SolrTmRequestAdapter adapter = getAdapter();
            SearchRequest query = new SearchRequest();
            query.setCollection(adapter.getCollection());

            adapter.createIdQuery(query, id);
            // Asks for the single matching document together with its history fields.
            // SolrBinder.makeHistoryResults turns that response into search documents for the
            // adapter to convert.
            adapter.createQueryParams(query, 0, 1, "[history]", "_history_");

            List<SolrTmSearchDocument> result = SolrBinder
                    .makeHistoryResults(SolrTmSearchDocument.class,
                            getClient().search(query));

            return adapter.buildSegmentsFromSearchDocuments(result);
        } catch (Exception e) {
            throw ExceptionHelper.processException(e,
                    Messages.getString("SolrTmBrowser.7"));
        }
    }

    @Override
    public XliffTmSegment findSegmentById(String id) throws TmException {
        try {
            if (id == null)
                return null;

            SolrTmRequestAdapter adapter = getAdapter();
            SearchRequest query = new SearchRequest();
            query.setCollection(adapter.getCollection());

            adapter.createIdQuery(query, id);
            adapter.createQueryParams(query, 0, 1,
                    SolrTmFieldConstants.STANDARD_RETURN_SET);

            List<SolrTmSearchDocument> result = getClient().search(query)
                    .getBeans(SolrTmSearchDocument.class);
            // An unknown id gives null.
            if (CollectionUtils.isEmpty(result))
                return null;

            return adapter.buildSegmentFromSearchDocument(result.get(0));
        } catch (Exception e) {
            throw ExceptionHelper.processException(e,
                    Messages.getString("SolrTmBrowser.8"));
        }
    }

    @Override
    public boolean removeSegmentById(String id) throws TmException {
        try {
            // The read-only check comes before the null-id check, so a read-only browser returns
            // false for any id.
            if (getAdapter().isReadOnly())
                return false;

            if (id == null)
                return false;

            SolrTmRequestAdapter adapter = getAdapter();
            DeleteRequest query = new DeleteRequest();
            query.setCollection(adapter.getCollection());
            adapter.createIdQuery(query, id);
            adapter.createUpdateParams(query);
            DeleteResponse res = getClient().delete(query);
            // Errors reported in the delete response are passed to ExceptionHelper; reaching the
            // return means none was raised.
            ExceptionHelper.handleSingleException(res);
            return true;
        } catch (Exception e) {
            throw ExceptionHelper.processException(e,
                    Messages.getString("SolrTmBrowser.9"));
        }
    }

    @Override
    public BatchProcessResult removeSegmentsByIds(List<String> ids) {
        // Nothing is sent: zero counts and no error.
        if (getAdapter().isReadOnly())
            return new BatchProcessResult(0, 0, null);

        UpdateResponse res = null;

        SolrTmRequestAdapter adapter = getAdapter();
        DeleteRequest query = new DeleteRequest();
        query.setCollection(adapter.getCollection());
        adapter.createUpdateParams(query);
        query.setIds(ids);
        try {
            // All ids go in one delete request.
            res = getClient().delete(query);
        } catch (Exception e) {
            // A failure in the client call is returned as a TmException inside the result, with
            // zero counts, instead of being thrown.
            return new BatchProcessResult(0, 0, new TmException(
                    Messages.getString("SolrTmBrowser.1"), e));
        }
        TmBatchOperationException exc = new TmBatchOperationException(
                Messages.getString("SolrTmBrowser.10"));
        // The attempted count is the full size of the id list. ExceptionHelper combines that
        // count, the response and the prepared batch exception into the result.
        return ExceptionHelper.makeBatchProcessResult(ids.size(), 0, res, exc);
    }

    @Override
    public boolean revertSegmentById(String id, Integer historyId)
            throws TmException {
        if (getAdapter().isReadOnly())
            return false;

        // Sends a revert-history document for the given id and history entry; true when the
        // response carries no update exception.
        return !SolrExceptionMapper.hasUpdateException(addDocInternal(
                SolrBinder.makeRevertHistory(id, historyId)).getResponse());
    }

    @Override
    public BatchProcessResult rollbackSession(String session) {
        // A null or empty session name does nothing and reports zero counts.
        if (getAdapter().isReadOnly() || StringUtils.isEmpty(session))
            return new BatchProcessResult(0, 0, null);

        SolrTmRequestAdapter adapter = getAdapter();
        ISolrClient client = getClient();
        SearchRequest query = new SearchRequest();
        query.setCollection(adapter.getCollection());

        adapter.createSessionQuery(query, session, false);
        // Only the id field is fetched, in pages of the adapter's rollback batch size, sorted by
        // ID so the iterator walks the matches in a fixed order.
        adapter.createQueryParams(query, 0, adapter.getRollbackBatchSize(),
                "_id_");
        adapter.createSort(query, TmField.ID, true);

        ISolrResultIterator iterator = client.iterator(query);
        int counter = 0;
        TmBatchOperationException exc = new TmBatchOperationException(
                Messages.getString("SolrTmBrowser.12"));
        UpdateResponse res = null;
        try {
            while (iterator.hasNext()) {
                // Each iterator step yields one page of ids. Each id becomes a revert-last-history
                // document, and one add request carries a whole page.
                List<BaseSolrDocument> idDocs = SolrBinder.makeQueryResults(
                        BaseSolrDocument.class, iterator.next());
                if (CollectionUtils.isEmpty(idDocs))
                    continue;

                AddRequest req = new AddRequest();
                for (BaseSolrDocument idDoc : idDocs) {
                    req.addDoc(
                            SolrBinder.makeRevertLastHistory(idDoc.getId()));
                }
                res = updateDocsInternal(req);
                // Stops at the first page whose response reports an update exception. That page is
                // not counted, and res keeps its response for the final result.
                if (SolrExceptionMapper.hasUpdateException(res.getResponse()))
                    break;
                // Counts documents from pages that were accepted. With a batch size of 100 and 250
                // matches, a failure on the third page leaves the counter at 200.
                counter += req.getDocSize();
            }
        } catch (Exception e) {
            // On an exception, the pages already sent are reported in both counts.
            return new BatchProcessResult(counter, counter,
                    ExceptionHelper.processException(e,
                            Messages.getString("SolrTmBrowser.11")));
        }
        // The session-wide delete runs after the loop whether it finished or stopped early. Unlike
        // the search above, the session query here is built with true.
        DeleteRequest deleteQuery = new DeleteRequest();
        deleteQuery.setCollection(adapter.getCollection());
        adapter.createSessionQuery(deleteQuery, session, true);
        adapter.createUpdateParams(deleteQuery);
        adapter.paramsToDelete(deleteQuery);
        try {
            ExceptionHelper.handleSingleException(client.delete(deleteQuery));
        } catch (Exception e) {
            // A failure of the delete is reported with zero counts, whatever number of reverts was
            // sent before it.
            return new BatchProcessResult(0, 0,
                    ExceptionHelper.processException(e,
                            Messages.getString("SolrTmBrowser.2")));
        }
        // res is the response of the last page sent, or null if the session matched no documents.
        return ExceptionHelper.makeBatchProcessResult(counter, 0, res, exc);
    }

    @Override
    public boolean updateSegmentById(XliffTmSegment segment) throws TmException {
        if (getAdapter().isReadOnly())
            return false;

        SolrInputDocument doc = getAdapter().buildDocumentFromSegment(segment);
        // The built document is marked with _revision_ set to add before it is sent.
        doc.setField("_revision_", "add");
        return !SolrExceptionMapper.hasUpdateException(
                addDocInternal(doc).getResponse());
    }

    @Override
    public BatchProcessResult updateSegmentsByIds(List<XliffTmSegment> segments) {
        if (getAdapter().isReadOnly())
            return new BatchProcessResult(0, 0, null);

        AddRequest req = new AddRequest();
        // Every segment goes into one add request, with no batching, unlike rollbackSession.
        for (XliffTmSegment segment : segments) {
            SolrInputDocument doc = getAdapter()
                    .buildDocumentFromSegment(segment);
            doc.setField("_revision_", "add");
            req.addDoc(doc);
        }
        UpdateResponse res = null;
        try {
            res = updateDocsInternal(req);
        } catch (Exception e) {
            return new BatchProcessResult(0, 0,
                    ExceptionHelper.processException(e,
                            Messages.getString("SolrTmBrowser.3")));
        }
        TmBatchOperationException exc = new TmBatchOperationException(
                Messages.getString("SolrTmBrowser.13"));
        // The attempted count is the number of segments given.
        return ExceptionHelper.makeBatchProcessResult(segments.size(), 0, res,
                exc);
    }

    /**
     * Wraps a single document in an add request so that single-item writes share the batch path.
     */
    private UpdateResponse addDocInternal(SolrInputDocument doc) {
        AddRequest req = new AddRequest();
        req.addDoc(doc);
        return updateDocsInternal(req);
    }

    private UpdateResponse updateDocsInternal(AddRequest req) {
        // Every add gets the adapter's collection and update parameters here, so callers only have
        // to add documents.
        req.setCollection(getAdapter().getCollection());
        getAdapter().createUpdateParams(req);
        return TimeMeasureDebugWrapper.execute(LOG,
                Messages.getString("SolrTmBrowser.21"),
                new TimeMeasureDebugWrapper.ExecutionCallback<UpdateResponse>() {
                    public UpdateResponse call() {
                        return getClient().add(req);
                    }
                });
    }

    protected SolrTmRequestAdapter getAdapter() {
        return _adapter;
    }

    protected void setAdapter(SolrTmRequestAdapter adapter) {
        _adapter = adapter;
    }

    protected ISolrClient getClient() {
        return _client;
    }

    protected void setClient(ISolrClient client) {
        _client = client;
    }
}
