/*
 * Holds the connection settings for a glossary addressed by a connection string in the format of
 * ConnectionString.TMGR_PATTERN. setUrl parses the string once and fills the user, password,
 * project, two base URLs, source and target, then stores the string as regenerated by the parser.
 * The display name is built from that stored string with the password hidden. equals and hashCode
 * cover the superclass state plus the six string fields.
 */
package org.brarimex.tm3.httpconnector.tmgr;

import java.util.regex.Pattern;

import org.brarimex.tm3.api.TmURIParseException;
import org.brarimex.tm3.api.glossary.GlossaryConnectionInfo;
import org.brarimex.tm3.commonlayer.util.ConnectionString;

public class TmgrGlossaryHttpConnectionInfo extends GlossaryConnectionInfo {

	private static final long serialVersionUID = 331122135909997464L;

	/**
	 * The same pattern ConnectionString uses for this string format, exposed for callers that need
	 * to match it.
	 */
	public static final Pattern RE_GLOSSARY_LOGIN = ConnectionString.TMGR_PATTERN;

	private String _baseUrl;

	/**
	 * Built from the same parsed string as _baseUrl but with the legacy flag set to true.
	 */
	private String _legacyBaseUrl;

	private String _loginUser;

	private String _password;

	private String _projectName;

	private String _url;

	/**
	 * Leaves every field null; no display name exists until setUrl and then
	 * createAndSetDisplayName are called.
	 */
	public TmgrGlossaryHttpConnectionInfo() {
	}

	public TmgrGlossaryHttpConnectionInfo(String url) throws TmURIParseException {
		// setUrl must run first because the display name is derived from the stored _url.
		setUrl(url);
		createAndSetDisplayName();
	}

	@Override
	public String createAndSetDisplayName() {
		try {
			// Reparses _url rather than using the separate fields, and wraps a parse failure in a
			// RuntimeException because this override cannot throw the checked exception.
			this.setName(ConnectionString.newTmgrInstance().fromText(_url).toHiddenPasswordText());
		} catch (TmURIParseException ex) {
			throw new RuntimeException(ex);
		}
		return this.getName();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// The exact-class check means a subclass instance never equals an instance of this class.
		if (getClass() != obj.getClass()) {
			return false;
		}
		TmgrGlossaryHttpConnectionInfo other = (TmgrGlossaryHttpConnectionInfo) obj;
		// Each field is compared null-safely, so two null values count as equal.
		if (_baseUrl == null) {
			if (other._baseUrl != null) {
				return false;
			}
		} else if (!_baseUrl.equals(other._baseUrl)) {
			return false;
		}
		if (_legacyBaseUrl == null) {
			if (other._legacyBaseUrl != null) {
				return false;
			}
		} else if (!_legacyBaseUrl.equals(other._legacyBaseUrl)) {
			return false;
		}
		if (_loginUser == null) {
			if (other._loginUser != null) {
				return false;
			}
		} else if (!_loginUser.equals(other._loginUser)) {
			return false;
		}
		if (_password == null) {
			if (other._password != null) {
				return false;
			}
		} else if (!_password.equals(other._password)) {
			return false;
		}
		if (_projectName == null) {
			if (other._projectName != null) {
				return false;
			}
		} else if (!_projectName.equals(other._projectName)) {
			return false;
		}
		if (_url == null) {
			if (other._url != null) {
				return false;
			}
		} else if (!_url.equals(other._url)) {
			return false;
		}
		return true;
	}

	public String getBaseUrl() {
		return _baseUrl;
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

	public String getProjectName() {
		return _projectName;
	}

	public String getUrl() {
		return _url;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Mixes in the same fields that equals compares, with null contributing 0, so equal
		// objects get equal hashes.
		result = prime * result + ((_baseUrl == null) ? 0 : _baseUrl.hashCode());
		result = prime * result + ((_legacyBaseUrl == null) ? 0 : _legacyBaseUrl.hashCode());
		result = prime * result + ((_loginUser == null) ? 0 : _loginUser.hashCode());
		result = prime * result + ((_password == null) ? 0 : _password.hashCode());
		result = prime * result + ((_projectName == null) ? 0 : _projectName.hashCode());
		result = prime * result + ((_url == null) ? 0 : _url.hashCode());
		return result;
	}

	/**
	 * The single-field setters do not touch _url or the name, so those can drift from the values
	 * set here.
	 */
	public void setBaseUrl(String baseUrl) {
		_baseUrl = baseUrl;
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

	public void setProjectName(String projectName) {
		_projectName = projectName;
	}

	public void setUrl(String url) throws TmURIParseException {
		// Parsing happens before any assignment, so a TmURIParseException leaves the object
		// unchanged.
		ConnectionString cs = ConnectionString.newTmgrInstance().fromText(url);

		_loginUser = cs.getUser();
		_password = cs.getPassword();
		_projectName = cs.getProject();
		// false yields the current base URL and true the legacy one, both for the glossary
		// context.
		_baseUrl = cs.toBaseUrl(false, ConnectionString.ConnectionStringContext.GLOSSARY);
		_legacyBaseUrl = cs.toBaseUrl(true, ConnectionString.ConnectionStringContext.GLOSSARY);
		setSource(cs.getSource());
		setTarget(cs.getTarget());
		// The stored text comes from the parsed form, so getUrl can differ in form from the string
		// passed in.
		_url = cs.toText();
	}
}
