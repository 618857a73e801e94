/*
 * Connector for a translation memory held in an embedded Solr core loaded from a local path.
 * connectInternal loads the core and fills a header. It then reads the attribute schema, checks
 * the result with assertServerInfo, and only then installs a fully configured adapter. Disconnect
 * and reconnect unload the core using the path stored in that adapter, so the adapter is the
 * record of what is loaded.
 */
package org.brarimex.tm3.solr.tm;

import org.brarimex.foundation3.solr.IEmbeddedSolrClient;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmFatalVersionException;
import org.brarimex.tm3.commonlayer.model.SolrServerHeader;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.solr.SolrServerInfo;
import org.brarimex.tm3.solr.tm.model.LocalSolrTmConnectionInfo;
import org.brarimex.tm3.solr.util.AttributeSchemaHelper;
import org.brarimex.tm3.solr.util.ExceptionHelper;
import org.brarimex.tm3.solr.util.FatalVersionExceptionUtil;

public class LocalSolrTmConnector extends AbstractSolrTmConnector<IEmbeddedSolrClient> {

	public LocalSolrTmConnector(LocalSolrTmConnectionInfo connectionInfo, IEmbeddedSolrClient manager) {
		super(connectionInfo, manager);
	}

	/**
	 * The path to unload is read from the adapter, so like disconnectInternal this checks for null
	 * first. Server info is cleared too, so connect() rebuilds everything.
	 */
	public void reconnect() throws TmException {
		if (getAdapter() != null) {
			getClient().unload(getAdapter().getPath());
		}
		setAdapter(null);
		setServerInfo(null);
		connect();
	}

	protected ServerInfo connectInternal() throws TmException {
		LocalSolrTmConnectionInfo info = (LocalSolrTmConnectionInfo) getConnectionInfo();
		// The adapter starts from the shared batch and session settings; the rest is filled below
		// only after the core has loaded and been checked.
		SolrTmRequestAdapter adapter = initAdapter(info);

		IEmbeddedSolrClient client = getClient();
		String path = info.getPath();
		// The empty header is passed to load, and its fields are read afterwards to build the
		// server info and decide the context mode.
		SolrServerHeader header = new SolrServerHeader();
		try {
			adapter.setCollection(client.load(path, header));
		} catch (Exception e) {
			// A version failure is reported as TmFatalVersionException; any other load failure is
			// wrapped. Nothing is unloaded here because loading did not succeed.
			if (FatalVersionExceptionUtil.checkIsFatalVersionException(e, path)) {
				throw new TmFatalVersionException(Messages.getString("LocalSolrTmConnector.5")); //$NON-NLS-1$
			}
			throw ExceptionHelper.processException(e, Messages.getString("LocalSolrTmConnector.3")); //$NON-NLS-1$
		}
		// Any failure from here on unloads the core loaded above, so a failed connect does not
		// leave it loaded.
		try {
			SolrServerInfo result = new SolrServerInfo(header.getConnectionName(), header.getSource(),
					header.getTarget(), header.getVersion());
			result.setReadOnly(info.isReadOnly());
			result.setType(header.getType());
			result.setContextMode(header.isContextMode());

			result.setSchema(client.executeCallback(path,
					AttributeSchemaHelper.getReadSchemaCallback(path)));
			// assertServerInfo runs inside this try, so a rejected header also unloads the core
			// and installs no adapter.
			assertServerInfo(result);

			adapter.setSourceLocale(result.getSourceLocale());
			adapter.setTargetLocale(result.getTargetLocale());
			adapter.setConnectionName(info.getName());
			adapter.setServerName(result.getName());
			adapter.setPath(path);
			adapter.setLeverageAttributes(info.getLeverageAttributes());
			adapter.setUserLeverageAttributes(info.getUserAttributes());
			adapter.setDateLeverageAttributes(info.getDateAttributes());
			// Read-only comes from the connection info, not the header, matching the flag set on
			// the result above.
			adapter.setReadOnly(info.isReadOnly());
			adapter.setRemote(false);
			adapter.setSubCollectionId(null);
			adapter.setInvalidSegmentsHandler(null);
			adapter.setSessionKey(info.getSessionKey());
			adapter.setContextMode(result.isContextMode());
			adapter.setSchema(result.getSchema());
			// The adapter is installed as the last step, so the connector never exposes a
			// half-configured adapter.
			setAdapter(adapter);
			return result;
		} catch (Exception e) {
			client.unload(path);
			throw ExceptionHelper.processException(e, Messages.getString("LocalSolrTmConnector.4")); //$NON-NLS-1$
		}
	}

	/**
	 * A null adapter means there was no successful connect, so there is no path to unload.
	 */
	protected void disconnectInternal() {
		if (getAdapter() != null) {
			getClient().unload(getAdapter().getPath());
		}
		setAdapter(null);
	}

	@Override
	protected SolrServerType getExpectedRepositoryType() {
		return SolrServerType.LOCAL_TM;
	}

}
