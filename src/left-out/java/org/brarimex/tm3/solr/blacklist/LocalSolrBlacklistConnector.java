/*
 * Connects to a blacklist stored in an embedded Solr collection that is loaded from a local path.
 * connectInternal loads the collection while filling a server header, builds and checks server
 * info from that header, then completes the adapter and stores it. reconnect and
 * disconnectInternal unload the path recorded in the current adapter and clear it. The adapter is
 * stored only after every step has succeeded, so a failed connect stores no new adapter. The
 * expected repository type is the local blacklist type.
 */
package org.brarimex.tm3.solr.blacklist;

import org.brarimex.foundation3.solr.IEmbeddedSolrClient;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.blacklist.IBlacklistBrowser;
import org.brarimex.tm3.api.blacklist.IBlacklistExporter;
import org.brarimex.tm3.api.blacklist.IBlacklistImporter;
import org.brarimex.tm3.api.blacklist.IBlacklistSearcher;
import org.brarimex.tm3.api.blacklist.IBlacklistUpdater;
import org.brarimex.tm3.commonlayer.model.SolrServerHeader;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.solr.SolrServerInfo;
import org.brarimex.tm3.solr.blacklist.model.LocalSolrBlacklistConnectionInfo;
import org.brarimex.tm3.solr.util.ExceptionHelper;

public class LocalSolrBlacklistConnector extends AbstractSolrBlacklistConnector<IEmbeddedSolrClient> {

    public LocalSolrBlacklistConnector(ConnectionInfo connectionInfo, IEmbeddedSolrClient client) {
        super(connectionInfo, client);
    }

    /**
     * Each service object wraps the embedded client and the adapter stored at connect time.
     */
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
    public void reconnect() throws TmException {
        // The path is read from the current adapter, so unloading is skipped when there is none.
        if (getAdapter() != null) {
            getClient().unload(getAdapter().getPath());
        }
        setAdapter(null);
        // Server info is cleared together with the adapter so nothing from the old connection
        // carries into connect().
        setServerInfo(null);
        connect();
    }

    @Override
    protected ServerInfo connectInternal() throws TmException {
        LocalSolrBlacklistConnectionInfo info = (LocalSolrBlacklistConnectionInfo) getConnectionInfo();
        String path = info.getPath();
        // Batch sizes, the read-only flag, the session user and the optional session date come
        // from the connection info before the collection is known.
        SolrBlacklistRequestAdapter adapter = initAdapter(info);
        SolrServerHeader header = new SolrServerHeader();
        IEmbeddedSolrClient client = getClient();
        try {
            // load fills the header as a side effect; the server info below is built from those
            // values.
            adapter.setCollection(client.load(path, header));
        } catch (Exception e) {
            throw ExceptionHelper.processException(e, Messages.getString("LocalSolrBlacklistConnector.2")); //$NON-NLS-1$
        }
        try {
            // Name, target and version come from the header written by load; the second argument
            // is left null.
            SolrServerInfo result = new SolrServerInfo(header.getConnectionName(), null, header.getTarget(),
                    header.getVersion());
            result.setReadOnly(info.isReadOnly());
            result.setType(header.getType());
            // The check runs before the adapter is completed, so a failure reaches the catch below
            // without storing anything.
            assertServerInfo(result);
            adapter.setTargetLocale(result.getTargetLocale());
            adapter.setPath(path);
            adapter.setConnectionName(info.getName());
            adapter.setServerName(result.getName());
            setAdapter(adapter);
            return result;
        } catch (Exception e) {
            // The collection is already loaded at this point, so it is unloaded before rethrowing;
            // otherwise it would stay loaded with no adapter recording its path.
            client.unload(path);
            throw ExceptionHelper.processException(e, Messages.getString("LocalSolrBlacklistConnector.4")); //$NON-NLS-1$
        }
    }

    @Override
    protected void disconnectInternal() {
        // Without an adapter there is no recorded path to unload.
        if (getAdapter() != null) {
            getClient().unload(getAdapter().getPath());
        }
        setAdapter(null);
    }

    @Override
    protected SolrServerType getExpectedRepositoryType() {
        return SolrServerType.LOCAL_BLACKLIST;
    }

}
