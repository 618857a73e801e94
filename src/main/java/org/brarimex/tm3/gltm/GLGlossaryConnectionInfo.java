package org.brarimex.tm3.gltm;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.GlossaryConnectionInfo;
import org.brarimex.tm3.gltm.remotetm.RemoteTmServer;

/**
 * The GLGlossaryConnectionInfo contains all information that is necessary to
 * connect to a glossary. These are specified in addition to the
 * {@link GlossaryConnectionInfo}. The URL (<code>wf://</code> or
 * <code>gltm://</code>) may carry a username, a password and a workgroup ID;
 * all further settings are exchanged through a {@link Configuration}.
 */
public final class GLGlossaryConnectionInfo extends GlossaryConnectionInfo {

  private static final long serialVersionUID = 1L;

  private static final String DEFAULT_USER = "Anonymous";

  /**
   * RegEx pattern to match username and password part in URLs
   */
  public static Pattern RE_TM_LOGIN = RemoteTmServer.re_tmlogin;

  private static final String URL_WORKGROUP_SPLITTER = "/";

  private String _adminPassword;

  /**
   * Strips the Workgroup ID out of a URL.
   *
   * If the URL does not contain a Workgroup ID, then the URL that was passed in
   * is returned. If the URL is <code>null</code>, then <code>null</code> is
   * returned.
   *
   * @param url
   *          The URL to process
   * @return The URL without Workgroup ID, or <code>null</code>
   */
  public static final String stripWorkgroupId(String url) {
    // A null URL is passed through unchanged instead of being matched.
    if (url == null) {
      return null;
    }
    String resultUrl = url;
    Matcher matcher = RemoteTmServer.re_tmlogin.matcher(url);
    // A URL that does not match the login pattern is returned unchanged.
    if (matcher.matches()) {
      // start(5) is -1 when group 5 did not take part in the match. Otherwise everything from that
      // index on is the workgroup part and is cut off.
      int workgroupIdPartStart = matcher.start(5);
      if (workgroupIdPartStart != -1) {
        resultUrl = url.substring(0, workgroupIdPartStart);
      }
    }
    return resultUrl;
  }

  private int _connectionTimeout = -1;
  private boolean _encryptConnection = false;
  private String _glossaryPassword;
  private long _longTimeout = -1;
  private String _password;
  private int _retryCount = -1;
  private long _retryIncrement = -1;
  private long _retryWait = -1;
  private int _searchDepth = -1;
  private long _shortTimeout = -1;
  private String _softId;
  private String _tmPassword;
  private String _url;
  private String _username;
  private String _workgroupId;
  private boolean purgePrivateTUs;

  /**
   * Create a new display name for this connection and set it to be used.
   *
   * If the URL contains a username and password, the password is replaced by
   * asterisks.
   *
   * @return the newly created display name
   */
  public String createAndSetDisplayName() {
    // The name is first set to the plain URL, so it stays unmasked when the URL carries no
    // password.
    String url = getUrl();
    setName(url);
    Matcher matcher = RemoteTmServer.re_tmlogin.matcher(url);
    // The first character of group 3 is the separator that getCredentials drops; it is kept. The
    // rest is replaced by exactly five asterisks, so a 3-character and a 12-character password
    // both show as "*****".
    if (matcher.matches() && StringUtils.isNotEmpty(matcher.group(3))) {
      setName(url.substring(0, matcher.start(3) + 1) + "*****" + url.substring(matcher.end(3)));
    }
    return getName();
  }

  /**
   * Create a new connection info with the provided URL, taking the username and
   * workgroup ID from it.
   *
   * @param url
   *          The URL that identifies the glossary server
   * @throws TmException
   *           if URL is malformed
   */
  public GLGlossaryConnectionInfo(String url) throws TmException {
    // setUrl validates first, so a malformed URL throws before the name, username or workgroup are
    // set.
    setUrl(url);
    createAndSetDisplayName();
    // Only the username and the workgroup ID are copied out of the URL; getPassword stays null
    // until setPassword is called.
    String[] credentials = getCredentials(url);
    setUsername(credentials[0]);
    setWorkgroupId(credentials[2]);
  }

