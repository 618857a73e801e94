/*
 * Connects to a glossary server over HTTP and hands out searchers and updaters bound to that
 * connection. connectInternal builds a key from the connection info and sends a CONNECT command,
 * retrying once after a version error. When ErrorHandler chooses delegation, it instead connects a
 * LegacyTmgrGlossaryHttpConnector, and later searcher and updater requests are forwarded to it.
 * The adapter is stored only after a direct connection succeeds and is cleared on disconnect, so
 * getAdapter and the updaters see null outside a live direct connection.
 */
package org.brarimex.tm3.httpconnector.tmgr;

import java.net.URI;

import org.brarimex.foundation3.httpclient.impl.StreamingExecutor;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.TmVersionException;
import org.brarimex.tm3.api.glossary.IGlossaryBrowser;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.IGlossaryExporter;
import org.brarimex.tm3.api.glossary.IGlossaryImporter;
import org.brarimex.tm3.api.glossary.IGlossarySearcher;
import org.brarimex.tm3.api.glossary.IGlossaryUpdater;
import org.brarimex.tm3.commonlayer.ComponentFactory;
import org.brarimex.tm3.commonlayer.impl.AbstractConnector;
import org.brarimex.tm3.httpconnector.client.ClientAdapter;
import org.brarimex.tm3.httpconnector.client.JSONCommand;
import org.brarimex.tm3.httpconnector.resolver.impl.ServerInfoResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.TmgrGlossaryHttpConnectionInfoResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.TmgrKeyResolver;
import org.brarimex.tm3.httpconnector.resolver.model.Command;
import org.brarimex.tm3.httpconnector.resolver.model.TmgrKey;
import org.brarimex.tm3.httpconnector.tmgr.legacy.LegacyTmgrGlossaryHttpConnector;
import org.brarimex.tm3.httpconnector.util.ConnectorHelper;
import org.brarimex.tm3.httpconnector.util.ErrorHandler;

public class TmgrGlossaryHttpConnector extends AbstractConnector implements IGlossaryConnector {

	/**
	 * Null until a direct connect succeeds, and reset to null by disconnectInternal.
	 */
	private ClientAdapter _adapter;

	/**
	 * Non-null only while the connection has been handed to the legacy connector.
	 */
	private IGlossaryConnector _delegate;

	/**
	 * Created once in the constructor, so the same executor is reused across disconnect and
	 * reconnect.
	 */
	private final StreamingExecutor _executor;

	private ComponentFactory _factory;

	public TmgrGlossaryHttpConnector(TmgrGlossaryHttpConnectionInfo info, ComponentFactory factory,
	        boolean useBatchHttpClient) {
		super(info);
		_factory = factory;
		if (useBatchHttpClient) {
			// The flag selects the factory's batch client; otherwise a client with the
			// connection's user agent is used.
			_executor = new StreamingExecutor(_factory.getBatchHttpClient(info.getUserAgent()));
		} else {
			_executor = new StreamingExecutor(_factory.getHttpClientWithUserAgent(info.getUserAgent()));
		}
	}

	@Override
	public IGlossaryBrowser getBrowser() throws TmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public IGlossaryExporter getExporter() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IGlossaryImporter getImporter() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getProperty(String name) throws TmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public IGlossarySearcher getSearcher() {
		if (_delegate != null) {
			// After a legacy fallback, callers get the legacy connector's searcher instead of an
			// HTTP one.
			return _delegate.getSearcher();
		}

		// A new searcher is built on each call.
		return new TmgrGlossaryHttpSearcher(this);
	}

	@Override
	public IGlossaryUpdater getUpdater() {
		if (_delegate != null) {
			return _delegate.getUpdater();
		}

		return new TmgrGlossaryHttpUpdater(this);
	}

	@Override
	public boolean isUpdateable() {
		return ConnectorHelper.isUpdateable(_delegate, _adapter);
	}

	@Override
	public void setProperty(String name, String value) throws TmException {
		throw new UnsupportedOperationException();
	}

