/*
 * Connects to a blacklist held in an embedded Solr store that is loaded from a path in the
 * connection info. connectInternal loads that path through the embedded client, which also fills a
 * header with connection name, target, version and type. That header becomes the server info,
 * which is checked by assertServerInfo and supplies the target locale for a new adapter. The
 * adapter is stored only after all of this succeeds. disconnectInternal and reconnect unload the
 * store again through the path kept in the adapter.
 */
package org.brarimex.tm3.solr.blacklist;

import org.brarimex.foundation3.solr.IEmbeddedSolrClient;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmFatalVersionException;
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
import org.brarimex.tm3.solr.util.FatalVersionExceptionUtil;

public class LocalSolrBlacklistConnector extends AbstractSolrBlacklistConnector<IEmbeddedSolrClient> {

    public LocalSolrBlacklistConnector(ConnectionInfo connectionInfo, IEmbeddedSolrClient client) {
        super(connectionInfo, client);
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
        // The path to unload comes from the current adapter, so unloading is skipped when there is
        // none. Clearing the adapter and server info before connect() makes connectInternal start
        // from scratch.
        if (getAdapter() != null) {
            getClient().unload(getAdapter().getPath());
        }
        setAdapter(null);
        setServerInfo(null);
        connect();
    }

    @Override
    protected ServerInfo connectInternal() throws TmException {
        // The cast requires that this connector is created with local blacklist connection info;
        // any other info type fails here with a ClassCastException.
        LocalSolrBlacklistConnectionInfo info = (LocalSolrBlacklistConnectionInfo) getConnectionInfo();
        String path = info.getPath();

        // Built before loading so its settings come from the connection info, but made visible
        // only by setAdapter at the end, so a failed connect leaves the previously stored adapter
        // in place.
        SolrBlacklistRequestAdapter adapter = initAdapter(info);
        SolrServerHeader header = new SolrServerHeader();

        IEmbeddedSolrClient client = getClient();

        try {
            // load returns the collection used by all later requests and, as a side effect, fills
            // header, which the next block reads.
            adapter.setCollection(client.load(path, header));
        } catch (Exception e) {
            // A load failure tied to the store's format version becomes a dedicated fatal version
            // exception; every other load failure is wrapped with the general message.
            if (FatalVersionExceptionUtil.checkIsFatalVersionException(e, path)) {
                throw new TmFatalVersionException(Messages.getString("LocalSolrBlacklistConnector.5"));
            } else {
                throw ExceptionHelper.processException(e, Messages.getString("LocalSolrBlacklistConnector.2"));
            }
        }

        try {
            SolrServerInfo result = new SolrServerInfo(header.getConnectionName(), null, header.getTarget(), header.getVersion());
            result.setReadOnly(info.isReadOnly());
            result.setType(header.getType());
            // Any failure from here on, including assertServerInfo rejecting the header, unloads
            // the path in the catch below so the store is not left loaded without an adapter
            // pointing at it.
            assertServerInfo(result);
            adapter.setTargetLocale(result.getTargetLocale());
            adapter.setPath(path);
            adapter.setConnectionName(info.getName());
            adapter.setServerName(result.getName());
            // Stored last, so the adapter, and with it the path that disconnect will unload,
            // exists only for a fully checked connection.
            setAdapter(adapter);
            return result;
        } catch (Exception e) {
            client.unload(path);
            throw ExceptionHelper.processException(e, Messages.getString("LocalSolrBlacklistConnector.4"));
        }
    }

    @Override
    protected void disconnectInternal() {
        if (getAdapter() != null) {
            getClient().unload(getAdapter().getPath());
        }
        // Clearing the adapter makes isUpdateable report false and keeps a second disconnect from
        // unloading the same path again.
        setAdapter(null);
    }

    @Override
    protected SolrServerType getExpectedRepositoryType() {
        // The store type this connector expects the loaded header to report.
        return SolrServerType.LOCAL_BLACKLIST;
    }

}
