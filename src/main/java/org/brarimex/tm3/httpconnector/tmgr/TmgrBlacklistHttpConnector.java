/*
 * Connects to a blacklist server over HTTP by sending a CONNECT command that carries a key and
 * settings built from the connection info. If the error handler decides a failure should be
 * delegated, a legacy connector stored in _delegate takes over the connection. From then on,
 * searchers, updaters and disconnect all go to that delegate. A version error leads to one retry
 * using the version the failed command reported. Searchers copy the adapter and executor through
 * the package-private getters when they are built, so they should be created only after a direct
 * connect has succeeded.
 */
package org.brarimex.tm3.httpconnector.tmgr;

import java.net.URI;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.httpclient.impl.StreamingExecutor;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.TmVersionException;
import org.brarimex.tm3.api.blacklist.IBlacklistBrowser;
import org.brarimex.tm3.api.blacklist.IBlacklistConnector;
import org.brarimex.tm3.api.blacklist.IBlacklistExporter;
import org.brarimex.tm3.api.blacklist.IBlacklistImporter;
import org.brarimex.tm3.api.blacklist.IBlacklistSearcher;
import org.brarimex.tm3.api.blacklist.IBlacklistUpdater;
import org.brarimex.tm3.commonlayer.ComponentFactory;
import org.brarimex.tm3.commonlayer.impl.AbstractConnector;
import org.brarimex.tm3.httpconnector.client.ClientAdapter;
import org.brarimex.tm3.httpconnector.client.JSONCommand;
import org.brarimex.tm3.httpconnector.resolver.impl.ServerInfoResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.TmgrBlacklistHttpConnectionInfoResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.TmgrKeyResolver;
import org.brarimex.tm3.httpconnector.resolver.model.Command;
import org.brarimex.tm3.httpconnector.resolver.model.TmgrKey;
import org.brarimex.tm3.httpconnector.tmgr.legacy.LegacyTmgrBlacklistHttpConnector;
import org.brarimex.tm3.httpconnector.util.ConnectorHelper;
import org.brarimex.tm3.httpconnector.util.ErrorHandler;

public class TmgrBlacklistHttpConnector extends AbstractConnector implements IBlacklistConnector {

	/**
	 * Set only when a direct connect, with no delegate, returns server info; disconnect sets it
	 * back to null.
	 */
	private ClientAdapter _adapter;
	/**
	 * Non-null while the legacy connector serves this connection; the getters and disconnect check
	 * it first.
	 */
	private IBlacklistConnector _delegate;
	private final StreamingExecutor _executor;
	private ComponentFactory _factory;

	public TmgrBlacklistHttpConnector(TmgrBlacklistHttpConnectionInfo info, ComponentFactory factory) {
		super(info);

		_factory = factory;
		// Built once per connector from the info's user agent; every command this connector sends
		// and every searcher it creates uses this executor.
		_executor = new StreamingExecutor(_factory.getHttpClientWithUserAgent(info.getUserAgent()));
	}

	@Override
	public IBlacklistBrowser getBrowser() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IBlacklistExporter getExporter() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IBlacklistImporter getImporter() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IBlacklistSearcher getSearcher() {
		if (_delegate != null) {
			return _delegate.getSearcher();
		}

		return new TmgrBlacklistHttpSearcher(this);
	}

	@Override
	public IBlacklistUpdater getUpdater() {
		if (_delegate != null) {
			return _delegate.getUpdater();
		}

		return new TmgrBlacklistHttpUpdater(this);
	}

	@Override
	public boolean isUpdateable() {
		return ConnectorHelper.isUpdateable(_delegate, _adapter);
	}

	/**
	 * Assigning _delegate here also stops connectInternal from keeping the adapter, because it
	 * stores the adapter only when _delegate is still null.
	 */
	private ServerInfo delegateConnect(TmgrBlacklistHttpConnectionInfo info) throws TmException {
		_delegate = new LegacyTmgrBlacklistHttpConnector(info);
		_delegate.connect();

		return _delegate.getServerInfo();
	}

	private ServerInfo executeConnect(TmgrBlacklistHttpConnectionInfo connectionInfo, TmgrKey key,
			ClientAdapter adapter) throws TmException {
		adapter.setKey(TmgrKeyResolver.class, key);

		JSONCommand cmd = adapter.createCommand(Command.CONNECT);
		adapter.addToCommand(cmd, TmgrBlacklistHttpConnectionInfoResolver.class, connectionInfo);
		try {
			adapter.executeLogged(_executor, cmd);
		} catch (TmException e) {
			// The version is read from the failed command, so the retry below runs with the
			// version that the failure left on it.
			int version = cmd.getVersion();
			if (ErrorHandler.shouldDelegate(e, connectionInfo.getName(), version)) {
				return delegateConnect(connectionInfo);
			}
			// Errors that are neither delegated nor version errors are rethrown unchanged.
			if (!(e instanceof TmVersionException)) {
				throw e;
			}

			// Single retry: the adapter gets the new version, the key is set again and the command
			// is rebuilt. If this second execute fails, the error propagates.
			adapter.setVersion(version);
			adapter.setKey(TmgrKeyResolver.class, key);
			adapter.resetCommand(cmd, Command.CONNECT);
			adapter.addToCommand(cmd, TmgrBlacklistHttpConnectionInfoResolver.class, connectionInfo);
			adapter.executeLogged(_executor, cmd);
		}
		return adapter.getFromCommand(cmd, ServerInfoResolver.class);
	}

	private TmgrKey makeKey(TmgrBlacklistHttpConnectionInfo connectionInfo) throws TmParseException {
		String prj = connectionInfo.getProjectName();
		String pass = connectionInfo.getPassword();
		String user = connectionInfo.getLoginUser();
		Locale source = connectionInfo.getSource();
		Locale target = connectionInfo.getTarget();
		// With no source locale, the target locale is used for both sides of the key.
		if (source == null) {
			source = target;
		}
		return TmgrKey.newKey(prj, user, pass, source, target);
	}

	@Override
	protected ServerInfo connectInternal() throws TmException {
		TmgrBlacklistHttpConnectionInfo connectionInfo = (TmgrBlacklistHttpConnectionInfo) getConnectionInfo();
		TmgrKey key = makeKey(connectionInfo);

		// URI.create throws IllegalArgumentException for a malformed base URL and
		// NullPointerException for a null one.
		URI uri = URI.create(connectionInfo.getBaseUrl());

		ClientAdapter adapter = new ClientAdapter();
		adapter.setUri(uri);

		ServerInfo serverInfo = executeConnect(connectionInfo, key, adapter);

		// When the connection was delegated, the new adapter is dropped, since the delegate serves
		// every request from then on.
		if (serverInfo != null && _delegate == null) {
			ConnectorHelper.addResolverContext(adapter, connectionInfo, serverInfo);
			_adapter = adapter;
		}

		return serverInfo;
	}

	@Override
	protected void disconnectInternal() {
		if (_delegate != null) {
			_delegate.disconnect();
			_delegate = null;
			return;
		}

		// Any error from the DISCONNECT command is swallowed. The finally block clears the adapter
		// either way, so the next connect starts fresh.
		try {
			JSONCommand cmd = _adapter.createCommand(Command.DISCONNECT);
			_adapter.executeLogged(_executor, cmd);
		} catch (Exception e) {
			return;
		} finally {
			_adapter = null;
		}
	}

	ClientAdapter getAdapter() {
		return _adapter;
	}

	StreamingExecutor getExecutor() {
		return _executor;
	}
}
