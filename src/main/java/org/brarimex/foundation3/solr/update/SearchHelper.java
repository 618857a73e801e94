/*
 * Runs searches against the index while an add command is being processed, and decides whether the
 * local core should handle that add as leader of its slice. search reads q, rows, start, sort and
 * fq settings from a context NamedList and parses them through a request bound to the searcher it
 * is given; fillFilterList turns the fq entries into filter queries. searcher either borrows the
 * core's current searcher or forces a soft commit first, so the result can see recent adds; the
 * caller owns the returned reference and must decref it. isLeader asks the ZooKeeper cluster state
 * only when the container is ZooKeeper-aware.
 */
package org.brarimex.foundation3.solr.update;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.lucene.search.Query;
import org.apache.solr.cloud.CloudDescriptor;
import org.apache.solr.cloud.ZkController;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.cloud.DocCollection;
import org.apache.solr.common.cloud.DocRouter;
import org.apache.solr.common.cloud.ImplicitDocRouter;
import org.apache.solr.common.cloud.Replica;
import org.apache.solr.common.cloud.Slice;
import org.apache.solr.common.cloud.ZooKeeperException;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.CoreDescriptor;
import org.apache.solr.request.SolrQueryRequestBase;
import org.apache.solr.search.DocList;
import org.apache.solr.search.QParser;
import org.apache.solr.search.SolrIndexSearcher;
import org.apache.solr.search.SortSpec;
import org.apache.solr.search.SyntaxError;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.CommitUpdateCommand;
import org.apache.solr.update.DirectUpdateHandler2;
import org.apache.solr.update.UpdateLog;
import org.apache.solr.util.RefCounted;

/**
 * <code>SearchHelper</code> is utility to search the index during an update
 * and to detect the 'leader' of the target slice.
 */
class SearchHelper {

    /**
     * Walks value recursively: a NamedList contributes only its "fq" entries, collections and
     * arrays contribute each element, and any other non-null value is parsed as a query string
     * with the default parser and appended to filters; empty strings are skipped. Example: a
     * context holding q=x and fq=["a:1","b:2"] adds two filter queries and ignores q.
     */
    static void fillFilterList(Object value, List<Query> filters, SolrQueryRequestBase req) throws SyntaxError {
        if (value == null) {
            return;
        }

        if (value instanceof NamedList) {
            NamedList<?> context = (NamedList) value;
            for (int i = 0; i < context.size(); i++) {
                String n = context.getName(i);
                if ("fq".equals(n)) {
                    fillFilterList(context.getVal(i), filters, req);
                }
            }
        } else if (value instanceof Collection) {
            for (Object obj : (Collection) value) {
                fillFilterList(obj, filters, req);
            }
        } else if (value instanceof Object[]) {
            for (Object obj : (Object[]) value) {
                fillFilterList(obj, filters, req);
            }
        } else {
            String str = value.toString();
            if (str != null && str.length() > 0) {
                QParser fqp = QParser.getParser(str, null, req);
                filters.add(fqp.getQuery());
            }
        }
    }

