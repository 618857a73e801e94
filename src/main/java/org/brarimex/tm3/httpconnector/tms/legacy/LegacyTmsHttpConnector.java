/*
 * Connects to a TM server through an ISolrClient and hands out searchers and updaters bound to
 * that session. connectInternal sends the login, password, TM name and comment to the connect
 * path. It turns the reply into a string map through a fresh LegacyTmsConnectorAdapter, rejects
 * the reply unless the exists flag is true, and builds a ServerInfo from the locales, version,
 * read-only flag, context mode and a JSON attribute schema. The fully configured adapter is stored
 * in _adapter, which isUpdateable, getSearcher, getUpdater and disconnectInternal all read, so
 * those calls assume a successful connect first. Browsing, importing and exporting throw
 * UnsupportedOperationException.
 */
package org.brarimex.tm3.httpconnector.tms.legacy;

import java.util.Date;
import java.util.Map;

import net.sf.json.JSONObject;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.model.client.BaseRequest;
import org.brarimex.foundation3.solr.model.client.BaseResponse;
import org.brarimex.tm3.api.CustomAttributeSchema;
import org.brarimex.tm3.api.ITmBrowser;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.ITmExporter;
import org.brarimex.tm3.api.ITmImporter;
import org.brarimex.tm3.api.ITmSearcher;
import org.brarimex.tm3.api.ITmUpdater;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.commonlayer.impl.AbstractConnector;
import org.brarimex.tm3.httpconnector.tms.TmsHttpConnectionInfo;

public class LegacyTmsHttpConnector extends AbstractConnector implements ITmConnector {

	/**
	 * The same client instance is passed to every searcher and updater this connector creates.
	 */
	private final ISolrClient _client;

	/**
	 * This is null before a connect and after a disconnect. connectInternal assigns it only as its
	 * last step, so a failed connect does not replace it.
	 */
	private LegacyTmsConnectorAdapter _adapter;

	public LegacyTmsHttpConnector(TmsHttpConnectionInfo connectionInfo, ISolrClient client) {
		super(connectionInfo);

		_client = client;
	}

	/**
	 * Missing keys give false flags, because both boolean tests treat null as false. Context mode
	 * needs the exact string "true", while read-only goes through Boolean.parseBoolean, which
	 * ignores case. For example, "TRUE" under both keys gives read-only true but context mode
	 * false.
	 */
	private ServerInfo makeServerInfoFromResponse(Map<String, String> result, TmsHttpConnectionInfo info) {
		Locale source = Locale.makeLocale(result.get(LegacyTmsConnectorConstants.SOURCE_LOCALE_PARAM));
		Locale target = Locale.makeLocale(result.get(LegacyTmsConnectorConstants.TARGET_LOCALE_PARAM));

		String contextString = result.get(LegacyTmsConnectorConstants.CONTEXT_MODE_PARAM);

		boolean contextMode = Boolean.TRUE.toString().equals(contextString);

		ServerInfo serverInfo = new ServerInfo(info.getName(), source, target,
		                                       result.get(LegacyTmsConnectorConstants.VERSION_PARAM));

		serverInfo.setReadOnly(Boolean.parseBoolean(result.get(LegacyTmsConnectorConstants.READ_ONLY_PARAM)));
		CustomAttributeSchema schema = getSchemaFromString(result.get(LegacyTmsConnectorConstants.ATTRIBUTES_PARAM));

		serverInfo.setContextMode(contextMode);

		serverInfo.setSchema(schema);

		return serverInfo;
	}

	/**
	 * json-lib parses the string into a JSONObject and then maps its properties onto a new
	 * CustomAttributeSchema bean.
	 */
	public CustomAttributeSchema getSchemaFromString(String attrString) {
		JSONObject jsoAttr = JSONObject.fromObject(attrString);
		return (CustomAttributeSchema) JSONObject.toBean(jsoAttr, CustomAttributeSchema.class);
	}

