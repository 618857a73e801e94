/*
 * Holds the settings for a TMS server connection, mostly filled by parsing one connection string
 * in setUrl. setUrl splits the string into user, password, TM name and workgroup, plus source and
 * target kept by the superclass. From the same parse it derives a current base URL and a legacy
 * base URL. The single-field setters overwrite one value without touching _url, so after them the
 * fields and the stored URL text can disagree. equals and hashCode cover all eight fields on top
 * of the superclass state.
 */
package org.brarimex.tm3.httpconnector.tms;

import java.util.regex.Pattern;

import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.TmURIParseException;
import org.brarimex.tm3.commonlayer.util.ConnectionString;

public class TmsHttpConnectionInfo extends TmConnectionInfo {

	private static final long serialVersionUID = 2312264823607100964L;

	public static final Pattern RE_TM_LOGIN = ConnectionString.TMS_PATTERN;
	private String _baseUrl;
	private String _legacyBaseUrl;
	private String _loginUser;
	private String _password;
	private String _tmName;
	private String _comment;
	/**
	 * Holds the text rebuilt by ConnectionString.toText, so it may differ in form from the string
	 * passed to setUrl.
	 */
	private String _url;
	private String _workgroup;

	/**
	 * Leaves every field null; createAndSetDisplayName reads _url, which stays null until setUrl
	 * has run.
	 */
	public TmsHttpConnectionInfo() {

	}

	public TmsHttpConnectionInfo(String url) throws TmURIParseException {
		setUrl(url);
		createAndSetDisplayName();
	}

	/**
	 * Re-parses the stored URL and stores its password-hidden form as the display name, so the
	 * name never carries the password in clear. A parse failure here is rethrown unchecked, and
	 * the return value is the name just set.
	 */
	public String createAndSetDisplayName() {
		try {
			setName(ConnectionString.newTmsInstance().fromText(_url).toHiddenPasswordText());
		} catch (TmURIParseException e) {
			throw new RuntimeException(e);
		}
		return getName();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Superclass state is compared first, so two infos with equal fields here still differ if
		// their inherited values differ.
		if (!super.equals(obj))
			return false;
		// Comparing exact classes means an instance of a subclass is never equal to an instance of
		// this class, even with identical field values.
		if (getClass() != obj.getClass())
			return false;
		TmsHttpConnectionInfo other = (TmsHttpConnectionInfo) obj;
		if (_baseUrl == null) {
			if (other._baseUrl != null)
				return false;
		} else if (!_baseUrl.equals(other._baseUrl))
			return false;
		if (_comment == null) {
			if (other._comment != null)
				return false;
		} else if (!_comment.equals(other._comment))
			return false;
		if (_legacyBaseUrl == null) {
			if (other._legacyBaseUrl != null)
				return false;
		} else if (!_legacyBaseUrl.equals(other._legacyBaseUrl))
			return false;
		if (_loginUser == null) {
			if (other._loginUser != null)
				return false;
		} else if (!_loginUser.equals(other._loginUser))
			return false;
		if (_password == null) {
			if (other._password != null)
				return false;
		} else if (!_password.equals(other._password))
			return false;
		if (_tmName == null) {
			if (other._tmName != null)
				return false;
		} else if (!_tmName.equals(other._tmName))
			return false;
		if (_url == null) {
			if (other._url != null)
				return false;
		} else if (!_url.equals(other._url))
			return false;
		if (_workgroup == null) {
			if (other._workgroup != null)
				return false;
		} else if (!_workgroup.equals(other._workgroup))
			return false;
		return true;
	}

	public String getBaseUrl() {
		return _baseUrl;
	}

	public String getComment() {
		return _comment;
	}

	public String getLegacyBaseUrl() {
		return _legacyBaseUrl;
	}

	public String getLoginUser() {
		return _loginUser;
	}

	public String getPassword() {
		return _password;
	}

	public String getTmName() {
		return _tmName;
	}

	public String getUrl() {
		return _url;
	}

	public String getWorkgroup() {
		return _workgroup;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the superclass hash and folds in each field with multiplier 31, a null field
		// adding 0. It uses the same fields as equals, so equal objects hash alike.
		int result = super.hashCode();
		result = prime * result + ((_baseUrl == null) ? 0 : _baseUrl.hashCode());
		result = prime * result + ((_comment == null) ? 0 : _comment.hashCode());
		result = prime * result + ((_legacyBaseUrl == null) ? 0 : _legacyBaseUrl.hashCode());
		result = prime * result + ((_loginUser == null) ? 0 : _loginUser.hashCode());
		result = prime * result + ((_password == null) ? 0 : _password.hashCode());
		result = prime * result + ((_tmName == null) ? 0 : _tmName.hashCode());
		result = prime * result + ((_url == null) ? 0 : _url.hashCode());
		result = prime * result + ((_workgroup == null) ? 0 : _workgroup.hashCode());
		return result;
	}

	public void setBaseUrl(String baseUrl) {
		_baseUrl = baseUrl;
	}

	public void setComment(String comment) {
		_comment = comment;
	}

	public void setLegacyBaseUrl(String legacyBaseUrl) {
		_legacyBaseUrl = legacyBaseUrl;
	}

	public void setLoginUser(String loginUser) {
		_loginUser = loginUser;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public void setTmName(String tmName) {
		_tmName = tmName;
	}

	/**
	 * Parsing happens before any assignment, so a string that fails to parse throws and leaves
	 * every previously stored value unchanged.
	 */
	public void setUrl(String url) throws TmURIParseException {
		ConnectionString cs = ConnectionString.newTmsInstance().fromText(url);
		_loginUser = cs.getUser();
		_password = cs.getPassword();
		_tmName = cs.getTm();
		// The false flag gives the current base URL, which is used for the JSON connect. The true
		// flag on the next line gives the legacy base URL, which TmsHttpConnector uses only when
		// it falls back to the legacy connector.
		_baseUrl = cs.toBaseUrl(false, ConnectionString.ConnectionStringContext.TM);
		_legacyBaseUrl = cs.toBaseUrl(true, ConnectionString.ConnectionStringContext.TM);
		_url = cs.toText();
		_workgroup = cs.getWorkgroup();
		// Source and target are kept by the superclass rather than in fields of this class.
		setSource(cs.getSource());
		setTarget(cs.getTarget());
	}

	public void setWorkgroup(String workgroup) {
		_workgroup = workgroup;
	}
}
