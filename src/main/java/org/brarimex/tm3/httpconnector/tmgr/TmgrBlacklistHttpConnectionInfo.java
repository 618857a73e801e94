package org.brarimex.tm3.httpconnector.tmgr;

import java.util.regex.Pattern;

import org.brarimex.tm3.api.TmURIParseException;
import org.brarimex.tm3.api.blacklist.BlacklistConnectionInfo;
import org.brarimex.tm3.commonlayer.util.ConnectionString;

/**
 * The connection information to ConnectionString.
 */
public class TmgrBlacklistHttpConnectionInfo extends BlacklistConnectionInfo {

	/**
	 * Serialized form version. It must change whenever the serialized fields become incompatible.
	 */
	private static final long serialVersionUID = 331122135909997464L;

	public static final Pattern RE_GLOSSARY_LOGIN = ConnectionString.TMGR_PATTERN;

	private String _baseUrl;
	private String _legacyBaseUrl;
	private String _loginUser;
	private String _password;
	private String _projectName;
	private String _url;

	/**
	 * No argument constructor.
	 */
	public TmgrBlacklistHttpConnectionInfo() {
	}

	/**
	 * Constructs a connecion info from connection URL.
	 *
	 * @param url
	 *            the connection URL
	 *
	 * @throws TmURIParseException
	 *             if <code>url</code> is an invalid connection URL
	 */
	public TmgrBlacklistHttpConnectionInfo(String url) throws TmURIParseException {
		// setUrl must run first, because the display name is rebuilt from the _url it stores. If
		// parsing throws, no field and no name is set.
		setUrl(url);
		createAndSetDisplayName();
	}

	/**
	 * Re-parses the stored URL and sets the name to its hidden-password form. A parse failure is
	 * rethrown unchecked, so callers see a RuntimeException rather than TmURIParseException.
	 */
	public String createAndSetDisplayName() {
		try {
			setName(ConnectionString.newTmgrInstance().fromText(_url).toHiddenPasswordText());
		} catch (TmURIParseException e) {
			throw new RuntimeException(e);
		}

		return getName();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Inherited fields are compared first. Any difference there short-circuits before this
		// class's fields are read.
		if (!super.equals(obj)) {
			return false;
		}
		// Requires an exact class match, so an instance of a subclass never equals an instance of
		// this class.
		if (getClass() != obj.getClass()) {
			return false;
		}
		TmgrBlacklistHttpConnectionInfo other = (TmgrBlacklistHttpConnectionInfo) obj;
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

	/**
	 * Returns the base URL.
	 *
	 * @return the base URL
	 */
	public String getBaseUrl() {
		return _baseUrl;
	}

	/**
	 * Returns the legacy base URL.
	 *
	 * @return the legacy base URL
	 */
	public String getLegacyBaseUrl() {
		return _legacyBaseUrl;
	}

	/**
	 * Returns the login user.
	 *
	 * @return the login user
	 */
	public String getLoginUser() {
		return _loginUser;
	}

	/**
	 * Returns the password.
	 *
	 * @return the password
	 */
	public String getPassword() {
		return _password;
	}

	/**
	 * Returns the project name.
	 *
	 * @return the project name
	 */
	public String getProjectName() {
		return _projectName;
	}

	/**
	 * Returns the connection URL.
	 *
	 * @return the connection URL
	 */
	public String getUrl() {
		return _url;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Mixes the inherited hash with the same six fields that equals compares. Both methods
		// must change together, or equal objects may hash differently.
		int result = super.hashCode();
		result = prime * result + ((_baseUrl == null) ? 0 : _baseUrl.hashCode());
		result = prime * result + ((_legacyBaseUrl == null) ? 0 : _legacyBaseUrl.hashCode());
		result = prime * result + ((_loginUser == null) ? 0 : _loginUser.hashCode());
		result = prime * result + ((_password == null) ? 0 : _password.hashCode());
		result = prime * result + ((_projectName == null) ? 0 : _projectName.hashCode());
		result = prime * result + ((_url == null) ? 0 : _url.hashCode());
		return result;
	}

	/**
	 * Sets the base URL.
	 *
	 * @param baseUrl
	 *            the base URL
	 */
	public void setBaseUrl(String baseUrl) {
		// The single-field setters do not touch _url or the name, so these values can drift from
		// the connection URL. Only setUrl keeps them consistent.
		_baseUrl = baseUrl;
	}

	/**
	 * Sets the legacy base URL.
	 *
	 * @param legacyBaseUrl
	 *            the legacy base URL
	 */
	public void setLegacyBaseUrl(String legacyBaseUrl) {
		_legacyBaseUrl = legacyBaseUrl;
	}

	/**
	 * Sets the login user.
	 *
	 * @param loginUser
	 *            the login user
	 */
	public void setLoginUser(String loginUser) {
		_loginUser = loginUser;
	}

	/**
	 * Sets the password.
	 *
	 * @param password
	 *            the password
	 */
	public void setPassword(String password) {
		_password = password;
	}

	/**
	 * Sets the project name.
	 *
	 * @param projectName
	 *            the project name
	 */
	public void setProjectName(String projectName) {
		_projectName = projectName;
	}

	/**
	 * Sets the connection URL.
	 *
	 * <p>
	 * This method also sets base URL, legacy base URL, login user, password,
	 * project name, source and target properties.
	 *
	 * @param url
	 *            the connection URL
	 *
	 * @throws TmURIParseException
	 *             if <code>url</code> is an invalid connection URL
	 */
	public void setUrl(String url) throws TmURIParseException {
		// Parsing happens before any assignment. An invalid URL throws and leaves every field as
		// it was.
		ConnectionString cs = ConnectionString.newTmgrInstance().fromText(url);

		_loginUser = cs.getUser();
		_password = cs.getPassword();
		_projectName = cs.getProject();
		// The legacy URL is derived from the same parsed string with the legacy flag set. Both
		// URLs use the BLACKLIST context.
		_baseUrl = cs.toBaseUrl(false, ConnectionString.ConnectionStringContext.BLACKLIST);
		_legacyBaseUrl = cs.toBaseUrl(true, ConnectionString.ConnectionStringContext.BLACKLIST);
		setSource(cs.getSource());
		setTarget(cs.getTarget());
		// Stores the text re-rendered from the parsed form, not the raw argument. getUrl and
		// equals therefore work on that normalized text.
		_url = cs.toText();
	}
}