	private ServerInfo delegateConnect(TmgrGlossaryHttpConnectionInfo info) throws TmException {
		// The delegate's own ServerInfo is returned in place of one from this connector's CONNECT.
		_delegate = new LegacyTmgrGlossaryHttpConnector(info);
		_delegate.connect();
		return _delegate.getServerInfo();
	}

	private ServerInfo executeConnect(TmgrGlossaryHttpConnectionInfo info, TmgrKey key, ClientAdapter adapter)
	        throws TmException {
		// The key is set on the adapter before the command is built, and set again before the
		// retry below.
		adapter.setKey(TmgrKeyResolver.class, key);

		JSONCommand cmd = adapter.createCommand(Command.CONNECT);
		adapter.addToCommand(cmd, TmgrGlossaryHttpConnectionInfoResolver.class, info);

		try {
			adapter.executeLogged(_executor, cmd);
		} catch (TmException e) {
			// The version reported on the failed command decides delegation and is reused for the
			// retry.
			int version = cmd.getVersion();

			if (ErrorHandler.shouldDelegate(e, info.getName(), version)) {
				return delegateConnect(info);
			}

			// Only a TmVersionException leads to a retry; any other error that is not delegated
			// propagates.
			if (!(e instanceof TmVersionException)) {
				throw e;
			}

			// The retry runs outside the try block, so a second failure propagates to the caller.
			adapter.setVersion(version);
			adapter.setKey(TmgrKeyResolver.class, key);
			adapter.resetCommand(cmd, Command.CONNECT);
			adapter.addToCommand(cmd, TmgrGlossaryHttpConnectionInfoResolver.class, info);
			adapter.executeLogged(_executor, cmd);
		}

		// Parses the server info from whichever attempt succeeded.
		return adapter.getFromCommand(cmd, ServerInfoResolver.class);
	}

	private TmgrKey makeKey(TmgrGlossaryHttpConnectionInfo connectionInfo) throws TmParseException {
		String prj = connectionInfo.getProjectName();
		String pass = connectionInfo.getPassword();
		String user = connectionInfo.getLoginUser();

		// The key combines project, user, password, source and target from the parsed connection
		// info.
		return TmgrKey.newKey(prj, user, pass, connectionInfo.getSource(), connectionInfo.getTarget());
	}

	@Override
	protected ServerInfo connectInternal() throws TmException {
		TmgrGlossaryHttpConnectionInfo connectionInfo = (TmgrGlossaryHttpConnectionInfo) getConnectionInfo();
		TmgrKey key = makeKey(connectionInfo);
		// URI.create throws an unchecked exception for a malformed base URL, and a
		// NullPointerException when setUrl never ran.
		URI uri = URI.create(connectionInfo.getBaseUrl());

		// A fresh adapter is built for each connect and stored in the field only at the end, so a
		// failed connect leaves _adapter unchanged.
		ClientAdapter adapter = new ClientAdapter();
		adapter.setUri(uri);

		ServerInfo serverInfo = executeConnect(connectionInfo, key, adapter);
		if (serverInfo != null) {
			// Under delegation, the adapter and its resolver context are discarded because all
			// calls go to the delegate.
			if (_delegate == null) {
				ConnectorHelper.addResolverContext(adapter, connectionInfo, serverInfo);
				_adapter = adapter;
			}
		}

		return serverInfo;
	}

	@Override
	protected void disconnectInternal() {
		// Clearing the delegate makes the next connect try the direct path again.
		if (_delegate != null) {
			_delegate.disconnect();
			_delegate = null;
			return;
		}

		// Any exception while sending DISCONNECT is swallowed, including one from a null adapter,
		// and the finally block clears the adapter in every case.
		try {
			JSONCommand cmd = _adapter.createCommand(Command.DISCONNECT);
			_adapter.executeLogged(_executor, cmd);
		} catch (Exception e) {
			// Ignore;
		} finally {
			_adapter = null;
		}
	}

	/**
	 * Package-private; returns null before a direct connect succeeds and after a disconnect.
	 */
	ClientAdapter getAdapter() {
		return _adapter;
	}

	StreamingExecutor getExecutor() {
		return _executor;
	}
}
