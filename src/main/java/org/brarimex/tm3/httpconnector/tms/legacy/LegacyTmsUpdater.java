/*
 * Writes to and deletes from the legacy TMS Solr collection. Each public operation first checks
 * the adapter's read-only flag; if it is set, the operation returns false or an empty
 * BatchProcessResult without contacting Solr. Deletes send a DeleteRequest built from an
 * exact-match or concordance query. Updates turn each segment into a LegacyTmsUpdateDocument and
 * choose its id from the UpdateOption, through processOption and fillId, which may query Solr for
 * an existing id. Each document is then bound to a SolrInputDocument and sent in an AddRequest.
 * Batch updates share one id map, so a segment repeated in a batch resolves to one id.
 */
package org.brarimex.tm3.httpconnector.tms.legacy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.model.client.AddRequest;
import org.brarimex.foundation3.solr.model.client.DeleteRequest;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.ITmUpdater;
import org.brarimex.tm3.api.TmBatchOperationException;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmField;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.TmUpdateException;
import org.brarimex.tm3.api.TmUpdateRequest;
import org.brarimex.tm3.api.UpdateOption;

public class LegacyTmsUpdater implements ITmUpdater {

    /**
     * Not final, because setAdapter can replace it after construction.
     */
    private LegacyTmsConnectorAdapter _adapter;

    private ISolrClient _client;

    LegacyTmsUpdater(ISolrClient client, LegacyTmsConnectorAdapter adapter) {
        _client = client;
        _adapter = adapter;
    }

    @Override
    public boolean removeSegment(XliffSegment segment) throws TmException {
        try {

            if (_adapter.isReadOnly()) {
                return false;
            }

            DeleteRequest del = new DeleteRequest();

            del.setCollection(_adapter.getCollection());
            _adapter.createUpdateParams(del);
            _adapter.createExactMatchQuery(del, segment);
            _adapter.paramsToDelete(del);

            UpdateResponse res = _client.delete(del);
            LegacyQueryBuilderHelper.handleSingleException(res);

            return true;
        } catch (Exception e) {
            throw LegacyQueryBuilderHelper.processException(e, Messages.getString("SolrTmUpdater.3")); //$NON-NLS-1$
        }
    }

    @Override
    public boolean removeSegments(TmConcordanceQuery tmQuery) throws TmException {
        try {

            if (_adapter.isReadOnly()) {
                return false;
            }

            DeleteRequest query = new DeleteRequest();

            query.setCollection(_adapter.getCollection());
            _adapter.createConcordanceQuery(query, tmQuery);
            // A filter query is added only when a query object is given.
            if (tmQuery != null) {
                _adapter.createFilterQuery(query, tmQuery.getFilter());
            }
            _adapter.createUpdateParams(query);
            _adapter.paramsToDelete(query);

            UpdateResponse res = _client.delete(query);
            LegacyQueryBuilderHelper.handleSingleException(res);
            return true;
        } catch (Exception e) {
            throw LegacyQueryBuilderHelper.processException(e, Messages.getString("SolrTmUpdater.4")); //$NON-NLS-1$
        }
    }

    @Override
    public boolean updateSegment(XliffSegment segment, UpdateOption option) throws TmException {
        try {

            if (_adapter.isReadOnly()) {
                return false;
            }

            // Single updates pass no id map, so fillId always asks Solr and never reuses ids from
            // other calls.
            SolrInputDocument doc = LegacySolrBinder.makeSolrInputDocument(processOption(segment, option, null));

            // When no document results, nothing is sent and false is returned.
            if (doc == null) {
                return false;
            }

            AddRequest req = new AddRequest();

            req.setCollection(_adapter.getCollection());
            req.addDoc(doc);
            _adapter.createUpdateParams(req);

            UpdateResponse res = _client.add(req);
            LegacyQueryBuilderHelper.handleSingleException(res);
            return true;
        } catch (Exception e) {
            throw LegacyQueryBuilderHelper.processException(e, Messages.getString("SolrTmUpdater.0")); //$NON-NLS-1$
        }
    }

    @Override
    public BatchProcessResult updateSegments(List<XliffSegment> segments, UpdateOption option) {
        if (_adapter.isReadOnly()) {
            return new BatchProcessResult(0, 0, null);
        }
        return updateSegmentsInternal(segments, option, false);
    }

    @Override
    public BatchProcessResult updateSegments(TmUpdateRequest request) {
        if (_adapter.isReadOnly()) {
            return new BatchProcessResult(0, 0, null);
        }
        return updateSegmentsInternal(request.getElements(), request.getOption(), false);
    }

