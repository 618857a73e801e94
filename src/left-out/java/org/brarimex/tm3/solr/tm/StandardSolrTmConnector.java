/*
 * Connects to a standard Solr TM server through a cloud HTTP client. `connectInternal` builds a
 * request adapter from the connection info and describes the server in a `SolrServerInfo`, which
 * is checked by `assertServerInfo`. It then copies the connection settings into the adapter and
 * installs it as the connector's adapter. Disconnecting clears the adapter.
 */
package org.brarimex.tm3.solr.tm;

import org.brarimex.foundation3.solr.ICloudHttpSolrClient;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.solr.SolrServerInfo;
import org.brarimex.tm3.solr.tm.model.StandardSolrTmConnectionInfo;

public class StandardSolrTmConnector
        extends AbstractSolrTmConnector<ICloudHttpSolrClient> {

    public StandardSolrTmConnector(
            StandardSolrTmConnectionInfo connectionInfo,
            ICloudHttpSolrClient client) {
        super(connectionInfo, client);
    }

    @Override
    protected ServerInfo connectInternal() throws TmException {
        StandardSolrTmConnectionInfo info = (StandardSolrTmConnectionInfo) getConnectionInfo();

        SolrTmRequestAdapter adapter = initAdapter(info);

        SolrServerInfo result = new SolrServerInfo(info.getName(),
                info.getSource(), info.getTarget(),
                SolrServerType.TM_SERVER.getVersion());
        result.setReadOnly(info.isReadOnly());
        result.setType(SolrServerType.TM_SERVER);
        result.setContextMode(info.isContextMode());
        result.setSchema(info.getSchema());

        // The check runs before the adapter is configured and installed, so if it throws,
        // `setAdapter` is never reached for this connection.
        assertServerInfo(result);

        adapter.setSourceLocale(info.getSource());
        adapter.setTargetLocale(info.getTarget());
        adapter.setConnectionName(info.getName());
        adapter.setLeverageAttributes(info.getLeverageAttributes());
        adapter.setUserLeverageAttributes(info.getUserAttributes());
        adapter.setDateLeverageAttributes(info.getDateAttributes());
        adapter.setReadOnly(info.isReadOnly());
        adapter.setRemote(false);
        adapter.setSubCollectionId(info.getSubCollectionId());
        adapter.setCollection(info.getCollection());
        // No invalid-segments handler is set here, so an importer created from this connector
        // starts without one until it is given one.
        adapter.setInvalidSegmentsHandler(null);
        adapter.setSessionKey(info.getSessionKey());
        adapter.setContextMode(info.isContextMode());
        adapter.setSchema(info.getSchema());
        adapter.setRoute(info.getRoute());

        // The adapter is installed only after every setting is copied, so components reading it
        // from the connector get a fully configured instance.
        setAdapter(adapter);

        return result;
    }

    @Override
    protected void disconnectInternal() {
        // Only the connector's reference is cleared; searchers, updaters and importers built
        // earlier keep the adapter they copied.
        setAdapter(null);
    }

    @Override
    protected SolrServerType getExpectedRepositoryType() {
        return SolrServerType.TM_SERVER;
    }
}
