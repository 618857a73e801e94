/*
 * Base for Solr-backed blacklist connectors: it holds one request adapter, stored by a subclass
 * once a connection is made, and hands out browser, exporter, importer, searcher and updater
 * objects that each wrap the shared client and that adapter. Every getter builds a new object on
 * each call, so a holder keeps the adapter that was current when the object was made. initAdapter
 * turns connection settings into a fresh adapter, and subclasses add collection and path details
 * before storing it with setAdapter.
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

public abstract class AbstractSolrBlacklistConnector<T extends ISolrClient> extends BaseSolrConnector<T>
        implements IBlacklistConnector {

    /**
     * Null until a subclass stores one; isUpdateable and every service object read it.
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
        // The importer gets its own new updater through getUpdater and commits its batches through
        // it.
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
        // Reports false while no adapter is set, otherwise the opposite of the adapter's read-only
        // flag.
        return (_adapter == null ? false : !_adapter.isReadOnly());
    }

    protected SolrBlacklistRequestAdapter getAdapter() {
        return _adapter;
    }

    protected SolrBlacklistRequestAdapter initAdapter(BaseSolrBlacklistConnectionInfo info) {
        SolrBlacklistRequestAdapter adapter = new SolrBlacklistRequestAdapter();
        adapter.setExportBatchSize(info.getExportBatchSize());
        adapter.setImportBatchSize(info.getImportBatchSize());
        adapter.setReadOnly(info.isReadOnly());
        adapter.setSessionUser(info.getSessionUser());
        if (info.isUseSessionTime()) {
            // The date is stamped once here, so it holds the time the adapter was built; when the
            // flag is off the session date is left unset.
            adapter.setSessionDate(new Date());
        }
        return adapter;
    }

    protected void setAdapter(SolrBlacklistRequestAdapter adapter) {
        _adapter = adapter;
    }

}