    /**
     * Without ZooKeeper every core counts as leader. In cloud mode it throws SERVICE_UNAVAILABLE
     * when the container is shutting down, the session is likely expired or the collection does
     * not use the implicit router, and BAD_REQUEST when the router finds no target slice for the
     * document and request params.
     */
    static boolean isLeader(AddUpdateCommand cmd) {
        CoreDescriptor coreDesc = cmd.getReq().getCore().getCoreDescriptor();
        CoreContainer coreContainer = coreDesc.getCoreContainer();
        if (!coreContainer.isZooKeeperAware()) {
            return true;
        }

        ZkController zkController = coreContainer.getZkController();
        CloudDescriptor cloudDesc = coreDesc.getCloudDescriptor();
        if (coreContainer.isShutDown() || (zkController.getZkClient().getConnectionManager()).isLikelyExpired()) {
            throw new SolrException(SolrException.ErrorCode.SERVICE_UNAVAILABLE,
                    Messages.getString("LeaderDetectionHelper.0"));
        }

        String collection = cloudDesc.getCollectionName();
        DocCollection coll = zkController.getClusterState().getCollection(collection);

        DocRouter router = coll.getRouter();
        if (!(router instanceof ImplicitDocRouter)) {
            throw new SolrException(SolrException.ErrorCode.SERVICE_UNAVAILABLE,
                    Messages.getString("SearchHelper.0"));
        }

        Slice slice = router.getTargetSlice(null, cmd.getSolrInputDocument(), null, cmd.getReq().getParams(), coll);
        if (slice == null) {
            throw new SolrException(SolrException.ErrorCode.BAD_REQUEST,
                    Messages.getString("LeaderDetectionHelper.1"));
        }

        try {
            // getLeaderRetry waits for the slice to have a known leader; an interrupt restores the
            // thread's interrupt flag before it is rethrown as a ZooKeeperException.
            Replica leaderReplica = zkController.getZkStateReader().getLeaderRetry(collection, slice.getName());

            // Another core node leads this slice, which is a normal outcome rather than an error.
            if (!leaderReplica.getName().equals(cloudDesc.getCoreNodeName())) {
                return false;
            }

            // Cluster state names this node as leader but the local descriptor does not agree yet,
            // so the add is refused instead of being treated as leader work.
            if (!cloudDesc.isLeader()) {
                throw new SolrException(SolrException.ErrorCode.SERVICE_UNAVAILABLE,
                        Messages.getString("LeaderDetectionHelper.2"));
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ZooKeeperException(SolrException.ErrorCode.SERVER_ERROR,
                    Messages.getString("LeaderDetectionHelper.3"), e);
        }
    }

    /**
     * q is required, or IllegalArgumentException is thrown. getIntValue gives -1 when rows is
     * missing or unparsable, so rows then falls back to 0 and the DocList carries no documents;
     * start is only set when non-negative.
     */
    static DocList search(final AddUpdateCommand cmd, final SolrIndexSearcher searcher, NamedList<Object> context)
            throws Exception {

        ModifiableSolrParams params = new ModifiableSolrParams();

        String q = UpdateProcessorHelper.getStringValue(context, "q");
        if (q == null) {
            throw new IllegalArgumentException();
        }
        params.set("q", q);

        int rows = UpdateProcessorHelper.getIntValue(context, "rows");
        if (rows >= 0) {
            params.set("rows", rows);
        } else {
            params.set("rows", 0);
        }

        int start = UpdateProcessorHelper.getIntValue(context, "start");
        if (start >= 0) {
            params.set("start", start);
        }

        String sort = UpdateProcessorHelper.getStringValue(context, "sort");
        if (sort != null) {
            params.set("sort", sort);
        }

            // Overriding getSearcher makes the parsers resolve against the searcher passed in,
            // which may be a freshly opened one, rather than the core's registered searcher.
            SolrQueryRequestBase req = new SolrQueryRequestBase(cmd.getReq().getCore(), params) {
                @Override
                public SolrIndexSearcher getSearcher() {
                    return searcher;
                }
            };
            QParser parser = QParser.getParser(q, null, req);
            Query query = parser.getQuery();
            // The sort spec also carries the offset and count taken from the start and rows params
            // set above.
            SortSpec sortSpec = parser.getSort(true);

            List<Query> filters = new ArrayList<>();
            fillFilterList(context, filters, req);

            return searcher.getDocList(query, filters, sortSpec.getSort(), sortSpec.getOffset(), sortSpec.getCount(), 0);
    } 

    /**
     * With fresh false it returns the core's registered searcher, which may not show uncommitted
     * adds. With fresh true it performs a soft commit and opens a new searcher.
     */
    static RefCounted<SolrIndexSearcher> searcher(AddUpdateCommand cmd, boolean fresh) throws Exception {

        RefCounted<SolrIndexSearcher> searcher = null;
        if (fresh) {
            DirectUpdateHandler2 updateHandler = (DirectUpdateHandler2) cmd.getReq().getCore().getUpdateHandler();
            UpdateLog ulog = updateHandler.getUpdateLog();
            if (ulog != null) {
                // The version lock stays held from before the commit until the finally block, so
                // no update can slip in between the soft commit and the searcher open.
                ulog.getVersionInfo().lockForUpdate();
            }
            try {
                Future[] waitSearcher = new Future[1];
                // A pending automatic soft commit is cancelled because this method performs one
                // itself; didCommit below tells the tracker it happened.
                updateHandler.getSoftCommitTracker().cancelPendingCommit();
                // The update lock serializes this with other commits, and
                // preSoftCommit/postSoftCommit bracket the searcher open so the update log lines
                // up with what the new searcher sees.
                synchronized (updateHandler.getSolrCoreState().getUpdateLock()) {
                    CommitUpdateCommand commitCmd = new CommitUpdateCommand(null, false);
                    commitCmd.softCommit = true;
                    if (ulog != null) {
                        ulog.preSoftCommit(commitCmd);
                    }
                    // Arguments are forceNew, returnSearcher, the slot for the registration future
                    // and updateHandlerReopens.
                    searcher = cmd.getReq().getCore().getSearcher(true, true, waitSearcher, true);
                    if (ulog != null) {
                        ulog.postSoftCommit(commitCmd);
                    }
                }
                updateHandler.getSoftCommitTracker().didCommit();
                if (waitSearcher != null && waitSearcher[0] != null) {
                    try {
                        // Waits until the new searcher is registered; on failure the reference
                        // taken above is released before the exception propagates, so the caller
                        // never receives it.
                        waitSearcher[0].get();
                    } catch (Exception e) {
                        searcher.decref();
                        throw e;
                    }
                }
            } finally {
                if (ulog != null) {
                    ulog.getVersionInfo().unlockForUpdate();
                }
            }
        } else {
            searcher = cmd.getReq().getCore().getSearcher();
        }

        return searcher;
    }
}
