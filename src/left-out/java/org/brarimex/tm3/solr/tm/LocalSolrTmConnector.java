/*
 * Connects to a translation memory that an embedded Solr client loads from a local path.
 * connectInternal loads the collection at that path, which fills a header. It then reads the
 * attribute schema to build a SolrServerInfo, checks that info with assertServerInfo, and
 * completes and stores the adapter. Because the adapter is stored only at the very end, a failed
 * connect leaves none. The path is unloaded again if any step after loading fails.
 * disconnectInternal and reconnect unload the path that the stored adapter holds.
 */
package org.brarimex.tm3.solr.tm;

import org.brarimex.foundation3.solr.IEmbeddedSolrClient;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.commonlayer.model.SolrServerHeader;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.solr.SolrServerInfo;
import org.brarimex.tm3.solr.tm.model.LocalSolrTmConnectionInfo;
import org.brarimex.tm3.solr.util.AttributeSchemaHelper;
import org.brarimex.tm3.solr.util.ExceptionHelper;

public class LocalSolrTmConnector extends
        AbstractSolrTmConnector<IEmbeddedSolrClient> {

    public LocalSolrTmConnector(LocalSolrTmConnectionInfo connectionInfo,
            IEmbeddedSolrClient manager) {
        super(connectionInfo, manager);
    }

    @Override
    public void reconnect() throws TmException {
        // The path to unload comes from the adapter, so nothing is unloaded if no connect ever
        // succeeded.
        if (null != getAdapter())
            getClient().unload(getAdapter().getPath());
        setAdapter(null);
        setServerInfo(null);
        connect();
    }

    @Override
    protected ServerInfo connectInternal() throws TmException {
        LocalSolrTmConnectionInfo info = (LocalSolrTmConnectionInfo) getConnectionInfo();
        SolrTmRequestAdapter adapter = initAdapter(info);
        IEmbeddedSolrClient client = getClient();
        String path = info.getPath();
        // Passed in empty; the name, languages, version, type and context mode read below come
        // from what client.load writes into it.
        SolrServerHeader header = new SolrServerHeader();
        try {
            adapter.setCollection(client.load(path, header));
        } catch (Exception e) {
            // The load itself failed here, so there is nothing to unload, unlike in the catch
            // further down.
            throw ExceptionHelper.processException(e,
                    Messages.getString("LocalSolrTmConnector.3"));
        }
        try {
            SolrServerInfo result = new SolrServerInfo(
                    header.getConnectionName(), header.getSource(),
                    header.getTarget(), header.getVersion());
            result.setReadOnly(info.isReadOnly());
            result.setType(header.getType());
            result.setContextMode(header.isContextMode());
            // The schema is read through a callback run against the collection just loaded at the
            // same path.
            result.setSchema(client.executeCallback(path,
                    AttributeSchemaHelper.getReadSchemaCallback(path)));
            // Runs before the adapter is given any server details; if it throws, the catch below
            // unloads the path.
            assertServerInfo(result);
            adapter.setSourceLocale(result.getSourceLocale());
            adapter.setTargetLocale(result.getTargetLocale());
            adapter.setConnectionName(info.getName());
            adapter.setServerName(result.getName());
            adapter.setPath(path);
            adapter.setLeverageAttributes(info.getLeverageAttributes());
            adapter.setUserLeverageAttributes(info.getUserAttributes());
            adapter.setDateLeverageAttributes(info.getDateAttributes());
            adapter.setReadOnly(info.isReadOnly());
            // A local repository is never remote and uses neither a sub-collection nor an
            // invalid-segments handler.
            adapter.setRemote(false);
            adapter.setSubCollectionId(null);
            adapter.setInvalidSegmentsHandler(null);
            adapter.setSessionKey(info.getSessionKey());
            adapter.setContextMode(result.isContextMode());
            adapter.setSchema(result.getSchema());
            // Stored only after every step above has succeeded, so getAdapter never returns a
            // half-configured adapter.
            setAdapter(adapter);
            return result;
        } catch (Exception e) {
            // Undoes the load done above before the failure is wrapped and rethrown.
            client.unload(path);
            throw ExceptionHelper.processException(e,
                    Messages.getString("LocalSolrTmConnector.4"));
        }
    }

    @Override
    protected void disconnectInternal() {
        if (null != getAdapter())
            getClient().unload(getAdapter().getPath());
        setAdapter(null);
    }

    @Override
    protected SolrServerType getExpectedRepositoryType() {
        // Reports LOCAL_TM as the repository type this connector expects.
        return SolrServerType.LOCAL_TM;
    }
}
