/*
 * Connects to a local TM collection through a cloud HTTP Solr client. connectInternal reads the
 * StandardSolrTmConnectionInfo, describes the server as a TM_SERVER with its locales, read-only
 * and context flags and schema, then checks that description with assertServerInfo. Only after
 * that check does it copy the connection settings into a new request adapter and install it;
 * disconnect clears the adapter.
 */
package org.brarimex.tm3.solr.tm;

import org.brarimex.foundation3.solr.ICloudHttpSolrClient;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.solr.SolrServerInfo;
import org.brarimex.tm3.solr.tm.model.StandardSolrTmConnectionInfo;

/**
 * Connector for local TM repository.
 */
public class StandardSolrTmConnector
        extends
            AbstractSolrTmConnector<ICloudHttpSolrClient> {

    public StandardSolrTmConnector(StandardSolrTmConnectionInfo connectionInfo, ICloudHttpSolrClient client) {
        super(connectionInfo, client);
    }

    @Override
    protected ServerInfo connectInternal() throws TmException {

        StandardSolrTmConnectionInfo info = (StandardSolrTmConnectionInfo) getConnectionInfo();
        SolrTmRequestAdapter adapter = initAdapter(info);

        SolrServerInfo result = new SolrServerInfo(info.getName(), info.getSource(), info.getTarget(),
                SolrServerType.TM_SERVER.getVersion());

        result.setReadOnly(info.isReadOnly());
        result.setType(SolrServerType.TM_SERVER);
        result.setContextMode(info.isContextMode());
        result.setSchema(info.getSchema());

        // The check runs before the adapter is configured or installed, so a failure leaves the
        // previous adapter in place.
        assertServerInfo(result);

        adapter.setSourceLocale(info.getSource());
        adapter.setTargetLocale(info.getTarget());
        adapter.setConnectionName(info.getName());
        adapter.setLeverageAttributes(info.getLeverageAttributes());
        adapter.setUserLeverageAttributes(info.getUserAttributes());
        adapter.setDateLeverageAttributes(info.getDateAttributes());
        adapter.setReadOnly(info.isReadOnly());
        // This connector marks the adapter as non-remote.
        adapter.setRemote(false);
        adapter.setSubCollectionId(info.getSubCollectionId());
        adapter.setCollection(info.getCollection());
        // No invalid-segments handler is set here, so importers built from this adapter start
        // without one.
        adapter.setInvalidSegmentsHandler(null);
        adapter.setSessionKey(info.getSessionKey());
        adapter.setContextMode(info.isContextMode());
        adapter.setSchema(info.getSchema());
        adapter.setRoute(info.getRoute());
        setAdapter(adapter);

        return result;
    }

    @Override
    protected void disconnectInternal() {
        setAdapter(null);
    }

    @Override
    protected SolrServerType getExpectedRepositoryType() {
        return SolrServerType.TM_SERVER;
    }
}