  /**
   * Compares this connection info with the provided obj. Any nested
   * objects are also checked.
   *
   * @param obj another connection info, may be <code>null</code>
   * @return true if obj represents this GLTM connection info
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // super.equals runs first and is relied on to reject null before obj.getClass() is called.
    if (!super.equals(obj)) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    GLGlossaryConnectionInfo other = (GLGlossaryConnectionInfo) obj;
    if (_adminPassword == null) {
      if (other._adminPassword != null) {
        return false;
      }
    } else if (!_adminPassword.equals(other._adminPassword)) {
      return false;
    }
    if (_connectionTimeout != other._connectionTimeout) {
      return false;
    }
    if (_longTimeout != other._longTimeout) {
      return false;
    }
    if (_password == null) {
      if (other._password != null) {
        return false;
      }
    } else if (!_password.equals(other._password)) {
      return false;
    }
    if (_retryCount != other._retryCount) {
      return false;
    }
    if (_retryIncrement != other._retryIncrement) {
      return false;
    }
    if (_retryWait != other._retryWait) {
      return false;
    }
    if (_searchDepth != other._searchDepth) {
      return false;
    }
    if (_tmPassword == null) {
      if (other._tmPassword != null) {
        return false;
      }
    } else if (!_tmPassword.equals(other._tmPassword)) {
      return false;
    }
    if (_glossaryPassword == null) {
      if (other._glossaryPassword != null) {
        return false;
      }
    } else if (!_glossaryPassword.equals(other._glossaryPassword)) {
      return false;
    }
    if (_shortTimeout != other._shortTimeout) {
      return false;
    }
    if (_url == null) {
      if (other._url != null) {
        return false;
      }
    } else if (!_url.equals(other._url)) {
      return false;
    }
    if (_username == null) {
      if (other._username != null) {
        return false;
      }
    } else if (!_username.equals(other._username)) {
      return false;
    }
    if (_workgroupId == null) {
      if (other._workgroupId != null) {
        return false;
      }
    } else if (!_workgroupId.equals(other._workgroupId)) {
      return false;
    }
    if (_encryptConnection != other._encryptConnection) {
      return false;
    }
    return true;
  }

  /**
   * @return the password of the glossary server admin.
   */
  public String getAdminPassword() {
    return _adminPassword;
  }

  @Override
  public Configuration getConfiguration() {
    // A fresh configuration is built on every call. Numeric values are written as strings;
    // setConfiguration's getInt/getLong parse them back.
    Configuration config = new BaseConfiguration();
    if (StringUtils.isNotEmpty(getSoftId())) {
      config.setProperty("tm.glserver.softid", getSoftId());
    }
    if (StringUtils.isNotEmpty(getAdminPassword())) {
      config.setProperty("tm.glserver.adminpassword", getAdminPassword());
    }
    if (StringUtils.isNotEmpty(getTmPassword())) {
      config.setProperty("tm.password", getTmPassword());
    }
    if (StringUtils.isNotEmpty(getGlossaryPassword())) {
      config.setProperty("glossary.password", getGlossaryPassword());
    }
    // -1 marks an unset value and its key is left out, so -1 itself can never be sent as a
    // setting.
    if (getSearchDepth() != -1) {
      config.setProperty("tm.glserver.searchdepth", String.valueOf(getSearchDepth()));
    }
    // Written only when true. A receiving instance keeps its own current value when the key is
    // absent.
    if (isPurgePrivateTUs()) {
      config.setProperty("tm.glserver.purgeprivatetus", isPurgePrivateTUs());
    }
    if (getConnectionTimeout() != -1) {
      config.setProperty("tm.glserver.connectiontimeout", String.valueOf(getConnectionTimeout()));
    }
    if (getShortTimeout() != -1) {
      config.setProperty("tm.glserver.shorttimeout", String.valueOf(getShortTimeout()));
    }
    if (getLongTimeout() != -1) {
      config.setProperty("tm.glserver.longtimeout", String.valueOf(getLongTimeout()));
    }
    if (getRetryCount() != -1) {
      config.setProperty("tm.glserver.retry.count", String.valueOf(getRetryCount()));
    }
    if (getRetryWait() != -1) {
      config.setProperty("tm.glserver.retry.wait", String.valueOf(getRetryWait()));
    }
    if (getRetryIncrement() != -1) {
      config.setProperty("tm.glserver.retry.increment", String.valueOf(getRetryIncrement()));
    }
    // Always written, so an explicit false overrides the receiver's setting.
    config.setProperty("tm.glserver.encrypt.connection", isEncryptConnection());
    return config;
  }

