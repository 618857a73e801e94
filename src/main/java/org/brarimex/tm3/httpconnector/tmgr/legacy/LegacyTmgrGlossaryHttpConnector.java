/*
 * Glossary connector for a legacy term manager over HTTP that offers only a searcher and an
 * updater; browser, exporter, importer and property calls throw UnsupportedOperationException.
 * connectInternal needs both locales, stores the project code and base URL, and posts credentials
 * to the CONNECT resource. It accepts the connection only if the server lists both locales, and
 * keeps them for the package getters. On failure it disconnects and rethrows. disconnectInternal
 * posts the user id to DISCONNECT and clears the stored state.
 */
package org.brarimex.tm3.httpconnector.tmgr.legacy;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.StringPair;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmIoException;
import org.brarimex.tm3.api.TmNonMatchingLocalesException;
import org.brarimex.tm3.api.glossary.GlossaryConnectionInfo;
import org.brarimex.tm3.api.glossary.IGlossaryBrowser;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.IGlossaryExporter;
import org.brarimex.tm3.api.glossary.IGlossaryImporter;
import org.brarimex.tm3.api.glossary.IGlossarySearcher;
import org.brarimex.tm3.api.glossary.IGlossaryUpdater;
import org.brarimex.tm3.commonlayer.impl.AbstractConnector;
import org.brarimex.tm3.httpconnector.tmgr.TmgrGlossaryHttpConnectionInfo;

/**
 * The Class LegacyTmgrGlossaryHttpConnector.
 * 
 */
