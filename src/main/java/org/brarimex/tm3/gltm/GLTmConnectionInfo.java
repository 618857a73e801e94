package org.brarimex.tm3.gltm;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.gltm.remotetm.RemoteTmServer;

/**
 * The Class GLTmConnectionInfo.
 */
public final class GLTmConnectionInfo extends TmConnectionInfo {

    private static final long serialVersionUID = 1L;

    /**
     * The Constant RE_TM_LOGIN.
     */
    public static Pattern RE_TM_LOGIN;

    /**
     * Used only in getConnectionUrl, to join the URL and the workgroup id.
     */
    private static final String URL_WORKGROUP_SPLITTER = "/"; // '/' is the separator between base Url and workgroup id
    /**
     * Username used when the URL's group 2 is empty.
     */
    private static final String DEFAULT_USER = "Anonymous";

    static {
        // Points to the same pattern as RemoteTmServer.re_tmlogin. The methods in this class read
        // that field directly.
        RE_TM_LOGIN = RemoteTmServer.re_tmlogin;
    }

    private String _adminPassword;
    /**
     * -1 marks a numeric setting as unset. getConfiguration leaves out any value that is -1.
     */
    private int _connectionTimeout = -1;
    private boolean _encryptConnection = false;
    private long _longTimeout = -1;
    private String _password;
    private int _retryCount = -1;
    private long _retryIncrement = -1;
    private long _retryWait = -1;
    private int _searchDepth = -1;
    private long _shortTimeout = -1;
    private String _softId;
    private String _url;
    private String _username;
    private String _workgroupId;
    private boolean purgePrivateTUs;

    /**
     * Create connection info with an URL string.
     * 
     * @param url
     *            Valid URLs match RE_TM_LOGIN.
     * @throws TmException
     *             the tm exception
     */
    public GLTmConnectionInfo(String url) throws TmException {
        // setUrl validates first, so an invalid URL throws TmException before any field is set.
        // Only the username and workgroup id are taken from the URL; the password at index 1 is
        // not copied into the password field.
        setUrl(url);
        createAndSetDisplayName();
        String[] split = this.getCredentials(url);
        setUsername(split[0]);
        // Null when the URL has no group 6.
        setWorkgroupId(split[2]);
    }

    /**
     * Creates the and set display name.
     * 
     * @return the string
     */
    public String createAndSetDisplayName() {
        // The name starts as the raw URL. When group 3 is present and non-empty, its first
        // character is kept and the rest is replaced by exactly five asterisks, whatever the
        // password's length.
        String url = getUrl();
        setName(url);
        Matcher m = RemoteTmServer.re_tmlogin.matcher(url);
        if (m.matches() && StringUtils.isNotEmpty(m.group(3))) {
            // mask the password for display purposes
            setName(url.substring(0, m.start(3) + 1) + "*****" + url.substring(m.end(3)));
        }
        return getName();
    }

    /** {@inheritDoc} */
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
        GLTmConnectionInfo other = (GLTmConnectionInfo) obj;
        if (_adminPassword == null) {
            if (other._adminPassword != null) {
                return false;
            }
        }
        else if (!_adminPassword.equals(other._adminPassword)) {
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
        }
        else if (!_password.equals(other._password)) {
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
        if (_shortTimeout != other._shortTimeout) {
            return false;
        }
        if (_url == null) {
            if (other._url != null) {
                return false;
            }
        }
        else if (!_url.equals(other._url)) {
            return false;
        }
        if (_username == null) {
            if (other._username != null) {
                return false;
            }
        }
        else if (!_username.equals(other._username)) {
            return false;
        }
        if (_workgroupId == null) {
            if (other._workgroupId != null) {
                return false;
            }
        }
        else if (!_workgroupId.equals(other._workgroupId)) {
            return false;
        }
        if (_encryptConnection != other._encryptConnection) {
            return false;
        }
        return true;
    }

    /**
     * Get's admin password, which is used to switch mode.
     * 
     * @return the adminPassword
     */
    public String getAdminPassword() {
        return _adminPassword;
    }

    /**
     * Get's the configuration properties.
     * 
     * @return the configuration
     */
    public Configuration getConfiguration() {
        // Only settings that differ from their unset state are written: non-empty strings, numbers
        // other than -1, and purgePrivateTUs when true. Numbers are stored as strings and booleans
        // as Boolean. The encryption flag is always written, including when false.
        Configuration config = new BaseConfiguration();
        if (StringUtils.isNotEmpty(getSoftId())) {
            config.setProperty("tm.glserver.softid", getSoftId());
        }
        if (StringUtils.isNotEmpty(getAdminPassword())) {
            config.setProperty("tm.glserver.adminpassword", getAdminPassword());
        }
        if (getSearchDepth() != -1) {
            config.setProperty("tm.glserver.searchdepth", String.valueOf(getSearchDepth()));
        }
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
        config.setProperty("tm.glserver.encrypt.connection", isEncryptConnection());
        return config;
    }