  /**
   * @return the TCP connect timeout in milliseconds for GLTM.
   */
  public int getConnectionTimeout() {
    return _connectionTimeout;
  }

  /**
   * @return The URL that should be used to connect to the server, which also
   *         captures the workgroup information.
   */
  public String getConnectionUrl() {
    // A workgroup already in the URL wins over _workgroupId.
    String workgroupId = getCredentials(getUrl())[2];
    if (StringUtils.isNotEmpty(workgroupId) || StringUtils.isEmpty(getWorkgroupId())) {
      return getUrl();
    }
    // Exactly one "/" separates URL and ID. A URL ending in "/" gets only the ID appended;
    // otherwise "/" plus the ID.
    if (getUrl().endsWith(URL_WORKGROUP_SPLITTER)) {
      return getUrl() + getWorkgroupId();
    }
    return getUrl() + URL_WORKGROUP_SPLITTER + getWorkgroupId();
  }

  /**
   * @return the password needed to access the glossary.
   */
  public String getGlossaryPassword() {
    return _glossaryPassword;
  }

  /**
   * @return the timeout in milliseconds for long operations.
   */
  public long getLongTimeout() {
    return _longTimeout;
  }

  /**
   * @return The password that should be used to connect
   */
  public String getPassword() {
    return _password;
  }

  /**
   * @return the maximum number of retry attempts.
   */
  public int getRetryCount() {
    return _retryCount;
  }

  /**
   * @return the time difference between retry attempts in milliseconds
   */
  public long getRetryIncrement() {
    return _retryIncrement;
  }

  /**
   * @return the time in milliseconds before starting to reattempt a failed
   *         connection.
   */
  public long getRetryWait() {
    return _retryWait;
  }

  /**
   * @return the maximum number of search results.
   */
  public int getSearchDepth() {
    return _searchDepth;
  }

  /**
   * @return the timeout in milliseconds for short operations.
   */
  public long getShortTimeout() {
    return _shortTimeout;
  }

  /**
   * @return the ID identifying the client application
   */
  public String getSoftId() {
    return _softId;
  }

  /**
   * @return the password needed to access translation memory.
   */
  public String getTmPassword() {
    return _tmPassword;
  }

  /**
   * @return The URL that was passed to this connection
   */
  public String getUrl() {
    return _url;
  }

  /**
   * @return The user name that should be used to connect
   */
  public String getUsername() {
    return _username;
  }

  /**
   * @return the workgroup ID in case the user is logged in to a workgroup.
   */
  public String getWorkgroupId() {
    return _workgroupId;
  }

