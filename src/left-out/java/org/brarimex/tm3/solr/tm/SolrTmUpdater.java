/*
 * Writes segments to, and deletes them from, the Solr collection behind a TM. Single deletes and
 * updates build a `DeleteRequest` or `AddRequest` through the request adapter, send it with the
 * client and check the response with `ExceptionHelper`. Batch updates go through
 * `SolrTmUpdateHandler`, which turns the segments into one `AddRequest` plus an integer and
 * collected errors; the updater sends the request and merges everything into a
 * `BatchProcessResult`. With a read-only adapter, every write method returns false or an empty 0/0
 * result without contacting the server. The update handler's keep-newer flag is set per
 * `TmUpdateRequest` and persists for later calls.
 */
package org.brarimex.tm3.solr.tm;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.model.client.AddRequest;
import org.brarimex.foundation3.solr.model.client.DeleteRequest;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.ITmUpdater;
import org.brarimex.tm3.api.TmBatchOperationException;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmUpdateException;
import org.brarimex.tm3.api.TmUpdateRequest;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.solr.tm.util.SolrTmUpdateHandler;
import org.brarimex.tm3.solr.util.ExceptionHelper;
import org.brarimex.tm3.solr.util.TimeMeasureDebugWrapper;
import org.restlet.util.Triple;

public class SolrTmUpdater implements ITmUpdater {

    private static final Log       LOG  = LogFactory
                                                .getLog(SolrTmUpdater.class);

    private SolrTmRequestAdapter _adapter;

    private ISolrClient          _client;

    private IConnector             _connector;

    /**
     * Shared by every call on this updater, so the keep-newer flag set by one
     * `updateSegments(TmUpdateRequest)` call stays in effect for later single and batch updates.
     */
    private SolrTmUpdateHandler    _updateHandler;

    SolrTmUpdater(AbstractSolrTmConnector<?> connector) {
        _connector = connector;
        _client = connector.getClient();
        _adapter = connector.getAdapter();

        // The handler is bound to the client and adapter captured here; later adapter changes on
        // the connector do not reach it.
        _updateHandler = SolrTmUpdateHandler.getInstance(_client, _adapter);
    }

    @Override // from ITmUpdater
    public boolean removeSegment(XliffSegment segment) throws TmException {
        try {
            if (getAdapter().isReadOnly()) {
                return false;
            }
            DeleteRequest del = new DeleteRequest();
            del.setCollection(getAdapter().getCollection());
            // Update parameters come first, then the exact-match query for the segment, then
            // `paramsToDelete` turns the gathered parameters into the delete.
            getAdapter().createUpdateParams(del);
            getAdapter().createExactMatchQuery(del, segment);
            getAdapter().paramsToDelete(del);
            UpdateResponse res = getClient().delete(del);
            ExceptionHelper.handleSingleException(res);
            return true;
        } catch (Exception e) {
            throw ExceptionHelper.processException(e,
                    Messages.getString("SolrTmUpdater.3")); //$NON-NLS-1$
        }
    }

    @Override // from ITmUpdater
    public boolean removeSegments(TmConcordanceQuery tmQuery)
            throws TmException {
        try {
            if (getAdapter().isReadOnly()) {
                return false;
            }
            SolrTmRequestAdapter adapter = getAdapter();
            final DeleteRequest query = new DeleteRequest();
            query.setCollection(adapter.getCollection());
            adapter.createConcordanceQuery(query, tmQuery);
            // The filter is applied only for a non-null query, while the concordance query itself
            // is built from whatever was passed.
            if (tmQuery != null) {
                adapter.createFilterQuery(query, tmQuery.getFilter());
            }
            adapter.createUpdateParams(query);
            adapter.paramsToDelete(query);
            // The delete runs inside the timing wrapper, which logs its duration under the given
            // message key.
            final UpdateResponse res = TimeMeasureDebugWrapper
                    .execute(LOG, Messages.getString("SolrTmUpdater.11"), //$NON-NLS-1$
                            new TimeMeasureDebugWrapper.ExecutionCallback<UpdateResponse>() {
                                @Override
                                public UpdateResponse call() {
                                    return getClient().delete(query);
                                }
                            });
            ExceptionHelper.handleSingleException(res);
            return true;
        } catch (Exception e) {
            throw ExceptionHelper.processException(e,
                    Messages.getString("SolrTmUpdater.4")); //$NON-NLS-1$
        }
    }