    /**
     * Gets the connection timeout.
     * 
     * @return the connection timeout
     */
    public int getConnectionTimeout() {
        return _connectionTimeout;
    }

    /**
     * Get's URL to be used for the connection.
     * 
     * @return the connection url
     */
    public String getConnectionUrl() {
        // If the URL already has a workgroup part, it is returned unchanged. Otherwise the
        // workgroup id field, when non-empty, is appended with exactly one separator. For example,
        // with workgroup "42", a URL ending in "/" gets "42" appended and any other URL gets
        // "/42".
        String wid = getCredentials(getUrl())[2];
        if (!StringUtils.isNotEmpty(wid)) {
            if (!StringUtils.isEmpty(getWorkgroupId())) {
                if (getUrl().endsWith(URL_WORKGROUP_SPLITTER)) {
                    return getUrl() + getWorkgroupId();
                }
                return getUrl() + URL_WORKGROUP_SPLITTER + getWorkgroupId();
            }
        }
        return getUrl();
    }

    /**
     * Gets the long timeout.
     * 
     * @return the long timeout
     */
    public long getLongTimeout() {
        return _longTimeout;
    }

    /**
     * Get's password used in the connection.
     * 
     * @return the password
     */
    public String getPassword() {
        return _password;
    }

    /**
     * Gets the retry count (-1 if not set).
     * 
     * @return the retry count
     */
    public int getRetryCount() {
        return _retryCount;
    }

    /**
     * Gets the retry increment options (the wait time adjustment).
     * 
     * @return the retry increment
     */
    public long getRetryIncrement() {
        return _retryIncrement;
    }

    /**
     * Gets the retry wait (-1 if not set).
     * 
     * @return the retry wait
     */
    public long getRetryWait() {
        return _retryWait;
    }

    /**
     * Get's highest limit when searching.
     * 
     * @return the search depth
     */
    public int getSearchDepth() {
        return _searchDepth;
    }

    /**
     * Gets the short timeout.
     * 
     * @return the short timeout
     */
    public long getShortTimeout() {
        return _shortTimeout;
    }

    /**
     * Returns the ID to be used to identify the client application or sub-application.
     * 
     * @return the softId
     */
    public String getSoftId() {
        return _softId;
    }

    /**
     * Get's the URL.
     * 
     * @return the url
     */
    public String getUrl() {
        return _url;
    }

    /**
     * Gets the username.
     * 
     * @return the username
     */
    public String getUsername() {
        return _username;
    }

    /**
     * Gets the workgroup id.
     * 
     * @return the workgroup id
     */
    public String getWorkgroupId() {
        return _workgroupId;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (_adminPassword == null ? 0 : _adminPassword.hashCode());
        result = prime * result + _connectionTimeout;
        result = prime * result + (int) (_longTimeout ^ (_longTimeout >>> 32));
        result = prime * result + (_password == null ? 0 : _password.hashCode());
        result = prime * result + _retryCount;
        result = prime * result + (int) (_retryIncrement ^ (_retryIncrement >>> 32));
        result = prime * result + (int) (_retryWait ^ (_retryWait >>> 32));
        result = prime * result + _searchDepth;
        result = prime * result + (int) (_shortTimeout ^ (_shortTimeout >>> 32));
        result = prime * result + (_url == null ? 0 : _url.hashCode());
        result = prime * result + (_username == null ? 0 : _username.hashCode());
        result = prime * result + (_workgroupId == null ? 0 : _workgroupId.hashCode());
        return result;
    }

    /**
     * Checks if is encrypt connection.
     * 
     * @return true, if is encrypt connection
     */
    public boolean isEncryptConnection() {
        return _encryptConnection;
    }

    /**
     * Checks if is purge private T us.
     * 
     * @return true, if is purge private T us
     */
    public boolean isPurgePrivateTUs() {
        return purgePrivateTUs;
    }

    /**
     * Set's admin password, which is used to switch mode.
     * 
     * @param adminPassword
     *            the adminPassword to set
     */
    public void setAdminPassword(String adminPassword) {
        this._adminPassword = adminPassword;
    }

    /**
     * Set's the configuration properties.
     * 
     * @param config
     *            the configuration properties to set
     */
    public void setConfiguration(Configuration config) {
        // Each key falls back to the current field value, so keys missing from the configuration
        // leave their fields unchanged. This reads the same keys that getConfiguration writes.
        setSoftId(config.getString("tm.glserver.softid", getSoftId()));
        setAdminPassword(config.getString("tm.glserver.adminpassword", getAdminPassword()));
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
     * Sets the connection timeout.
     * 
     * @param connectionTimeout
     *            the connection timeout to set
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this._connectionTimeout = connectionTimeout;
    }

    /**
     * Sets encrypt connection.
     * 
     * @param encryptConnection
     *            the _encryptConnection to set
     */
    public void setEncryptConnection(boolean encryptConnection) {
        this._encryptConnection = encryptConnection;
    }

    /**
     * Sets the long timeout.
     * 
     * @param longTimeout
     *            the long timeout to set
     */
    public void setLongTimeout(long longTimeout) {
        this._longTimeout = longTimeout;
    }

