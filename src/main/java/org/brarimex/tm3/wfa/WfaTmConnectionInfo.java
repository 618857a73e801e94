/*
 * Describes how to reach a WFA translation memory: an API version, a key, a URL and a display name
 * kept in _name. The values come either from a connection string parsed by WfaConnectionString or
 * from a base URL plus key and version. In the second case the URL is resolved through
 * WfaConnectionString and then reused as the name. The getters satisfy IWfaConnectionInfo, and
 * equals and hashCode both extend the superclass with the same four fields.
 */
package org.brarimex.tm3.wfa;

import java.util.regex.Pattern;

import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.TmURIParseException;
import org.brarimex.tm3.wfa.util.WfaConnectionString;

public class WfaTmConnectionInfo extends TmConnectionInfo implements IWfaConnectionInfo {

  public static final Pattern WFA_TM_CONNECTION_PATTERN = Pattern.compile("^(wfa|wfas)://.*/anywhere.+$");

  private static final long serialVersionUID = -5954221873461615554L;

  private WfaApiVersion _apiVersion;
  private String _key;
  private String _url;

  private String _name;

  public WfaTmConnectionInfo() {
    super();
  }

  /**
   * Only returns the stored _name and sets nothing itself; _name is filled by the base-URL
   * constructor or by parsing a connection string.
   */
  public String createAndSetDisplayName() {
    return _name;
  }

  public WfaTmConnectionInfo(String connectionString) throws TmURIParseException {
    super();
    setUpUrlFromConnectionString(connectionString);
  }

  public WfaTmConnectionInfo(String baseUrl, String key, WfaApiVersion apiVersion) {
    super();
    this._key = key;
    this._apiVersion = apiVersion;
    setUrl(WfaConnectionString.getInstance().getAdress(baseUrl, apiVersion));
    // The resolved URL doubles as the display name: it is stored in _name and also passed to the
    // superclass through setName.
    setName(this._name = getUrl());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!super.equals(obj)) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    WfaTmConnectionInfo other = (WfaTmConnectionInfo) obj;
    if (_apiVersion != other._apiVersion) {
      return false;
    }
    if (_key == null) {
      if (other._key != null) {
        return false;
      }
    } else if (!_key.equals(other._key)) {
      return false;
    }
    if (_name == null) {
      if (other._name != null) {
        return false;
      }
    } else if (!_name.equals(other._name)) {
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

  @Override
  public WfaApiVersion getApiVersion() {
    return _apiVersion;
  }

  @Override
  public String getKey() {
    return _key;
  }

  @Override
  public String getUrl() {
    return this._url;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + (_apiVersion == null ? 0 : _apiVersion.hashCode());
    result = prime * result + (_key == null ? 0 : _key.hashCode());
    result = prime * result + (_name == null ? 0 : _name.hashCode());
    result = prime * result + (_url == null ? 0 : _url.hashCode());
    return result;
  }

  @Override
  public boolean isGlossary() {
    return false;
  }

  public void setApiVersion(WfaApiVersion apiVersion) {
    this._apiVersion = apiVersion;
  }

  public void setKey(String key) {
    this._key = key;
  }

  public void setUrl(String url) {
    this._url = url;
  }

  /**
   * If fromText throws TmURIParseException, it propagates before any field is set; otherwise the
   * version, key, both locales, name and URL all come from the one parsed connection string.
   */
  private void setUpUrlFromConnectionString(String connectionString) throws TmURIParseException {
    WfaConnectionString cs = WfaConnectionString.getInstance().fromText(connectionString);

    setApiVersion(cs.getVersion());
    setKey(cs.getKey());
    setSource(cs.getSourceLocale());
    setTarget(cs.getTargetLocale());

    setName(this._name = cs.createAndDisplayName());
    setUrl(cs.getUrl());
  }
}
