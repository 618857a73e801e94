/*
 * Base connector for translation-memory repositories reached through a Solr client. It hands out a
 * browser, exporter, importer, searcher and updater, each built around this connector, and it
 * holds the request adapter that a subclass builds while connecting. initAdapter copies batch
 * sizes, history and session settings from the connection info into a fresh adapter. The subclass
 * then finishes configuring that adapter and stores it with setAdapter.
 */
package org.brarimex.tm3.solr.tm;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.ITmBrowser;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.ITmExporter;
import org.brarimex.tm3.api.ITmImporter;
import org.brarimex.tm3.api.ITmSearcher;
import org.brarimex.tm3.api.ITmUpdater;
import org.brarimex.tm3.solr.BaseSolrConnector;
import org.brarimex.tm3.solr.tm.model.BaseSolrTmConnectionInfo;

public abstract class AbstractSolrTmConnector<T extends ISolrClient> extends
        BaseSolrConnector<T> implements ITmConnector {
    /**
     * Stays null until a subclass calls setAdapter. The browser and exporter copy this value when
     * they are constructed, so a tool created before connecting holds null, and a tool created
     * before a reconnect keeps the old adapter.
     */
    private SolrTmRequestAdapter _adapter = null;

    protected AbstractSolrTmConnector(ConnectionInfo connectionInfo, T client) {
        super(connectionInfo, client);
    }

    public SolrTmRequestAdapter getAdapter() {
        return _adapter;
    }

    @Override
    public ITmBrowser getBrowser() {
        // Each call returns a new object that captures the client and adapter current at that
        // moment.
        return new SolrTmBrowser(this);
    }

    @Override
    public ITmExporter getExporter() {
        return new SolrTmExporter(this);
    }

    @Override
    public ITmImporter getImporter() {
        return new SolrTmImporter(this);
    }

    @Override
    public ITmSearcher getSearcher() {
        return new SolrTmSearcher(this);
    }

    @Override
    public ITmUpdater getUpdater() {
        return new SolrTmUpdater(this);
    }

    @Override
    public boolean isMt() {
        return false;
    }

    @Override
    public boolean isUpdateable() {
        // True only once an adapter has been stored and that adapter is not marked read-only, so
        // an unconnected connector reports false.
        return _adapter != null && !_adapter.isReadOnly();
    }

    /**
     * Builds the adapter but does not store it; the caller must still call setAdapter. The session
     * date is set to the current time only when useSessionTime is on, and is otherwise left unset.
     */
    protected SolrTmRequestAdapter initAdapter(BaseSolrTmConnectionInfo info) {
        SolrTmRequestAdapter adapter = new SolrTmRequestAdapter();
        adapter.setExportBatchSize(info.getExportBatchSize());
        adapter.setImportBatchSize(info.getImportBatchSize());
        adapter.setRollbackBatchSize(info.getRollbackBatchSize());
        adapter.setKeepHistory(info.isKeepHistory());
        adapter.setSecondary(info.isSecondary());
        adapter.setSessionUser(info.getSessionUser());
        if (info.isUseSessionTime()) {
            adapter.setSessionDate(new Date());
        }
        // Cleanup is switched on only by a comment that holds non-whitespace text; a null, empty
        // or blank comment leaves it off.
        adapter.setCleanup(StringUtils.isNotBlank(info.getComment()));
        return adapter;
    }

    protected void setAdapter(SolrTmRequestAdapter adapter) {
        _adapter = adapter;
    }
}
