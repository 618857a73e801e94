/*
 * Connects to a TMS server by sending JSON commands through a ClientAdapter, and can fall back to
 * a legacy connector. connectInternal builds a key from the connection info and sends CONNECT to
 * the base URL. On a version error it retries once with the version the server reported. If
 * ErrorHandler asks for delegation, it switches to a LegacyTmsHttpConnector over a Solr client
 * aimed at the legacy base URL. After a successful connect, either _adapter or _delegate is set,
 * and the searcher, updater and disconnect are routed to whichever one is present. Searchers and
 * updaters read the adapter and executor through package-private getters, so they should be
 * obtained after connect.
 */
package org.brarimex.tm3.httpconnector.tms;

import java.net.URI;

import org.brarimex.foundation3.httpclient.impl.StreamingExecutor;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.model.BasicHttpConfiguration;
import org.brarimex.tm3.api.ITmBrowser;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.ITmExporter;
import org.brarimex.tm3.api.ITmImporter;
import org.brarimex.tm3.api.ITmSearcher;
import org.brarimex.tm3.api.ITmUpdater;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.TmVersionException;
import org.brarimex.tm3.commonlayer.ComponentFactory;
import org.brarimex.tm3.commonlayer.impl.AbstractConnector;
import org.brarimex.tm3.httpconnector.client.ClientAdapter;
import org.brarimex.tm3.httpconnector.client.JSONCommand;
import org.brarimex.tm3.httpconnector.resolver.impl.ServerInfoResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.TmsHttpConnectionInfoResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.TmsKeyResolver;
import org.brarimex.tm3.httpconnector.resolver.model.Command;
import org.brarimex.tm3.httpconnector.resolver.model.TmsKey;
import org.brarimex.tm3.httpconnector.tms.legacy.LegacyTmsHttpConnector;
import org.brarimex.tm3.httpconnector.util.ConnectorHelper;
import org.brarimex.tm3.httpconnector.util.ErrorHandler;

public class TmsHttpConnector extends AbstractConnector implements ITmConnector {
	private ClientAdapter _adapter;
	private ITmConnector _delegate;
	/**
	 * Built once in the constructor from the batch client or the plain user-agent client,
	 * depending on the flag. It is shared with every searcher and updater this connector creates.
	 */
	private final StreamingExecutor _executor;
	private ComponentFactory _factory;

	public TmsHttpConnector(TmsHttpConnectionInfo info, ComponentFactory factory, boolean useBatchHttpClient) {
		super(info);
		_factory = factory;
		if (useBatchHttpClient) {
			_executor = new StreamingExecutor(_factory.getBatchHttpClient(info.getUserAgent()));
		} else {
			_executor = new StreamingExecutor(_factory.getHttpClientWithUserAgent(info.getUserAgent()));
		}
	}

	@Override
	public ITmBrowser getBrowser() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ITmExporter getExporter() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ITmImporter getImporter() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ITmSearcher getSearcher() {
		// A legacy connection answers through its own searcher. Otherwise a new searcher is built
		// on each call and captures _adapter as it is at that moment.
		if (_delegate != null) {
			return _delegate.getSearcher();
		}
		return new TmsHttpSearcher(this);
	}

	@Override
	public ITmUpdater getUpdater() {
		if (_delegate != null) {
			return _delegate.getUpdater();
		}
		return new TmsHttpUpdater(this);
	}

	@Override
	public boolean isMt() {
		return false;
	}

	@Override
	public boolean isUpdateable() {
		// At most one of the two is set after connect, and the helper receives both.
		return ConnectorHelper.isUpdateable(_delegate, _adapter);
	}

	/**
	 * _delegate is assigned before connect is called on it. That lets connectInternal see a
	 * non-null delegate and skip storing the JSON adapter.
	 */
	private ServerInfo delegateConnect(TmsHttpConnectionInfo info) throws TmException {
		BasicHttpConfiguration config = new BasicHttpConfiguration();
		config.setBaseUrl(info.getLegacyBaseUrl());
		ISolrClient client = _factory.getSolrClientFactory().createBasicHttp(config);
		_delegate = new LegacyTmsHttpConnector(info, client);

		_delegate.connect();
		return _delegate.getServerInfo();
	}

