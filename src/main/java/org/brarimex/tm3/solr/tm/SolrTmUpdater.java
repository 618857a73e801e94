/*
 * Writes and deletes TM segments in the Solr collection. Single and batch updates both go through
 * a SolrTmUpdateHandler, which turns segments into Solr documents for an AddRequest; deletions
 * build a DeleteRequest from an exact-match or a concordance query. Every write method checks the
 * adapter's read-only flag first and then returns without contacting Solr. The handler's
 * keep-newer flag is shared state: updateSegments(TmUpdateRequest) sets it, and it stays in effect
 * for later calls that do not set it.
 */
package org.brarimex.tm3.solr.tm;

import java.util.List;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrTmUpdater implements ITmUpdater
{
    private static final Logger LOG = LoggerFactory.getLogger(SolrTmUpdater.class);

    private SolrTmRequestAdapter _adapter;

    private ISolrClient _client;

    private IConnector _connector;

    private SolrTmUpdateHandler _updateHandler;

    SolrTmUpdater(AbstractSolrTmConnector<?> connector)
    {
        _connector = connector;
        _client = connector.getClient();
        _adapter = connector.getAdapter();
        // One update handler serves this updater, bound to the client and adapter captured here.
        _updateHandler = SolrTmUpdateHandler.getInstance(_client, _adapter);
    }

    @Override
    public boolean removeSegment(XliffSegment segment) throws TmException
    {
        try
        {
            // Read-only is reported as false, not as an exception.
            if (getAdapter().isReadOnly())
            {
                return false;
            }

            DeleteRequest del = new DeleteRequest();
            del.setCollection(getAdapter().getCollection());

            // The update params and the exact-match query are set on the request before
            // paramsToDelete is applied.
            getAdapter().createUpdateParams(del);
            getAdapter().createExactMatchQuery(del, segment);
            getAdapter().paramsToDelete(del);

            UpdateResponse res = getClient().delete(del);

            // Any exception raised here or by the delete, including one from
            // handleSingleException, is wrapped by the catch with the removal message.
            ExceptionHelper.handleSingleException(res);
        }
        catch (Exception e)
        {
            throw ExceptionHelper.processException(e, Messages.getString("SolrTmUpdater.3")); //$NON-NLS-1$
        }

        return true;
    }

    @Override
    public boolean removeSegments(final TmConcordanceQuery tmQuery) throws TmException
    {
        try
        {
            if (getAdapter().isReadOnly())
            {
                return false;
            }

            final SolrTmRequestAdapter adapter = getAdapter();
            final DeleteRequest query = new DeleteRequest();

            query.setCollection(adapter.getCollection());
            adapter.createConcordanceQuery(query, tmQuery);

            // A filter is added only when a query object is given.
            if (tmQuery != null)
            {
                adapter.createFilterQuery(query, tmQuery.getFilter());
            }
            adapter.createUpdateParams(query);
            adapter.paramsToDelete(query);

            // The delete runs inside TimeMeasureDebugWrapper, which times it and logs through LOG
            // under the given message.
            UpdateResponse res = TimeMeasureDebugWrapper.execute(LOG,
                    Messages.getString("SolrTmUpdater.11"),
                    new TimeMeasureDebugWrapper.ExecutionCallback<UpdateResponse>()
                    {
                        @Override
                        public UpdateResponse call()
                        {
                            return getClient().delete(query);
                        }
                    });

            ExceptionHelper.handleSingleException(res);
        }
        catch (Exception e)
        {
            throw ExceptionHelper.processException(e, Messages.getString("SolrTmUpdater.4")); //$NON-NLS-1$
        }

        return true;
    }

    @Override
    public boolean updateSegment(XliffSegment segment, UpdateOption updateOption) throws TmException
    {
        try
        {
            if (getAdapter().isReadOnly())
            {
                return false;
            }

            // A null document from the handler sends nothing and returns false.
            SolrInputDocument doc = _updateHandler.processOperation(segment, updateOption, null);

            if (doc == null)
            {
                return false;
            }

            final AddRequest req = new AddRequest();
            req.setCollection(getAdapter().getCollection());
            req.addDoc(doc);

            getAdapter().createUpdateParams(req);

            UpdateResponse res = TimeMeasureDebugWrapper.execute(LOG,
                    Messages.getString("SolrTmUpdater.12"),
                    new TimeMeasureDebugWrapper.ExecutionCallback<UpdateResponse>()
                    {
                        @Override
                        public UpdateResponse call()
                        {
                            return getClient().add(req);
                        }
                    });

            ExceptionHelper.handleSingleException(res);
        }
        catch (Exception e)
        {
            throw ExceptionHelper.processException(e, Messages.getString("SolrTmUpdater.0")); //$NON-NLS-1$
        }

        return true;
    }

    @Override
    public BatchProcessResult updateSegments(List<XliffSegment> elements, UpdateOption updateOption)
    {
        // This overload leaves the handler's keep-newer flag as the last TmUpdateRequest set it.
        return updateInternal(elements, updateOption);
    }

    @Override
    public BatchProcessResult updateSegments(TmUpdateRequest request)
    {
        // The flag is set on the shared handler before processing and stays set after this call.
        _updateHandler.setKeepNewer(request.isKeepNewer());
        return updateInternal(request.getElements(), request.getOption());
    }

    private BatchProcessResult updateInternal(List<XliffSegment> segments, UpdateOption updateOption)
    {
        if (getAdapter().isReadOnly())
        {
            return new BatchProcessResult(0, 0, null);
        }

        long start = System.currentTimeMillis();
        UpdateResponse res = null;

        // processRequest returns the AddRequest holding the built documents, an Integer and any
        // batch exception; the last two go unchanged to makeBatchProcessResult.
        SolrTmUpdateHandler.Triple<AddRequest, Integer, TmBatchOperationException> result = _updateHandler.processRequest(segments,
                updateOption);

        try
        {
            // Solr is called only if documents were built; otherwise res stays null and the result
            // is made from the handler's outcome alone.
            if (result.getFirst().getDocSize() > 0)
            {
                getAdapter().createUpdateParams(result.getFirst());
                res = getClient().add(result.getFirst());
            }
        }
        catch (Exception e)
        {
            // When the add fails, the batch's full segment count is returned with 0 and the
            // wrapped failure, and no execution time is recorded.
            return new BatchProcessResult(segments.size(), 0,
                    new TmUpdateException(Messages.getString("SolrTmUpdater.7"), e)); //$NON-NLS-1$
        }

        BatchProcessResult batchRes = ExceptionHelper.makeBatchProcessResult(segments.size(), result.getSecond(), res,
                result.getThird());

        // Server time is -1 since no QTime is taken; elapsed time includes document building and
        // the add.
        batchRes.addExecutionTime(getAdapter().getServerName(),
                new ExecutionTime(System.currentTimeMillis() - start, -1));

        return batchRes;
    }

    protected SolrTmRequestAdapter getAdapter()
    {
        return _adapter;
    }

    protected ISolrClient getClient()
    {
        return _client;
    }

    protected IConnector getConnector()
    {
        return _connector;
    }
}