  /**
   * Calculate the hash code of this connection info. Any nested objects are
   * also checked.
   *
   * @return hash code that also reflects any changes to this connection info
   */
  @Override
  public int hashCode() {
    // Long fields are folded as high word XOR low word, as Long.hashCode does.
    final int prime = 31;
    // Every field hashed here must also be compared in equals, or equal objects could hash
    // differently. Fields left out only widen collisions.
    int result = super.hashCode();
    result = prime * result + (_adminPassword == null ? 0 : _adminPassword.hashCode());
    result = prime * result + _connectionTimeout;
    result = prime * result + (int) (_longTimeout ^ (_longTimeout >>> 32));
    result = prime * result + (_password == null ? 0 : _password.hashCode());
    result = prime * result + _retryCount;
    result = prime * result + (int) (_retryIncrement ^ (_retryIncrement >>> 32));
    result = prime * result + (int) (_retryWait ^ (_retryWait >>> 32));
    result = prime * result + _searchDepth;
    result = prime * result + (_tmPassword == null ? 0 : _tmPassword.hashCode());
    result = prime * result + (int) (_shortTimeout ^ (_shortTimeout >>> 32));
    result = prime * result + (_url == null ? 0 : _url.hashCode());
    result = prime * result + (_username == null ? 0 : _username.hashCode());
    result = prime * result + (_workgroupId == null ? 0 : _workgroupId.hashCode());
    return result;
  }

  /**
   * @return <code>true</code> if the connection should be encrypted.
   */
  public boolean isEncryptConnection() {
    return _encryptConnection;
  }

  /**
   * @return <code>true</code> if the private TUs are purged.
   */
  public boolean isPurgePrivateTUs() {
    return purgePrivateTUs;
  }

  /**
   * @param adminPassword
   *          the password of the glossary server admin.
   */
  public void setAdminPassword(String adminPassword) {
    _adminPassword = adminPassword;
  }

  @Override
  public void setConfiguration(Configuration config) {
    // Each current value is passed as the default, so absent keys leave fields unchanged.
    // commons-configuration throws ConversionException when a present value cannot be converted,
    // for example a non-numeric timeout.
    setTmPassword(config.getString("tm.password", getTmPassword()));
    setGlossaryPassword(config.getString("glossary.password", getGlossaryPassword()));
    setAdminPassword(config.getString("tm.glserver.adminpassword", getAdminPassword()));
    setSoftId(config.getString("tm.glserver.softid", getSoftId()));
    setSearchDepth(config.getInt("tm.glserver.searchdepth", getSearchDepth()));
    setPurgePrivateTUs(config.getBoolean("tm.glserver.purgeprivatetus", isPurgePrivateTUs()));
    setConnectionTimeout(config.getInt("tm.glserver.connectiontimeout", getConnectionTimeout()));
    setShortTimeout(config.getLong("tm.glserver.shorttimeout", getShortTimeout()));
    setLongTimeout(config.getLong("tm.glserver.longtimeout", getLongTimeout()));
    setRetryCount(config.getInt("tm.glserver.retry.count", getRetryCount()));
    setRetryWait(config.getLong("tm.glserver.retry.wait", getRetryWait()));
    setRetryIncrement(config.getLong("tm.glserver.retry.increment", getRetryIncrement()));
    setEncryptConnection(config.getBoolean("tm.glserver.encrypt.connection", isEncryptConnection()));
  }

  /**
   * @param timeout
   *          the TCP connect timeout in milliseconds for GLTM.
   */
  public void setConnectionTimeout(int timeout) {
    _connectionTimeout = timeout;
  }

  /**
   * @param encryptConnection <code>true</code> if the connection should be encrypted
   */
  public void setEncryptConnection(boolean encryptConnection) {
    _encryptConnection = encryptConnection;
  }

  /**
   * @param password
   *          the password needed to access the glossary.
   */
  public void setGlossaryPassword(String password) {
    _glossaryPassword = password;
  }

  /**
   * @param longTimeout
   *          the timeout in milliseconds for long operations.
   */
  public void setLongTimeout(long longTimeout) {
    _longTimeout = longTimeout;
  }

  /**
   * @param password The password that should be used to connect
   */
  public void setPassword(String password) {
    _password = password;
  }

  /**
   * @param purgePrivateTUs
   *          if TRUE the private TUs is purged.
   */
  public void setPurgePrivateTUs(boolean purgePrivateTUs) {
    this.purgePrivateTUs = purgePrivateTUs;
  }

