/*
 * Supplies the shared setup for Solr-backed blacklist connectors. Each accessor builds a new
 * browser, exporter, importer, searcher or updater around the connector's client and its single
 * request adapter. The adapter starts as null and exists only after a subclass builds it with
 * initAdapter from its connection info and stores it with setAdapter. Until then every helper
 * receives a null adapter, and isUpdateable reports false.
 */
package org.brarimex.tm3.solr.blacklist;

import java.util.Date;

import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.blacklist.IBlacklistBrowser;
import org.brarimex.tm3.api.blacklist.IBlacklistConnector;
import org.brarimex.tm3.api.blacklist.IBlacklistExporter;
import org.brarimex.tm3.api.blacklist.IBlacklistImporter;
import org.brarimex.tm3.api.blacklist.IBlacklistSearcher;
import org.brarimex.tm3.api.blacklist.IBlacklistUpdater;
import org.brarimex.tm3.solr.BaseSolrConnector;
import org.brarimex.tm3.solr.blacklist.model.BaseSolrBlacklistConnectionInfo;

public abstract class AbstractSolrBlacklistConnector<T extends ISolrClient> extends BaseSolrConnector<T> implements IBlacklistConnector {

    /**
     * Request settings shared by every helper this connector hands out; null until a subclass
     * stores one, and cleared again by the local connector on disconnect.
     */
    private SolrBlacklistRequestAdapter _adapter = null;

    protected AbstractSolrBlacklistConnector(ConnectionInfo connectionInfo, T manager) {
        super(connectionInfo, manager);
    }

    @Override
    public IBlacklistBrowser getBrowser() {
        return new SolrBlacklistBrowser(getClient(), getAdapter());
    }

    @Override
    public IBlacklistExporter getExporter() {
        return new SolrBlacklistExporter(getClient(), getAdapter());
    }

    @Override
    public IBlacklistImporter getImporter() {
        // The importer is given its own new updater on the same client and adapter, so imported
        // terms are written through the same collection settings.
        return new SolrBlacklistImporter(getAdapter(), getClient(), getUpdater());
    }

    @Override
    public IBlacklistSearcher getSearcher() {
        return new SolrBlacklistSearcher(getClient(), getAdapter());
    }

    @Override
    public IBlacklistUpdater getUpdater() {
        return new SolrBlacklistUpdater(getClient(), getAdapter());
    }

    @Override
    public boolean isUpdateable() {
        // False both when no adapter has been stored yet and when the connection info asked for
        // read-only access.
        return getAdapter() != null && !getAdapter().isReadOnly();
    }

    protected SolrBlacklistRequestAdapter getAdapter() {
        return _adapter;
    }

    /**
     * Copies the batch sizes, read-only flag and session user from the connection info into a new
     * adapter but does not store it, so the caller must pass the result to setAdapter itself.
     */
    protected SolrBlacklistRequestAdapter initAdapter(BaseSolrBlacklistConnectionInfo info) {
        SolrBlacklistRequestAdapter adapter = new SolrBlacklistRequestAdapter();
        adapter.setExportBatchSize(info.getExportBatchSize());
        adapter.setImportBatchSize(info.getImportBatchSize());
        adapter.setReadOnly(info.isReadOnly());
        adapter.setSessionUser(info.getSessionUser());

        // The date is taken once, when the adapter is built, so the adapter carries its creation
        // time rather than the time of each later request.
        if (info.isUseSessionTime()) {
            adapter.setSessionDate(new Date());
        }
        return adapter;
    }

    protected void setAdapter(SolrBlacklistRequestAdapter adapter) {
        _adapter = adapter;
    }

}