	private ServerInfo executeConnect(TmsHttpConnectionInfo connectionInfo, TmsKey key, ClientAdapter adapter)
			throws TmException {

		adapter.setKey(TmsKeyResolver.class, key);

		JSONCommand cmd = adapter.createCommand(Command.CONNECT);
		adapter.addToCommand(cmd, TmsHttpConnectionInfoResolver.class, connectionInfo);
		try {
			adapter.executeLogged(_executor, cmd);
		} catch (TmException e) {
			// The version read from the failed command serves two purposes: it decides whether to
			// delegate, and it becomes the adapter version for the retry.
			int version = cmd.getVersion();
			if (ErrorHandler.shouldDelegate(e, connectionInfo.getName(), version)) {
				return delegateConnect(connectionInfo);
			}
			// Errors that are neither delegation cases nor version mismatches propagate unchanged.
			if (!(e instanceof TmVersionException)) {
				throw e;
			}
			adapter.setVersion(version);

			// retry the connect with the version reported by the server
			adapter.setKey(TmsKeyResolver.class, key);
			// The command is rebuilt from scratch with the key and connection info under the new
			// version. It is then sent only once more, so a second failure propagates to the
			// caller.
			adapter.resetCommand(cmd, Command.CONNECT);
			adapter.addToCommand(cmd, TmsHttpConnectionInfoResolver.class, connectionInfo);
			adapter.executeLogged(_executor, cmd);
		}

		// In both the first-try and retry paths, the server info is read from the same command
		// object.
		return adapter.getFromCommand(cmd, ServerInfoResolver.class);
	}

	/**
	 * The TM name from the connection string serves as the key's location.
	 */
	private TmsKey makeKey(TmsHttpConnectionInfo connectionInfo) throws TmParseException {
		String location = connectionInfo.getTmName();
		String password = connectionInfo.getPassword();
		String user = connectionInfo.getLoginUser();
		return TmsKey.newKey(location, user, password);
	}

	@Override
	protected ServerInfo connectInternal() throws TmException {
		// The cast relies on the constructor having accepted only a TmsHttpConnectionInfo.
		TmsHttpConnectionInfo connectionInfo = (TmsHttpConnectionInfo) getConnectionInfo();

		TmsKey key = makeKey(connectionInfo);
		URI uri = URI.create(connectionInfo.getBaseUrl());

		// A fresh adapter is made for every connect attempt and kept only on success. A failed
		// connect therefore leaves the previous _adapter untouched.
		ClientAdapter adapter = new ClientAdapter();
		adapter.setUri(uri);

		ServerInfo serverInfo = executeConnect(connectionInfo, key, adapter);

		// When the legacy delegate took over, the JSON adapter is discarded, because all later
		// calls go to the delegate.
		if (serverInfo != null && _delegate == null) {
			ConnectorHelper.addResolverContext(adapter, connectionInfo, serverInfo);
			_adapter = adapter;
		}

		return serverInfo;
	}

	@Override
	protected void disconnectInternal() {
		// The delegate is disconnected and cleared, so the next connect starts again with the JSON
		// path.
		if (_delegate != null) {
			_delegate.disconnect();
			_delegate = null;
		} else {
			// Any exception on disconnect is swallowed, including one raised when no adapter was
			// ever stored. The finally block clears the adapter in every case.
			try {
				JSONCommand cmd = _adapter.createCommand(Command.DISCONNECT);
				_adapter.executeLogged(_executor, cmd);
			} catch (Exception e) {
				// failures on disconnect are ignored
			} finally {
				_adapter = null;
			}
		}
	}

	/**
	 * Package-private so that TmsHttpSearcher and TmsHttpUpdater can share this connection's
	 * adapter and executor.
	 */
	ClientAdapter getAdapter() {
		return _adapter;
	}

	StreamingExecutor getExecutor() {
		return _executor;
	}
}
