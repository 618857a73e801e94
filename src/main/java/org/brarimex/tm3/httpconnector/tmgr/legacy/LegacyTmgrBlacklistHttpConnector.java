/*
 * Connects to a blacklist server over HTTP and keeps the session state that the searcher reads.
 * connectInternal requires a target locale, stores the base URL and project short code, posts a
 * login form to the CONNECT resource and keeps the target locale only if the server's locale list
 * contains it. Any failure while connecting runs disconnectInternal and is reported as a
 * TmException. disconnectInternal posts the user id to the DISCONNECT resource and clears the
 * stored fields. Only searching is supported: the browser, exporter, importer and updater getters
 * throw UnsupportedOperationException.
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
import org.brarimex.tm3.api.blacklist.IBlacklistBrowser;
import org.brarimex.tm3.api.blacklist.IBlacklistConnector;
import org.brarimex.tm3.api.blacklist.IBlacklistExporter;
import org.brarimex.tm3.api.blacklist.IBlacklistImporter;
import org.brarimex.tm3.api.blacklist.IBlacklistSearcher;
import org.brarimex.tm3.api.blacklist.IBlacklistUpdater;
import org.brarimex.tm3.commonlayer.impl.AbstractConnector;
import org.brarimex.tm3.httpconnector.tmgr.TmgrBlacklistHttpConnectionInfo;

public class LegacyTmgrBlacklistHttpConnector extends AbstractConnector implements IBlacklistConnector {

	private static final Log _logger = LogFactory.getLog(LegacyTmgrBlacklistHttpConnector.class);

	/**
	 * Base URL for every request, set at connect time; null means not connected, and
	 * disconnectInternal returns early in that case.
	 */
	private String _connectedUrl;
	private String _projectShortCode;
	private Locale[] _sourceLocales;
	/**
	 * Holds at most one locale, the requested target, and only when the server listed it.
	 */
	private Locale[] _targetLocales;

	public LegacyTmgrBlacklistHttpConnector(ConnectionInfo connectionInfo) {
		super(connectionInfo);
	}

	public IBlacklistBrowser getBrowser() {
		throw new UnsupportedOperationException();
	}

	public String getConnectedUrl() {
		return _connectedUrl;
	}

	public IBlacklistExporter getExporter() {
		throw new UnsupportedOperationException();
	}

	public IBlacklistImporter getImporter() {
		throw new UnsupportedOperationException();
	}

	public String getProjectShortCode() {
		return _projectShortCode;
	}

	@Override
	public IBlacklistSearcher getSearcher() {
		// Each call makes a new searcher that reads this connector's URL, server info and target
		// locales at search time.
		return new LegacyTmgrBlacklistHttpSearcher(this);
	}

	public Locale[] getSourceLocales() {
		return _sourceLocales;
	}

	public Locale[] getTargetLocales() {
		return _targetLocales;
	}

	@Override
	public IBlacklistUpdater getUpdater() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isUpdateable() {
		// Never updateable, since this connector provides no updater.
		return false;
	}

	/**
	 * Reads _connectedUrl and _projectShortCode, so connectInternal must set them first. Posts the
	 * project code, login user and password to the CONNECT resource and parses the reply into
	 * server info, which carries the locales and user id.
	 */
	private LegacyTmgrServerInfo getGlossaryServerInfo(TmgrBlacklistHttpConnectionInfo connectionInfo)
			throws TmException {
		HttpURLConnection connection = LegacyTmgrHttpUtils.getConnection(_connectedUrl, LegacyTmgrResourceLocator.CONNECT);
		LegacyTmgrHttpUtils.sendForm(connection, true,
				new StringPair[] {
						new StringPair(LegacyTmgrTransferElement.PROJECT_SHORT_CODE.name(), _projectShortCode),
						new StringPair(LegacyTmgrTransferElement.USERNAME.name(), connectionInfo.getLoginUser()),
						new StringPair(LegacyTmgrTransferElement.PASSWORD.name(), connectionInfo.getPassword()) });
		return LegacyTmgrHttpUtils.buildRemoteTermManagerServerInfo(connection);
	}

	protected ServerInfo connectInternal() throws TmException {
		TmgrBlacklistHttpConnectionInfo connectionInfo = (TmgrBlacklistHttpConnectionInfo) getConnectionInfo();

		// check that languages matches
		Locale targetLocale = connectionInfo.getTarget();
		// A missing target fails before any network call is made.
		if (targetLocale == null) {
			throw new TmNonMatchingLocalesException("Target language not specified."); //$NON-NLS-1$
		}

		// detect shortcode
		_projectShortCode = connectionInfo.getProjectName();
		// These are set before the try so that the failure path below reaches disconnectInternal's
		// cleanup, which skips everything while the URL is null.
		_connectedUrl = connectionInfo.getLegacyBaseUrl();

		try {
			LegacyTmgrServerInfo serverInfo = getGlossaryServerInfo(connectionInfo);

			// detect supported languages
			List<Locale> targetLocales = new ArrayList<Locale>();

			Locale[] locales = serverInfo.getLocales();
			if (locales != null) {
				List<Locale> availableLocales = Arrays.asList(locales);

				// Matching uses Locale.equals. For example, if the server lists de and fr and the
				// target is fr, the list becomes [fr]; with target it, the list stays empty and
				// the exception below is thrown.
				if (availableLocales.contains(targetLocale)) {
					targetLocales.add(targetLocale);
				}
			}

			if (targetLocales.isEmpty()) {
				throw new TmNonMatchingLocalesException(
						String.format(
								"Translation from %s not supported by Term Manager project %s for user %s.", //$NON-NLS-1$
								targetLocale.getCode(), _projectShortCode, connectionInfo.getUrl()));
			}

			serverInfo.setTargetLocale(targetLocale);
			_targetLocales = targetLocales.toArray(new Locale[targetLocales.size()]);

			return serverInfo;
		} catch (Exception e) {
			disconnectInternal();

			if (e instanceof TmException) {
				throw ((TmException) e);
			}

			String message = e.getMessage();
			throw new TmIoException(message != null ? message : "Unable to establish connection to remote server.", //$NON-NLS-1$
					e);
		}
	}

	protected void disconnectInternal() {
		if (_connectedUrl == null) {
			return;
		}

		// When no server info is present, no request is sent, but the fields below are still
		// cleared.
		LegacyTmgrServerInfo serverInfo = (LegacyTmgrServerInfo) getServerInfo();

		if (serverInfo != null) {
			try {
				HttpURLConnection connection = LegacyTmgrHttpUtils.getConnection(_connectedUrl,
						LegacyTmgrResourceLocator.DISCONNECT);
				LegacyTmgrHttpUtils.sendForm(connection, false, new StringPair[] {
						new StringPair(LegacyTmgrTransferElement.USER_ID.name(), serverInfo.getUserId()) });
				// The returned string is discarded. Errors are only logged, so the fields are
				// always cleared afterwards.
				LegacyTmgrHttpUtils.buildString(connection);
			} catch (Exception e) {
				if (_logger.isWarnEnabled()) {
					_logger.warn("Unable to send disconnect request to remote server." + //$NON-NLS-1$
							e.getMessage());
				}
			}
		}

		_connectedUrl = null;
		_projectShortCode = null;
		_sourceLocales = null;
		_targetLocales = null;
	}
}
