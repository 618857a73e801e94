/*
 * Writes XLIFF segments to a remote TM through a RemoteTmUpdater built on the connector's target.
 * Each segment first passes processSegmentBeforeCommit, which checks the connection, skips the
 * segment when the connection is read-only or the server is neither in admin nor read-write mode,
 * and fills creation user and date. Single and batch updates share that path; removal requests are
 * not carried out and return false.
 */
package org.brarimex.tm3.gltm;

import java.util.Date;
import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.ITmUpdater;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmUpdateRequest;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.gltm.remotetm.RemoteTmUpdater;

public class GLTmUpdater implements ITmUpdater {

    private GLTmConnector _connector;
    private RemoteTmUpdater _updateTarget;
    /**
     * Taken when the updater is created; used as the creation date for every undated segment when
     * the connection asks for session time, so one session's segments share one timestamp.
     */
    private Date sessionDate = new Date();

    public GLTmUpdater(GLTmConnector connector) {
        // Both connector and target are required, since the RemoteTmUpdater is built from the
        // target right here.
        if (connector == null || connector.getTarget() == null) {
            throw new RuntimeException("huh?");
        }
        _connector = connector;
        _updateTarget = new RemoteTmUpdater(connector.getTarget());
    }

    public GLTmConnector getConnector() {
        return _connector;
    }

    private void setCreationUserAndDate(XliffTmSegment tmSegment) {
        // User fallback order: modification user, creation user, session user, connection
        // username, then "unknown"; the last modifier therefore wins over the original creator.
        String creationUser = tmSegment.getModificationUser();
        if (creationUser == null) {
            creationUser = tmSegment.getCreationUser();
        }
        if (creationUser == null) {
            creationUser = _connector.getConnectionInfo().getSessionUser();
        }
        if (creationUser == null) {
            creationUser = ((GLTmConnectionInfo) _connector.getConnectionInfo()).getUsername();
        }
        if (creationUser == null) {
            creationUser = "unknown";
        }

        // Dates follow the same order: modification date, creation date, then session time or the
        // current time.
        Date creationDate = tmSegment.getModificationDate();
        if (creationDate == null) {
            creationDate = tmSegment.getCreationDate();
        }
        if (creationDate == null) {
            if (_connector.getConnectionInfo().isUseSessionTime()) {
                creationDate = sessionDate;
            } else {
                creationDate = new Date();
            }
        }
        tmSegment.setCreationUser(creationUser);
        tmSegment.setCreationDate(creationDate);
    }

    private XliffTmSegment processSegmentBeforeCommit(XliffSegment segment) throws TmException {
        GLTmConnector connector = getConnector();
        connector.assertConnection();

        GLTmConnectionInfo connectionInfo = (GLTmConnectionInfo) connector.getConnectionInfo();
        GLServerInfo glInfo = (GLServerInfo) connector.getServerInfo();
        // Returns null to mean skip; e.g. a read-write server with a read-only connection, or a
        // server neither in admin nor read-write mode, yields no write.
        if (connectionInfo.isReadOnly() || !(glInfo.isAdminMode() || glInfo.isServerReadWrite())) {
            return null;
        }
        XliffTmSegment tmSegment = new XliffTmSegment(segment);
        setCreationUserAndDate(tmSegment);

        return tmSegment;
    }

    @Override
    public boolean removeSegment(XliffSegment tu) throws TmException {
        return false;
    }

    @Override
    public boolean removeSegments(TmConcordanceQuery query) {
        return false;
    }

    @Override
    public boolean updateSegment(XliffSegment tu, UpdateOption option) throws TmException {
        // A skipped segment returns false just like a rejected update.
        XliffTmSegment updatable = processSegmentBeforeCommit(tu);
        if (updatable != null) {
            return getUpdateTarget().updateSegment(updatable, option);
        }
        return false;
    }

    @Override
    public BatchProcessResult updateSegments(List<XliffSegment> segments, UpdateOption option) {
        final long start = System.currentTimeMillis();
        int processed = 0;
        int committed = 0;
        final RemoteTmUpdater updater = getUpdateTarget();
        try {
            for (XliffSegment segment : segments) {
                XliffTmSegment updatable = processSegmentBeforeCommit(segment);
                if (updatable != null) {
                    boolean status = updater.updateSegment(updatable, option);
                    if (status) {
                        committed++;
                    }
                }
                // Skipped and rejected segments still count as processed; only updates that return
                // true count as committed.
                processed++;
            }
        } catch (TmException ex) {
            // The first failure ends the batch; e.g. if the third of five segments throws, the
            // result holds processed 2 with the exception, and no execution time is added.
            return new BatchProcessResult(processed, committed, ex);
        } catch (Throwable ex) {
            return new BatchProcessResult(processed, committed, new TmException("Error batch-updating segments", ex));
        }
        final BatchProcessResult batchProcessResult = new BatchProcessResult(processed, committed, null);
        // On success the elapsed time is always recorded, with no check for a metrics flag.
        final ExecutionTime executionTime = new ExecutionTime(System.currentTimeMillis() - start, -1);
        final String serverInfoName = getConnector().getServerInfo().getName();
        batchProcessResult.addExecutionTime(serverInfoName, executionTime);
        return batchProcessResult;
    }

    private RemoteTmUpdater getUpdateTarget() {
        return _updateTarget;
    }

    public BatchProcessResult updateSegments(TmUpdateRequest tmUpdateRequest) {
        return updateSegments(tmUpdateRequest.getElements(), tmUpdateRequest.getOption());
    }

}