	/**
	 * Establishes connection with TM based on the connection info provided in
	 * constructor and returns server info in the form of {@link ServerInfo}.
	 * 
	 * @return server info
	 * @throws TmException
	 */
	@Override
	protected ServerInfo connectInternal() throws TmException {
		// The cast assumes the info passed to the constructor, which has the TmsHttpConnectionInfo
		// type.
		TmsHttpConnectionInfo info = (TmsHttpConnectionInfo) getConnectionInfo();

		LegacyTmsConnectorAdapter adapter = new LegacyTmsConnectorAdapter();
		// The session settings come only from the local connection info, so they are applied
		// before the request. Cleanup is enabled whenever a comment is given, and the same comment
		// is also sent as the session comment.
		adapter.setSecondary(info.isSecondary());
		adapter.setSessionUser(info.getSessionUser());
		if (info.isUseSessionTime()) {
			adapter.setSessionDate(new Date());
		}
		adapter.setCleanup(null != info.getComment());

		Map<String, String> result = null;
		// Any failure from the request or from building the map is wrapped by processException
		// into the exception that is thrown.
		try {
			BaseResponse res = _client.request(createConnectBaseRequest(info.getLoginUser(), info.getPassword(),
			                                                            info.getTmName(), info.getComment()));
			result = adapter.buildMapFromSolrResponseBase(res);
		} catch (Exception e) {
			throw LegacyQueryBuilderHelper.processException(e, Messages.getString("LegacyTmsHttpConnector.15"));
		}

		// Boolean.valueOf is case-insensitive and gives false for a missing key. So a null map, an
		// empty map, or an exists value other than "true" in any case all end the connect here.
		if (result == null || result.size() < 1 || !Boolean.valueOf(result.get(LegacyTmsConnectorConstants.EXISTS_RESPONSE))) {
			throw new TmException(Messages.getString("LegacyTmsHttpConnector.16"));
		}

		ServerInfo serverInfo = makeServerInfoFromResponse(result, info);

		adapter.setSourceLocale(serverInfo.getSourceLocale());
		adapter.setTargetLocale(serverInfo.getTargetLocale());
		adapter.setConnectionName(info.getName());
		// The session is read-only if either the client settings or the server ask for it.
		// isUpdateable depends on this value.
		adapter.setReadOnly(info.isReadOnly() || serverInfo.isReadOnly());

		// The ticket is kept on the adapter so that disconnectInternal can send it back later.
		adapter.setSecurityTicket(result.get(LegacyTmsConnectorConstants.SECURITY_TICKET_PARAM));

		adapter.setSchema(serverInfo.getSchema());
		adapter.setContextMode(serverInfo.isContextMode());

		adapter.setVersion(serverInfo.getVersion());

		adapter.setCollection(LegacyTmsConnectorConstants.CORE);

		_adapter = adapter;

		return serverInfo;
	}

	/**
	 * Performs disconnect operation with target TM and discards the current
	 * adapter.
	 */
	@Override
	protected void disconnectInternal() {
		// This does nothing when there is no adapter. The response is ignored, and if the request
		// throws, _adapter stays set.
		if (_adapter != null) {
			BaseRequest params = new BaseRequest();
			params.setPath(LegacyTmsConnectorConstants.DISCONNECT_PATH);
			params.setCollection(null);
			params.add(LegacyTmsConnectorConstants.SECURITY_TICKET_KEY, _adapter.getSecurityTicket());
			_client.request(params);
			_adapter = null;
		}
	}

	/**
	 * The argument order is user, password, location, comment, and connectInternal passes the TM
	 * name as the location. Each value goes under its own tm.* key, and a null comment is passed
	 * as it is.
	 */
	public BaseRequest createConnectBaseRequest(String name, String pass, String location, String comment) {
		BaseRequest params = new BaseRequest();
		params.set(LegacyTmsConnectorConstants.USER_NAME_KEY, name);
		params.set(LegacyTmsConnectorConstants.PASSWORD_NAME_KEY, pass);
		params.set(LegacyTmsConnectorConstants.TM_LOCATION_NAME_KEY, location);
		params.set(LegacyTmsConnectorConstants.TM_SESSION_COMMENT_KEY, comment);
		params.setPath(LegacyTmsConnectorConstants.CONNECT_PATH);
		return params;
	}

	@Override
	public boolean isUpdateable() {
		// This is false whenever no connect has succeeded, and otherwise follows the combined
		// read-only flag set in connectInternal.
		return _adapter != null && !_adapter.isReadOnly();
	}

	@Override
	public ITmSearcher getSearcher() {
		// The current _adapter is passed in, so a searcher created before connect gets null.
		return new LegacyTmsSearcher(this, _client, _adapter);
	}

	@Override
	public ITmUpdater getUpdater() {
		return new LegacyTmsUpdater(_client, _adapter);
	}

	@Override
	public ITmBrowser getBrowser() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ITmImporter getImporter() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ITmExporter getExporter() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isMt() {
		return false;
	}

}