    /**
     * Set's the password to be used in the connection.
     * 
     * @param password
     *            the password to set
     */
    public void setPassword(String password) {
        this._password = password;
    }

    /**
     * Sets purge private T us.
     * 
     * @param purgePrivateTUs
     *            the new purge private T us
     */
    public void setPurgePrivateTUs(boolean purgePrivateTUs) {
        this.purgePrivateTUs = purgePrivateTUs;
    }

    /**
     * Sets the retry count.
     * 
     * @param retryCount
     *            the retry count to set
     */
    public void setRetryCount(int retryCount) {
        this._retryCount = retryCount;
    }

    /**
     * Sets the retry increment options (the wait time adjustment).
     * 
     * @param retryIncrement
     *            the retry increment to set
     */
    public void setRetryIncrement(long retryIncrement) {
        this._retryIncrement = retryIncrement;
    }

    /**
     * Sets the retry wait.
     * 
     * @param retryWait
     *            the retry wait to set
     */
    public void setRetryWait(long retryWait) {
        this._retryWait = retryWait;
    }

    /**
     * Sets the search depth.
     * 
     * @param searchDepth
     *            the search depth to set
     */
    public void setSearchDepth(int searchDepth) {
        this._searchDepth = searchDepth;
    }

    /**
     * Sets the short timeout.
     * 
     * @param shortTimeout
     *            the short timeout to set
     */
    public void setShortTimeout(long shortTimeout) {
        this._shortTimeout = shortTimeout;
    }

    /**
     * Set's ID used to identify client application..
     * 
     * @param id
     *            the id to set
     */
    public void setSoftId(String id) {
        _softId = id;
    }

    /**
     * Sets the URL to be used for the connection.
     * 
     * @param url
     *            the url to set
     * @throws TmException
     *             the tm exception
     */
    public void setUrl(String url) throws TmException {
        // Validation runs before assignment, so on TmException the previous URL is kept.
        assertUrl(url);
        _url = url;
    }

    /**
     * Sets the username.
     * 
     * @param username
     *            the username to set
     */
    public void setUsername(String username) {
        this._username = username;
    }

    /**
     * Sets the workgroup id.
     * 
     * @param workgroupId
     *            the workgroup id to set
     */
    public void setWorkgroupId(String workgroupId) {
        this._workgroupId = workgroupId;
    }

    /**
     * Strips the workgroup id from a url.
     * 
     * @param url
     *            the URL
     * 
     * @return the base url
     */
    public static final String stripWorkgroupId(String url) {
        // Returns null for null and the input unchanged when it does not match or group 5 did not
        // take part. Matcher.start returns -1 in that case. Otherwise everything from the start of
        // group 5 onward is cut off.
        if (url == null) {
            return null;
        }
        String resultUrl = url;
        Matcher m = RemoteTmServer.re_tmlogin.matcher(url);
        if (m.matches()) {
            int workgroupIdPartStart = m.start(5);
            if (workgroupIdPartStart != -1) {
                resultUrl = url.substring(0, workgroupIdPartStart);
            }
        }
        return resultUrl;
    }

    /**
     * Returns username, password, workgroupId from the URL.
     */
    private String[] getCredentials(String dburl) {
        // Always returns a three-element array of username, password and workgroup id. When the
        // URL does not match, all three are null.
        String username = null;
        String password = null;
        String workgroupId = null;
        Matcher m = RemoteTmServer.re_tmlogin.matcher(dburl);
        if (m.matches()) {
            if (!StringUtils.isEmpty(m.group(2))) {
                if (!StringUtils.isEmpty(m.group(3))) {
                    // Group 2 holds the username followed by the password part. The username is
                    // the text before group 3, and the first character of group 3 is dropped to
                    // give the password.
                    username = m.group(2).substring(0, m.group(2).indexOf(m.group(3)));
                    password = m.group(3).substring(1);
                }
                else {
                    // With no password part, the last character of group 2 is dropped and the
                    // password is empty.
                    username = m.group(2).substring(0, m.group(2).length() - 1);
                    password = "";
                }
            }
            else {
                username = DEFAULT_USER;
                password = "";
            }
            workgroupId = m.group(6);
        }
        return new String[] { username, password, workgroupId };
    }

    /**
     * Asserts url.
     */
    protected Matcher assertUrl(String dburl) throws TmException {
        // The error message names the expected scheme: "wf" or "gltm" when the URL starts with
        // that prefix, and both otherwise. On success the matcher is returned so callers can read
        // its groups.
        Matcher m = RemoteTmServer.re_tmlogin.matcher(dburl);
        if (!m.matches()) {
            String expected;
            if (dburl != null && dburl.startsWith("wf://")) {
                expected = "wf";
            }
            else if (dburl != null && dburl.startsWith("gltm://")) {
                expected = "gltm";
            }
            else {
                expected = "wf|gltm";
            }
            throw new TmException(String.format(Messages.getString("GLTmConnectionInfo.4"), expected)); //$NON-NLS-1$
        }
        return m;
    }
}