    /**
     * Derives the id for doc from an exact-match query on the segment, with or without attributes.
     * The query string keys currentBatchIds, so a repeat within a batch reuses the earlier id
     * without searching again. Otherwise Solr is asked for one document (_id_ and WORKGROUP_STRING
     * only, sorted on modification date, with the strict workgroup parameter), and its id is used
     * only when exactly one comes back. For two identical new segments, OVERWRITE gives both the
     * same fresh UUID; DONTOVERWRITE returns null for the second.
     */
    protected LegacyTmsUpdateDocument fillId(LegacyTmsUpdateDocument doc, Map<String, String> currentBatchIds,
            XliffSegment segment, boolean overwrite, boolean withAttributes) {

        SearchRequest query = new SearchRequest();
        query.setCollection(_adapter.getCollection());
        if (!withAttributes) {
            _adapter.createExactMatchQuery(query, segment);
        } else {
            _adapter.createExactMatchQueryWithAttributes(query, segment);
        }

        String id = null;
        // if we have already added the same segment in this batch, use
        // the existing id
        if (currentBatchIds != null && currentBatchIds.containsKey(query.getQuery())) {
            id = currentBatchIds.get(query.getQuery());
        } else {
            _adapter.createQueryParams(query, 0, 1, "_id_", "WORKGROUP_STRING");
            _adapter.createSort(query, TmField.MODIFICATION_DATE, false);
            _adapter.createStrictWorkgroupSearchParam(query);

            SolrDocumentList result = _client.search(query).getResults();

            if (result != null && result.size() == 1) {
                id = result.get(0).getFieldValue("_id_").toString();
                if (currentBatchIds != null) {
                    currentBatchIds.put(query.getQuery(), id);
                }
            }
        }

        // With no existing id, a fresh UUID is cached and the doc is written whether or not
        // overwrite is set.
        if (id == null) {
            id = makeNewId();
            if (currentBatchIds != null) {
                currentBatchIds.put(query.getQuery(), id);
            }
            doc.setId(id);
        } else {
            if (overwrite) {
                doc.setId(id);
            } else {
                // An existing id without overwrite yields null, telling the caller to write
                // nothing for this segment.
                return null;
            }
        }

        return doc;
    }

    /**
     * Each new id is a random type-4 UUID string.
     */
    protected String makeNewId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The document is built before the option is read, so even SKIP can throw TmParseException for
     * a segment the adapter cannot convert. The attribute variants differ only in matching
     * existing entries with attributes included.
     */
    protected LegacyTmsUpdateDocument processOption(XliffSegment segment, UpdateOption option,
            Map<String, String> currentBatchIds) throws TmParseException {

        LegacyTmsUpdateDocument doc = _adapter.buildDocumentFromSegment(segment);

        switch (option) {
        case SKIP:
            return null;
        case OVERWRITE:
            return fillId(doc, currentBatchIds, segment, true, false);
        case DONTOVERWRITE:
            return fillId(doc, currentBatchIds, segment, false, false);
        case OVERWRITE_WHEN_IDENTICAL_ATTRIBUTES:
            return fillId(doc, currentBatchIds, segment, true, true);
        case DONTOVERWRITE_WHEN_IDENTICAL_ATTRIBUTES:
            return fillId(doc, currentBatchIds, segment, false, true);
        // APPEND never looks up an existing entry and always writes under a new id.
        case APPEND:
            doc.setId(makeNewId());
            return doc;
        // Any option not listed falls through to return null.
        default:
            break;
        }

        return null;
    }

    protected void setAdapter(LegacyTmsConnectorAdapter adapter) {
        _adapter = adapter;
    }

    /**
     * Gathers one document per segment into a single AddRequest and sends it once after the loop.
     * Segments that yield no document or throw get a skip-history placeholder instead. Failures
     * are recorded in exc with the segment index i rather than stopping the loop. The measured
     * time includes the id lookups and the Solr add.
     */
    BatchProcessResult updateSegmentsInternal(List<XliffSegment> segments, UpdateOption option, boolean keepUserInfo) {
        long startTime = System.currentTimeMillis();

        AddRequest req = new AddRequest();

        req.setCollection(_adapter.getCollection());

        UpdateResponse res = null;
        TmBatchOperationException exc = new TmBatchOperationException(Messages.getString("SolrTmUpdater.5")); //$NON-NLS-1$
        int i = 0;
        int skipped = 0;

        // Lives only for this call; fillId fills it so repeated segments in the batch share an id.
        Map<String, String> currentBatchIds = new HashMap<>();

        for (XliffSegment segment : segments) {
            try {

                SolrInputDocument doc = LegacySolrBinder.makeSolrInputDocument(
                        processOption(segment, option, currentBatchIds));

                if (doc == null) {
                    skipped++;
                    req.addDoc(LegacySolrBinder.makeSkipHistory());
                } else {
                    req.addDoc(doc);
                }
            } catch (Exception e) {

                // A failed segment is not counted in skipped; it is reported only through exc.
                req.addDoc(LegacySolrBinder.makeSkipHistory());
                exc.addCause(Messages.getString("SolrTmUpdater.6"), e, i); //$NON-NLS-1$
            }

            i++;
        }

        try {
            // With an empty segment list nothing is sent, and res stays null for
            // makeBatchProcessResult.
            if (req.getDocSize() > 0) {
                _adapter.createUpdateParams(req);
                res = _client.add(req);
            }
        } catch (Exception e) {
            // If the add fails, the whole batch is reported through one TmUpdateException, and the
            // per-segment causes in exc are not returned.
            return new BatchProcessResult(segments.size(), 0,
                    new TmUpdateException(Messages.getString("SolrTmUpdater.7"), e)); //$NON-NLS-1$
        }

        BatchProcessResult batchRes = LegacyQueryBuilderHelper.makeBatchProcessResult(segments.size(), skipped, res,
                exc);

        //put response time in result
        batchRes.addExecutionTime(_adapter.getConnectionName(),
                new ExecutionTime(System.currentTimeMillis() - startTime, -1));
        return batchRes;
    }

}