public class LegacyTmgrGlossaryHttpConnector extends AbstractConnector implements
		IGlossaryConnector {

	/** The Constant _logger. */
	private static final Log _logger = LogFactory
			.getLog(LegacyTmgrGlossaryHttpConnector.class);

	/** The _connected url. */
	private String _connectedUrl;

	/** The _project short code. */
	private String _projectShortCode;

	/** The _source locales. */
	private Locale[] _sourceLocales;

	/** The _target locales. */
	private Locale[] _targetLocales;

	/**
	 * Instantiates a new legacy glossary http connector.
	 * 
	 * @param connectionInfo
	 *            the connection info
	 */
	public LegacyTmgrGlossaryHttpConnector(ConnectionInfo connectionInfo) {
		super(connectionInfo);
	}

	public IGlossaryBrowser getBrowser() throws TmException {
		throw new UnsupportedOperationException();
	}

	public IGlossaryExporter getExporter() {
		throw new UnsupportedOperationException();
	}

	public IGlossaryImporter getImporter() {
		throw new UnsupportedOperationException();
	}

	public String getProperty(String name) throws TmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public IGlossarySearcher getSearcher() {
		// Each call creates a new searcher bound to this connector, whose package getters expose
		// the URL and locales.
		return new LegacyTmgrGlossaryHttpSearcher(this);
	}

	@Override
	public IGlossaryUpdater getUpdater() {
		return new LegacyTmgrGlossaryHttpUpdater(this);
	}

	@Override
	public boolean isUpdateable() {
		// Updateable only when both server and connection info exist and neither is read-only; the
		// cast requires a GlossaryConnectionInfo.
		return ((getServerInfo() != null)
				&& (getConnectionInfo() != null)
				&& !getServerInfo().isReadOnly() && !((GlossaryConnectionInfo) getConnectionInfo())
					.isReadOnly());
	}

	public void setProperty(String name, String value) throws TmException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Gets the glossary server info.
	 * 
	 * @param connectionInfo
	 *            the connection info
	 * @return the glossary server info
	 * @throws TmException
	 *             the tm exception
	 */
	private ServerInfo getGlossaryServerInfo(
			final TmgrGlossaryHttpConnectionInfo connectionInfo)
			throws TmException {
		// Reads _connectedUrl and _projectShortCode, so connectInternal must set them before
		// calling this.
		HttpURLConnection connection = LegacyTmgrHttpUtils.getConnection(
				_connectedUrl, LegacyTmgrResourceLocator.CONNECT);
		LegacyTmgrHttpUtils.sendForm(connection, true, new StringPair[] {
				new StringPair(LegacyTmgrTransferElement.PROJECT_SHORT_CODE
						.name(), _projectShortCode),
				new StringPair(LegacyTmgrTransferElement.USERNAME.name(),
						connectionInfo.getLoginUser()),
				new StringPair(LegacyTmgrTransferElement.PASSWORD.name(),
						connectionInfo.getPassword()) });

		// connectInternal casts the result to LegacyTmgrServerInfo to read its locales.
		return LegacyTmgrHttpUtils.buildRemoteTermManagerServerInfo(connection);
	}

	/**
	 * Connect internal.
	 * 
	 * @return the server info
	 * @throws TmException
	 *             the tm exception
	 */
	protected ServerInfo connectInternal() throws TmException {
		ServerInfo serverInfo;
		TmgrGlossaryHttpConnectionInfo connectionInfo = (TmgrGlossaryHttpConnectionInfo) getConnectionInfo();
		Locale source = connectionInfo.getSource();
		Locale target = connectionInfo.getTarget();
		// Checked before any network request is made.
		if ((source == null) || (target == null)) {
			throw new TmNonMatchingLocalesException(
					Messages.getString("LegacyTmgrGlossaryHttpConnector.0")); //$NON-NLS-1$
		}
		_projectShortCode = connectionInfo.getProjectName();
		_connectedUrl = connectionInfo.getLegacyBaseUrl();

		try {
			serverInfo = getGlossaryServerInfo(connectionInfo);

			List<Locale> sourceLocales = new ArrayList<Locale>();
			List<Locale> targetLocales = new ArrayList<Locale>();

			// A null locale list leaves both lists empty, which the check below rejects.
			Locale[] locales = ((LegacyTmgrServerInfo) serverInfo)
					.getLocales();
			if (locales != null) {
				List<Locale> availableLocales = Arrays.asList(locales);
				if (availableLocales.contains(source)) {
					sourceLocales.add(source);
					// The matched locales are also recorded on the returned server info.
					serverInfo.setSourceLocale(source);
				}
				if (availableLocales.contains(target)) {
					targetLocales.add(target);
					serverInfo.setTargetLocale(target);
				}
			}

			// Both requested locales must be offered by the server; the message names the locales,
			// the project and the user.
			if (sourceLocales.isEmpty() || targetLocales.isEmpty()) {
				throw new TmNonMatchingLocalesException(String.format(
						Messages.getString("LegacyTmgrGlossaryHttpConnector.1"), //$NON-NLS-1$
						source.getCode(), target.getCode(), _projectShortCode,
						connectionInfo.getLoginUser()));
			}
			_sourceLocales = sourceLocales.toArray(new Locale[sourceLocales
					.size()]);
			_targetLocales = targetLocales.toArray(new Locale[targetLocales
					.size()]);
		} catch (Exception e) {
			// Disconnecting first closes any session that was opened and clears the fields; if
			// getServerInfo is still null here, only the fields are cleared.
			disconnectInternal();
			// TmExceptions, including the locale mismatch above, pass through unchanged; anything
			// else becomes a TmIoException carrying its message or a default one.
			if (e instanceof TmException) {
				throw (TmException) e;
			}
			String message = e.getMessage();
			throw new TmIoException(message != null ? message : Messages
					.getString("LegacyTmgrGlossaryHttpConnector.2"), e); //$NON-NLS-1$
		}
		return serverInfo;
	}

	/**
	 * Disconnect internal.
	 */
	protected void disconnectInternal() {
		// A null URL means not connected, so repeated calls return at once.
		if (_connectedUrl == null) {
			return;
		}
		LegacyTmgrServerInfo serverInfo = (LegacyTmgrServerInfo) getServerInfo();
		if (serverInfo != null) {
			try {
				HttpURLConnection connection = LegacyTmgrHttpUtils
						.getConnection(_connectedUrl,
								LegacyTmgrResourceLocator.DISCONNECT);
				LegacyTmgrHttpUtils.sendForm(connection, false,
						new StringPair[] { new StringPair(
								LegacyTmgrTransferElement.USER_ID.name(),
								serverInfo.getUserId()) });
				// The response is read and its value is discarded.
				LegacyTmgrHttpUtils.buildString(connection);
			} catch (Exception e) {
				// Logout errors are only logged, so disconnecting never throws and the fields
				// below are still cleared.
				if (_logger.isWarnEnabled()) {
					_logger.warn(Messages
							.getString("LegacyTmgrGlossaryHttpConnector.3") //$NON-NLS-1$
							+ e.getMessage());
				}
			}
		}
		// Cleared whether or not the logout request succeeded.
		_connectedUrl = null;
		_projectShortCode = null;
		_sourceLocales = null;
		_targetLocales = null;
	}

	/**
	 * Gets the connected url.
	 * 
	 * @return the connected url
	 */
	String getConnectedUrl() {
		// Package access for the searcher and updater; returns null while disconnected.
		return _connectedUrl;
	}

	/**
	 * Gets the source locales.
	 * 
	 * @return the source locales
	 */
	Locale[] getSourceLocales() {
		// After a successful connect the array holds exactly one locale.
		return _sourceLocales;
	}

	/**
	 * Gets the target locales.
	 * 
	 * @return the target locales
	 */
	Locale[] getTargetLocales() {
		// Holds exactly one locale after a successful connect, and null while disconnected.
		return _targetLocales;
	}
}