    @Override // from ITmUpdater
    public boolean updateSegment(XliffSegment segment, UpdateOption option)
            throws TmException {
        try {
            if (getAdapter().isReadOnly()) {
                return false;
            }
            SolrInputDocument doc = _updateHandler.processOperation(segment,
                    option, null);
            // A null document from the handler means nothing is to be written, so no request is
            // sent and the result is false.
            if (doc == null) {
                return false;
            }

            final AddRequest req = new AddRequest();
            req.setCollection(getAdapter().getCollection());
            req.addDoc(doc);
            getAdapter().createUpdateParams(req);
            final UpdateResponse res = TimeMeasureDebugWrapper
                    .execute(LOG, Messages.getString("SolrTmUpdater.12"), //$NON-NLS-1$
                            new TimeMeasureDebugWrapper.ExecutionCallback<UpdateResponse>() {
                                @Override
                                public UpdateResponse call() {
                                    return getClient().add(req);
                                }
                            });
            ExceptionHelper.handleSingleException(res);
            return true;
        } catch (Exception e) {
            throw ExceptionHelper.processException(e,
                    Messages.getString("SolrTmUpdater.0")); //$NON-NLS-1$
        }
    }

    @Override // from ITmUpdater
    public BatchProcessResult updateSegments(List<XliffSegment> segments,
            UpdateOption option) {
        // This overload leaves the handler's keep-newer flag as the last `TmUpdateRequest` call
        // set it.
        return updateInternal(segments, option);
    }

    @Override // from ITmUpdater
    public BatchProcessResult updateSegments(TmUpdateRequest request) {
        // The flag is set even when the TM is read-only, and it remains on the shared handler
        // after this call.
        _updateHandler.setKeepNewer(request.isKeepNewer());

        return updateInternal(request.getElements(), request.getOption());
    }

    private BatchProcessResult updateInternal(List<XliffSegment> segments,
            UpdateOption option) {
        if (getAdapter().isReadOnly()) {
            return new BatchProcessResult(0, 0, null);
        }

        long start = System.currentTimeMillis();
        UpdateResponse res = null;
        // The handler returns the add request to send, an integer passed on to the result, and the
        // per-segment errors it collected.
        Triple<AddRequest, Integer, TmBatchOperationException> result = _updateHandler
                .processRequest(segments, option);
        try {
            // The add is skipped when no documents were produced; `res` then stays null and is
            // passed as such when the result is built.
            if (result.getFirst().getDocSize() > 0) {
                getAdapter().createUpdateParams(result.getFirst());
                res = getClient().add(result.getFirst());
            }
        } catch (Exception e) {
            // A send failure reports the whole batch size with 0 and a `TmUpdateException`,
            // without the handler's collected errors.
            return new BatchProcessResult(segments.size(), 0,
                    new TmUpdateException(
                            Messages.getString("SolrTmUpdater.7"), e)); //$NON-NLS-1$
        }

        BatchProcessResult batchRes = ExceptionHelper.makeBatchProcessResult(
                segments.size(), result.getSecond(), res, result.getThird());

        // Only wall-clock time is recorded; the server time is -1.
        batchRes.addExecutionTime(getAdapter().getServerName(),
                new ExecutionTime(System.currentTimeMillis() - start, -1));
        return batchRes;
    }

    protected SolrTmRequestAdapter getAdapter() {
        return _adapter;
    }

    protected ISolrClient getClient() {
        return _client;
    }

    protected IConnector getConnector() {
        return _connector;
    }

}