  /**
   * @param retryCount the maximum number of retry attempts.
   */
  public void setRetryCount(int retryCount) {
    _retryCount = retryCount;
  }

  /**
   * @param retryIncrement
   *          the time difference between retry attempts in milliseconds
   */
  public void setRetryIncrement(long retryIncrement) {
    _retryIncrement = retryIncrement;
  }

  /**
   * @param retryWait
   *          the time in milliseconds before starting to reattempt a failed
   *          connection.
   */
  public void setRetryWait(long retryWait) {
    _retryWait = retryWait;
  }

  /**
   * @param searchDepth the searchDepth to set
   */
  public void setSearchDepth(int searchDepth) {
    _searchDepth = searchDepth;
  }

  /**
   * @param shortTimeout
   *          the timeout in milliseconds for short operations.
   */
  public void setShortTimeout(long shortTimeout) {
    _shortTimeout = shortTimeout;
  }

  /**
   * @param id the ID identifying the client application
   */
  public void setSoftId(String id) {
    _softId = id;
  }

  /**
   * @param tmPassword the password needed to access translation memory.
   */
  public void setTmPassword(String tmPassword) {
    _tmPassword = tmPassword;
  }

  /**
   * @param url
   *          The URL that identifies the glossary server
   * @throws TmException
   *           if URL is malformed
   */
  public void setUrl(String url) throws TmException {
    // The URL is validated before it is stored, so a rejected URL never replaces the previous one.
    assertUrl(url);
    _url = url;
  }

  /**
   * @param username The user that should be used to connect
   */
  public void setUsername(String username) {
    _username = username;
  }

  /**
   * @param workgroupId
   *          the workgroup ID in case the user is logged in to a workgroup.
   */
  public void setWorkgroupId(String workgroupId) {
    _workgroupId = workgroupId;
  }

  /**
   * Returns {username, password, workgroupId}. All three are null when the URL does not match the
   * login pattern.
   */
  private String[] getCredentials(String url) {
    String username = null;
    String password = null;
    String workgroupId = null;
    Matcher matcher = RemoteTmServer.re_tmlogin.matcher(url);
    if (matcher.matches()) {
      if (!StringUtils.isEmpty(matcher.group(2))) {
        if (!StringUtils.isEmpty(matcher.group(3))) {
          // The username is the part of group 2 before group 3. The password is group 3 without
          // its leading separator character.
          username = matcher.group(2).substring(0, matcher.group(2).indexOf(matcher.group(3)));
          password = matcher.group(3).substring(1);
        } else {
          // Without a password, group 2 ends in a single separator character that is dropped. For
          // example, a 7-character group 2 gives a 6-character username.
          username = matcher.group(2).substring(0, matcher.group(2).length() - 1);
          password = "";
        }
      } else {
        // A URL without login data yields "Anonymous" with an empty password.
        username = DEFAULT_USER;
        password = "";
      }
      // Group 6 is the workgroup ID. It is null when that part of the URL is absent.
      workgroupId = matcher.group(6);
    }
    return new String[] { username, password, workgroupId };
  }

  /**
   * Asserts that the URL matches the expected pattern for TM connection URLs
   *
   * @param url The value to check
   * @return The matcher for the URL to check
   * @throws TmException If the URL does not match the expected pattern
   */
  protected Matcher assertUrl(String url) throws TmException {
    Matcher matcher = RemoteTmServer.re_tmlogin.matcher(url);
    if (!matcher.matches()) {
      String protocol;
      // The error names the protocol taken from the URL prefix, or both when the prefix is
      // neither.
      if (url != null && url.startsWith("wf://")) {
        protocol = "wf";
      } else if (url != null && url.startsWith("gltm://")) {
        protocol = "gltm";
      } else {
        protocol = "wf|gltm";
      }
      throw new TmException(String.format(Messages.getString("GLTmConnectionInfo.5"), protocol));
    }
    return matcher;
  }
}
