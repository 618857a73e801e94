package org.brarimex.tm3.gltm.remotetm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.exception.InvalidArgumentException;
import org.brarimex.tm3.api.DateFilter;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.LanguageDirection;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.SearchFilter;
import org.brarimex.tm3.api.SystemAttributeEnum;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmConcordanceQueryEx;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmInvalidIndexException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.tm.TmSearchQuery;
import org.brarimex.tm3.api.tm.TmSearchResult;
import org.brarimex.tm3.gltm.GLTmSegmentMatch;
import org.brarimex.tm3.gltm.wordfast.WordFastDate;
import org.brarimex.tm3.util.wordfast.WordFastCodec;

/**
 * Client for one remote TM reached through a RemoteTmConnector. It caches the read/write state,
 * fuzzy threshold, workgroup id and languages so that repeated calls avoid server trips.
 */
public class RemoteTmServer {

    public Log m_logger = LogFactory.getLog(RemoteTmServer.class);

    public static final String SEARCHDEPTH = "tm.glserver.searchdepth";

    public static final String ADMINPASSWORD = "tm.glserver.adminpassword";

    public static final String PURGEPRIVATETUS = "tm.glserver.purgeprivatetus";

    public static final Pattern re_tmlogin = Pattern
            .compile("^(wf|gltm)://([^:@/]+(:[^@/]*)?@)?[^:/]+(:[0-9]*)?(/(.*))?$");

    private static final String FAKE_LANGUAGE_CODE = "ZZ";

    private static final String FAKE_LANGUAGE_CODE2 = "01";

    /**
     * -1 keeps SearchDepth out of the server parameters unless the configuration sets a positive
     * value.
     */
    private int searchDepth = -1;

    private int m_fuzzyThreshold = -1;

    private boolean purgePrivateTUs = false;

    private String tmPassword = "";

    private String glossaryPassword = "";

    private String adminPassword = "";

    private boolean isAdmin = false;

    /**
     * null means not yet asked; the next isTmReadWrite() call queries the server.
     */
    private Boolean isTmReadWrite = null;

    private Boolean isGlossaryReadWrite = null;

    private boolean isAlwaysReadWrite = false;

    private String m_displayName;

    private boolean m_secondary;

    private String m_tmName;

    private Locale m_sourceLanguage;

    private Locale m_targetLanguage;

    private RemoteTmConnector m_connector;

    private String m_workgroupId = "";

    private Configuration m_config;

    public RemoteTmServer(Configuration config, String displayName, boolean secondary) {
        init(config, displayName, secondary);
    }

    /**
     * Values missing from the configuration keep the field defaults above.
     */
    private void init(Configuration config, String displayName, boolean secondary) {
        m_config = config;
        m_displayName = displayName;
        m_secondary = secondary;

        // read optional settings from the configuration
        searchDepth = config.getInt(SEARCHDEPTH, searchDepth);
        adminPassword = config.getString(ADMINPASSWORD, adminPassword);
        purgePrivateTUs = config.getBoolean(PURGEPRIVATETUS, purgePrivateTUs);
    }

    public void connect(String url) throws TmException {
        Matcher matcher = RemoteTmServer.re_tmlogin.matcher(url);
        if (!matcher.matches()) {
            throw new TmException("GLServer connection string invalid. Pattern is " + matcher.pattern());
        }
        String workgroup = matcher.group(6);
        if (workgroup == null) {
            workgroup = "";
        }

        // split protocol, user(:password), host(:port)
        String login = "";
        String protocol = "";
        if (url.startsWith("gltm://")) {
            login = url.substring("gltm://".length());
            protocol = "gltm";
        } else if (url.startsWith("wf://")) {
            login = url.substring("wf://".length());
            protocol = "wf";
        }

        // get rid of extra chars in login string
        if (login.indexOf('/') > 0) { // sure to be > 0, not >= 0
            login = login.substring(0, login.indexOf('/'));
        }

        String user = "Anonymous";
        String password = "";
        String host = login;
        String port = "";
        String[] userinfo = ArrayUtils.EMPTY_STRING_ARRAY;
        String[] hostinfo = ArrayUtils.EMPTY_STRING_ARRAY;

        // "user:pw@tmhost:5000" gives user "user", password "pw", host "tmhost" and port "5000".
        // Without '@' the user stays "Anonymous" and the password stays "".
        if (login.indexOf('@') >= 0) {
            String[] tmp = login.split("@");
            userinfo = tmp[0].split(":");
            hostinfo = tmp[1].split(":");
        } else {
            hostinfo = login.split(":");
        }

        if (userinfo.length >= 1) {
            user = userinfo[0];
        }
        if (userinfo.length >= 2) {
            password = userinfo[1];
        }
        if (hostinfo.length >= 1) {
            host = hostinfo[0];
        }
        if (hostinfo.length >= 2) {
            port = hostinfo[1];
        }

        // The default port is kept when the port is missing or empty, as in "tmhost" or "tmhost:".
        // The pattern already rejects non-digit ports.
        int portno = 47110;
        try {
            portno = Integer.parseInt(port.trim(), 10);
        } catch (final NumberFormatException e) {
            // no action required
        }

        // now make the connection
        m_connector = RemoteTmConnectorFactory.getInstance(protocol, m_config, m_logger);
        connect(protocol, host, portno, user, password);
        // With no workgroup in the URL, only the local id is cleared and nothing is sent to the
        // server.
        if (StringUtils.isEmpty(workgroup)) {
            m_workgroupId = "";
        } else {
            setWorkgroupId(workgroup);
        }
        // The languages must be read before setServerParameters(), which always sends them. A TM
        // that reports no usable "source>target" pair aborts the connection.
        final LanguageDirection languages = getTmLanguages();
        if (languages == null) {
            throw new TmException("TM with no languages?");
        }
        m_sourceLanguage = languages.getSource();
        m_targetLanguage = languages.getTarget();

        // Command sequence for a new connection: connect, set the workgroup, read the languages,
        // send the parameters, then read the fuzzy threshold and the TM name.
        setServerParameters();
        // Caching the server threshold here lets leverageSegment skip a server trip whenever the
        // requested threshold already matches.
        m_fuzzyThreshold = getFuzzyThreshold();
        m_tmName = getTmName();
    }

    /**
     * Clears both cached read/write states so they are asked again for the new session, and the
     * admin flag, since a new session starts without admin rights.
     */
    private void connect(String protocol, String host, int port, String user, String password) throws TmException {
        isTmReadWrite = null;
        isGlossaryReadWrite = null;
        isAdmin = false;
        m_connector.connect(protocol, host, port, user, password);
    }

    /**
     * Reconnect to remote TM
     * 
     * @throws TmException
     */
    public void reconnect() throws TmException {
        isTmReadWrite = null;
        isGlossaryReadWrite = null;
        isAdmin = false;
        m_connector.reconnect();
        setTmReadWrite(getTmPassword());
        setGlossaryReadWrite(getGlossaryPassword());
    }

    /**
     * Disconnect from remote tm.
     */
    public void disconnect() {
        isTmReadWrite = null;
        isGlossaryReadWrite = null;
        m_connector.disconnect();
    }

    public int setWorkgroupId(String id) throws TmException {
        // set local Id
        m_workgroupId = fixWorkgroupId(id);
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("Setting Workgroup ID to `" + m_workgroupId + "'");
        }
        // set remote as well
        return m_connector.postCommandWaitStatus(RemoteTmConnector.cmdInitGroupID, m_workgroupId, m_connector.getShortTimeout());
    }

    /*
     * Get workgroup id.
     */
    public String getWorkgroupId() {
        return m_workgroupId;
    }

    public boolean haveWorkgroupId() {
        return ((m_workgroupId.length() > 0) ? true : false);
    }

    /**
     * Send currently configured parameters to server. <br>
     * SearchDepth=depth<br>
     * LangID=from>to<br>
     * 
     * @throws TmException
     */
    public void setServerParameters() throws TmException {
        StringBuffer params = new StringBuffer();

        // only specify search depth if different from default
        if (searchDepth > 0) {
            params.append("SearchDepth=").append(searchDepth).append(';');
        }

        // only specify purge if private TUs if true
        if (purgePrivateTUs) {
            params.append("OverrideTU=9;");
        }

        // languages are always specified
        params.append("LangID=").append(m_sourceLanguage).append('>').append(m_targetLanguage).append(';');

        if (m_logger.isInfoEnabled()) {
            m_logger.info("Setting server parameters to `" + params + "'");
        }

        m_connector.postCommandWaitStatus(RemoteTmConnector.cmdSetParam, params.toString(), m_connector.getShortTimeout());
    }

    /**
     * Get TM Password status, true is TM is read/write.
     * 
     * @throws TmException
     */
    public boolean isTmReadWrite() throws TmException {
        boolean result;

        if (isTmReadWrite == null) {
            m_connector.sendCommand(RemoteTmConnector.cmdGetParam, "IsReadWrite");
            String response = m_connector.waitResult(RemoteTmConnector.cmdGetParam, m_connector.getShortTimeout());
            if (StringUtils.isNotBlank(response)) {
                // Lowercasing with a fixed US locale keeps the prefix check independent of the
                // default locale's case rules.
                response = response.toLowerCase(Locale.US.getJdkLocale());
            } else {
                response = "";
            }
            if (response.startsWith("isreadwrite")) {
                isTmReadWrite = "isreadwrite=1".equalsIgnoreCase(response) ? true : false;
            } else {
                isAlwaysReadWrite = true;

                isTmReadWrite = Boolean.TRUE;
            }
        }

        result = isTmReadWrite.booleanValue();
        return result;
    }

    /**
     * Get Glossary Password status, true is TM is read/write.
     * 
     * @throws TmException
     */
    public boolean isGlossaryReadWrite() throws TmException {
        boolean result;
        if (isGlossaryReadWrite == null) {
            m_connector.sendCommand(RemoteTmConnector.cmdGetParam, "IsGloReadWrite");
            String response = m_connector.waitResult(RemoteTmConnector.cmdGetParam, m_connector.getShortTimeout());
            if (StringUtils.isNotBlank(response)) {
                response = response.toLowerCase(Locale.US.getJdkLocale());
            } else {
                response = "";
            }
            if (response.startsWith("isgloreadwrite")) {
                isGlossaryReadWrite = "isgloreadwrite=1".equalsIgnoreCase(response) ? true : false;
            } else {
                // This may itself trigger the TM query and set isAlwaysReadWrite.
                isGlossaryReadWrite = isTmReadWrite();
            }
        }
        result = isGlossaryReadWrite.booleanValue();
        return result;
    }

    private boolean isTmPasswordCorrect() throws TmException {
        boolean result = true;
        m_connector.sendCommand(RemoteTmConnector.cmdGetParam, "tmPassword");
        String response = m_connector.waitResult(RemoteTmConnector.cmdGetParam, m_connector.getShortTimeout());
        if (StringUtils.isBlank(response)) {
            result = true;
        } else {
            result = !response.equals("tmPassword=1");
        }
        return result;
    }

    private boolean isGlossaryPasswordCorrect() throws TmException {
        boolean result = true;
        m_connector.sendCommand(RemoteTmConnector.cmdGetParam, "GloPassword");
        String response = m_connector.waitResult(RemoteTmConnector.cmdGetParam, m_connector.getShortTimeout());
        if (StringUtils.isBlank(response)) {
            result = true;
        } else {
            result = !response.equals("GloPassword=1");
        }
        return result;
    }

    /**
     * Set TM password. Setting password to "" or null unsets the stored password. Throws when the password is not
     * accepted.
     * 
     * @param password
     * @throws TmException
     */
    public void setTmReadWrite(String password) throws TmException {
        if (!isTmReadWrite() || !isAlwaysReadWrite) {
            setTmPassword(password);

            StringBuffer params = new StringBuffer("tmPassword=");
            int code;
            if (StringUtils.isNotBlank(password)) {
                if (m_logger.isInfoEnabled()) {
                    m_logger.info("Setting TM password");
                }
                params.append(password);
                code = m_connector.postCommandWaitStatus(RemoteTmConnector.cmdSetParam, params.toString(), m_connector.getShortTimeout());
                if (code != RemoteTmConnector.msgEndJob) {
                    throw new TmException(
                            "Cannot set TM password (" + m_connector.TMsgNo2String(code) + ")");
                }

                if (!isTmPasswordCorrect()) {
                    throw new TmException("Invalid TM password");
                }
            } else {
                if (m_logger.isInfoEnabled()) {
                    m_logger.info("Unsetting TM password");
                }
                code = m_connector.postCommandWaitStatus(RemoteTmConnector.cmdSetParam, params.toString(), m_connector.getShortTimeout());
                if (code != RemoteTmConnector.msgEndJob) {
                    throw new TmException(
                            "Cannot unset TM password (" + m_connector.TMsgNo2String(code) + ")");
                }
            }
            // Clearing the cache first forces a fresh server query for the new state.
            isTmReadWrite = null;
            isTmReadWrite = isTmReadWrite();
        }
    }

    /**
     * Set Glossary password. Setting password to "" or null unsets the stored password. Throws when the password is
     * not accepted.
     * 
     * @param password
     * @throws TmException
     */
    public void setGlossaryReadWrite(String password) throws TmException {
        if (!isGlossaryReadWrite() || !isAlwaysReadWrite) {
            setGlossaryPassword(password);

            StringBuffer params = new StringBuffer("GloPassword=");
            int code;
            if (StringUtils.isNotBlank(password)) {
                if (m_logger.isInfoEnabled()) {
                    m_logger.info("Setting Glossary password");
                }
                params.append(password);
                code = m_connector.postCommandWaitStatus(RemoteTmConnector.cmdSetParam, params.toString(), m_connector.getShortTimeout());
                if (code != RemoteTmConnector.msgEndJob) {
                    throw new TmException(
                            "Cannot set Glossary password (" + m_connector.TMsgNo2String(code) + ")");
                }

                if (!isGlossaryPasswordCorrect()) {
                    throw new TmException("Invalid Glossary password");
                }
            } else {
                if (m_logger.isInfoEnabled()) {
                    m_logger.info("Unsetting Glossary password");
                }
                code = m_connector.postCommandWaitStatus(RemoteTmConnector.cmdSetParam, params.toString(), m_connector.getShortTimeout());
                if (code != RemoteTmConnector.msgEndJob) {
                    throw new TmException(
                            "Cannot unset Glossary password (" + m_connector.TMsgNo2String(code) + ")");
                }
            }
            // Clearing the cache first forces a fresh server query for the new state.
            isGlossaryReadWrite = null;
            isGlossaryReadWrite = isGlossaryReadWrite();
        }
    }

    /**
     * A null password falls back to the configured admin password; an empty string is sent as it
     * is. Only the local flag is tracked here, and isAdmin() asks the server separately.
     */
    public void switchToAdmin(String password) throws TmException {
        if (isAdmin) {
            return;
        }
        if (password == null) {
            password = adminPassword;
        }
        StringBuffer params = new StringBuffer().append("IsAdmin=").append(password);
        int code = m_connector.postCommandWaitStatus(RemoteTmConnector.cmdSetParam, params.toString(), m_connector.getShortTimeout());
        if (code != RemoteTmConnector.msgEndJob) {
            throw new TmException("Invalid admin password, set with " + ADMINPASSWORD + " ("
                    + m_connector.TMsgNo2String(code) + ")");
        }
        isAdmin = true;
    }

    /**
     * Does nothing unless switchToAdmin succeeded on this instance.
     */
    public void switchBackFromAdmin() throws TmException {
        if (!isAdmin) {
            return;
        }
        int code = m_connector.postCommandWaitStatus(RemoteTmConnector.cmdSetParam, "IsAdmin=0", m_connector.getShortTimeout());
        if (code != RemoteTmConnector.msgEndJob) {
            throw new TmException("Cannot leave admin mode (" + m_connector.TMsgNo2String(code) + ")");
        }
        isAdmin = false;
    }

    /**
     * Always asks the server and ignores the local isAdmin flag.
     */
    public boolean isAdmin() throws TmException {
        m_connector.sendCommand(RemoteTmConnector.cmdGetParam, "IsAdmin");
        String response = m_connector.waitResult(RemoteTmConnector.cmdGetParam, m_connector.getShortTimeout());
        return "IsAdmin=1".equals(response);
    }

    /**
     * Get a server parameter.
     * 
     * @param param
     * @throws TmException
     */
    public String getServerParameter(String param) throws TmException {
        m_connector.sendCommand(RemoteTmConnector.cmdGetParam, param);
        return m_connector.waitResult(RemoteTmConnector.cmdGetParam, m_connector.getShortTimeout());
    }

    /**
     * Get a list of server parameters.
     * 
     * @throws TmException
     */
    public String getServerParameters() throws TmException {
        m_connector.sendCommand(RemoteTmConnector.cmdGetParam,
                "'GLVersion;UpTime;DelCopies;GroupID;AutoIncTU;CanWriteTM;CanWritePublicTM;"
                        + "AutoIncTUTM;CountTUs;SearchDepth;FormatTM;IsAdmin");
        return m_connector.waitResult(RemoteTmConnector.cmdGetParam, m_connector.getShortTimeout());
    }

    /**
     * Get GLTM server version.
     * 
     * @throws TmException
     */
    public String getServerVersion() throws TmException {
        m_connector.sendCommand(RemoteTmConnector.cmdGetVersionNumber, null);
        return m_connector.waitResult(RemoteTmConnector.cmdGetVersionNumber, m_connector.getShortTimeout());
    }

    /**
     * Get TM name from TM attached to instance.
     * 
     * @throws TmException
     */
    public String getTmName() throws TmException {
        m_connector.sendCommand(RemoteTmConnector.cmdGetTMFileName, null);
        return m_connector.waitResult(RemoteTmConnector.cmdGetTMFileName, m_connector.getShortTimeout());
    }

    /**
     * @throws TmException
     */
    public long getTmSize() throws TmException {
        return m_connector.getTmSize();
    }

    /**
     * Get fuzzy match threshold from the server.<br>
     * The server value is 10 lower than ours, that's why we add 10 to it.<br>
     * 
     * @return the threshold, or 75 if the server gives no value
     */
    public int getFuzzyThreshold() throws TmException {
        m_connector.sendCommand(RemoteTmConnector.cmdGetParam, "FuzzyThreshold");
        String response = m_connector.waitResult(RemoteTmConnector.cmdGetParam, m_connector.getShortTimeout());
        int value = 75; // as default value
        if (response != null && response.startsWith("FuzzyThreshold=")) {
            try {
                value = Integer.parseInt(response.substring(response.indexOf("=") + 1));
                value += 10;
            } catch (final Exception ex) {
                // no action required
            }
        }
        return value;
    }

    /*
     * The server threshold is the given value minus 10, kept within [50-99]
     */
    public void setFuzzyThreshold(int value) throws TmException {
        // actually 10 should be substracted from value
        value = value - 10;
        final StringBuilder param = new StringBuilder("FuzzyThreshold=");
        if (value < 50) {
            param.append(50);
        } else if (value > 99) {
            param.append(99);
        } else {
            param.append(value);
        }
        if (m_logger.isInfoEnabled()) {
            m_logger.info("Setting fuzzy threshold to `" + (value + 10) + "'");
        }

        // The command is sent without waiting for a status.
        m_connector.sendCommand(RemoteTmConnector.cmdSetParam, param.toString());
        m_fuzzyThreshold = (value + 10);
    }

    /**
     * Get tm source and target language and return them.
     * 
     * @return LanguageDirection or null upon failure
     * @throws TmException
     *             if technical reasons prevent proper action
     */
    public LanguageDirection getTmLanguages() throws TmException {
        final String languages = getTmLanguagesInternal();
        if (StringUtils.isEmpty(languages)) {
            return null;
        }
        if (languages.indexOf('>') <= 0) {
            return null;
        }
        final String[] result = languages.split(">");

        // quick & dirty hack: if code is longer than two chars and ends with a fake code then take first 2
        if (result[0].length() > 2 && (result[0].endsWith(FAKE_LANGUAGE_CODE) || result[0]
                .endsWith(FAKE_LANGUAGE_CODE2))) {
            result[0] = result[0].substring(0, 2);
        }
        if (result[1].length() > 2 && (result[1].endsWith(FAKE_LANGUAGE_CODE) || result[1]
                .endsWith(FAKE_LANGUAGE_CODE2))) {
            result[1] = result[1].substring(0, 2);
        }
        return new LanguageDirection(Locale.makeLocale(result[0]), Locale
                .makeLocale(result[1]));
    }

    /**
     * Get TM leverage matches for a given TM segment.<br>
     * 
     * I.e. the String will be encoded in WordFast format by the WF codec.<br>
     * 
     * Input will be encoded, but results will NOT be decoded, but returned as is,<br>
     * just marked for leverager.<br>
     * 
     * @param query
     * @return the list of leveraging segements, possibly empty
     * @throws TmException
     *             on technical problem
     */
    public synchronized List<TmSegmentMatch> leverageSegment(TmQuery query) throws TmException {
        long startTime = System.currentTimeMillis();
        // An empty encoded segment is returned without a server trip and ends up as an empty list.
        final String wfSegment = WordFastCodec.encodeXliff(query.getSegment().getSource());

        // is the fuzzy threshold requested the same as set?
        // sic: don't call getFuzzyThreshold() since this generates an server trip
        final int fuzzyThreshold = query.getFuzzyThreshold();
        if (fuzzyThreshold != m_fuzzyThreshold) {
            setFuzzyThreshold(fuzzyThreshold);
        }

        // issue segment command
        final String rawMatches = getRawSegmentMatches(wfSegment);
        if (rawMatches == null) {
            return new ArrayList<TmSegmentMatch>();
        }
        // collect the returned matches
        ExecutionTime time = null;
        if (query.isProvideMetrics()) {
            // calculate search time in ms
            time = new ExecutionTime(System.currentTimeMillis() - startTime, -1L);
        }
        return parseTmSegmentMatches(rawMatches, time);
    }

    /**
     * Execute a concordance search on remote TM. Remote TM offers only two
     * possibilities for searching: - search on source - search on target The
     * index in use is switched for the search if needed and switched back afterwards.
     * 
     * @param query
     *            Concordance search query.
     * @param max
     *            Maximum length of result list.
     * @param location
     *            The search location, QueryMatchLocation.TARGET searches on target,
     *            anything else on source.
     * 
     * @return A list of TUs if something is found in given location.
     * @throws TmException
     * @throws TmInvalidIndexException
     */
    public synchronized List<XliffTmSegment> concordanceSearch(final String query, final int max,
            final QueryMatchLocation location) throws TmException, TmInvalidIndexException {
        // sanity check: reject search query if empty
        if (StringUtils.isEmpty(query)) {
            throw new TmException("Concordance query cannot be empty: " + query);
        }

        // get status of index used
        int code = -1;
        m_connector.sendCommand(RemoteTmConnector.cmdGetParam, "IndexUsed");
        final String indexUsed = m_connector.waitResult(RemoteTmConnector.cmdGetParam, m_connector.getShortTimeout());

        // which index is wanted for the location?
        String indexWanted = "IndexUsed=0";
        if (location.equals(QueryMatchLocation.TARGET)) {
            indexWanted = "IndexUsed=1";
        }
        // select it if it's not the one in use
        if (!indexUsed.equals(indexWanted)) {
            code = m_connector.postCommandWaitStatus(RemoteTmConnector.cmdSetParam, indexWanted, m_connector.getShortTimeout());
            if (code != RemoteTmConnector.msgEndJob) {
                throw new TmException("Error selecting concordance index ("
                        + m_connector.TMsgNo2String(code) + ")");
            }
        }

        // now run the query
        code = m_connector.postCommandWaitStatus(RemoteTmConnector.cmdSearchContext, query, m_connector.getLongTimeout());
        if (code != RemoteTmConnector.msgEndJob) {
            throw new TmInvalidIndexException("Concordance error: "
                    + m_connector.TMsgNo2String(code));
        }

        final MutableLong token = new MutableLong();

        // collect results until max is reached or no more data
        final ArrayList<XliffTmSegment> matches = new ArrayList<XliffTmSegment>();
        // Whole pages are added, so the list can exceed max by up to one page. Paging stops at the
        // "000" marker or when no more data comes back.
        while (matches.size() < max) {
            // as long as we have a new page...
            final String rawMatches = m_connector.getReplyData(token);
            if ("000".equals(rawMatches)) {
                break;
            }
            if (rawMatches == null) {
                break;
            }
            // add collected entries to result list
            matches.addAll(parseMatches(rawMatches));
        }

        // finished, reset the index to the value we found
        if (!indexUsed.equals(indexWanted)) {
            code = m_connector.postCommandWaitStatus(RemoteTmConnector.cmdSetParam, indexUsed, m_connector.getShortTimeout());
            if (code != RemoteTmConnector.msgEndJob) {
                throw new TmException("Error switching back to default index ("
                        + m_connector.TMsgNo2String(code) + ")");
            }
        }
        return matches;
    }

    /**
     * Runs a single paged query, command 66, that carries its own index, paging and filter
     * settings. The server's index selection is not changed.
     */
    public synchronized Page<XliffTmSegment> concordanceSearch(final TmConcordanceQuery query)
            throws TmException, TmInvalidIndexException {
        final ConcordanceSearchHelper helper = new ConcordanceSearchHelper(m_sourceLanguage,
                m_targetLanguage, query);
        final TmConcordanceQueryEx queryEx = helper.prepareQueryForGLServer();

        // convert query
        final String queryString = makeConcordanceQuery(queryEx);

        // execute
        m_connector.sendCommand(RemoteTmConnector.cmdSearchContextExt, queryString);
        String rawMatches = m_connector.waitResult(RemoteTmConnector.cmdSearchContextExt, m_connector.getLongTimeout());

        // parse result
        final List<XliffTmSegment> matches = new ArrayList<XliffTmSegment>();
        if (rawMatches == null) {
            throw new TmInvalidIndexException("Concordance error: "
                    + m_connector.TMsgNo2String(m_connector.getStatusMsg()));
        }

        // first three lines are metadata: total results, page offset
        // and size of result page. Then, TU data follows. Fields
        // are separated by \r
        int pos = rawMatches.indexOf("\r");
        final int totalResults = Integer.parseInt(rawMatches.substring(0, pos));
        int endpos = rawMatches.indexOf("\r", pos + 1);
        final int offset = Integer.parseInt(rawMatches.substring(pos + 1, endpos));

        pos = endpos;
        endpos = rawMatches.indexOf("\r", pos + 1);
        final int numResults = Integer.parseInt(rawMatches.substring(pos + 1, endpos));

        // collect results
        rawMatches = rawMatches.substring(endpos + 1);
        if (!"000".equals(rawMatches)) {
            matches.addAll(parseMatches(rawMatches));
        }

        return new Page<XliffTmSegment>(totalResults, offset, numResults, matches);
    }

    /**
     * Unknown locations search the source, as SOURCE does.
     */
    private String mapConcordanceLocation(final QueryMatchLocation location) {
        switch (location) {
        case SOURCE:
            return "0";
        case TARGET:
            return "1";
        case SOURCE_AND_TARGET:
            return "2";
        default:
            return "0";
        }
    }

    /**
     * Builds "key=value;" settings, then '\r', the source pattern, '\r' and the target pattern.
     * ';' ends each setting, which is why it is stripped from the filter strings.
     */
    private String makeConcordanceQuery(final TmConcordanceQueryEx query) {
        final StringBuffer sb = new StringBuffer();

        // keep offset and page length within what GLServer can take
        query.setOffset(Math.max(0, Math.min(Short.MAX_VALUE, query.getOffset())));
        query.setMaxResults(Math.max(0, Math.min(Short.MAX_VALUE, query.getMaxResults())));

        // start with command parameters
        sb.append("IndexUsed=").append(mapConcordanceLocation(query.getLocation())).append(";");
        sb.append("PageOffset=").append(query.getOffset()).append(";");
        sb.append("PageLength=").append(query.getMaxResults()).append(";");
        sb.append("CaseSensitive=").append(query.isCaseSensitive() ? "1" : "0").append(";");
        sb.append("MatchWholeWords=").append(query.isMatchWholeWords() ? "1" : "0").append(";");

        // if there is a search filter, set it up
        final SearchFilter filter = query.getFilter();
        if (filter != null) {
            sb.append("OnlyPublicTus=").append(filter.isOnlyPublicTus() ? "1" : "0").append(";");

            final DateFilter dateFilter = filter.getCreationDate();
            if (dateFilter != null) {
                if (dateFilter.getStartDate() != null) {
                    // compute StartDate condition
                    final String op = dateFilter.isStartDateInclusive() ? ">=" : ">";
                    sb.append("CreationDate").append(op);
                    sb.append(WordFastDate.valueOf(dateFilter.getStartDate())).append(";");
                }

                // compute EndDate condition
                if (dateFilter.getEndDate() != null) {
                    final String op = dateFilter.isEndDateInclusive() ? "<=" : "<";
                    sb.append("CreationDate").append(op);
                    sb.append(WordFastDate.valueOf(dateFilter.getEndDate())).append(";");
                }
            }

            if (filter.getCreationUser() != null) {
                // sic: remove ';' from strings in order to prevent interference
                sb.append("CreationUser=").append(filter.getCreationUser().replaceAll(";", ""))
                        .append(";");
            }

            if (filter.getWorkgroup() != null) {
                // sic: remove ';' from strings in order to prevent interference
                sb.append("Workgroup=").append(filter.getWorkgroup().replaceAll(";", ""))
                        .append(";");
            }

            // what about attributes
            final Map<String, String> attrs = filter.getAttributes();

            // Only CUSTOM, FILENAME, PROJECT and STATUS are sent, as Attr1 to Attr4. Other keys
            // are ignored.
            if (MapUtils.isNotEmpty(attrs)) {
                String value = attrs.get(SystemAttributeEnum.CUSTOM.name());
                if (value != null) {
                    // sic: remove ';' from strings in order to prevent interference
                    sb.append("Attr1=" + value.replaceAll(";", "")).append(";");
                }

                value = attrs.get(SystemAttributeEnum.FILENAME.name());
                if (value != null) {
                    // sic: remove ';' from strings in order to prevent interference
                    sb.append("Attr2=" + value.replaceAll(";", "")).append(";");
                }

                value = attrs.get(SystemAttributeEnum.PROJECT.name());
                if (value != null) {
                    // sic: remove ';' from strings in order to prevent interference
                    sb.append("Attr3=" + value.replaceAll(";", "")).append(";");
                }

                value = attrs.get(SystemAttributeEnum.STATUS.name());
                if (value != null) {
                    // sic: remove ';' from strings in order to prevent interference
                    sb.append("Attr4=" + value.replaceAll(";", "")).append(";");
                }
            }
        }

        // now add source and destination pattern
        sb.append('\r');
        sb.append(query.getSourceQuery()); // add this in any case
        sb.append('\r');
        sb.append(query.getTargetQuery()); // add this in any case

        if (m_logger.isInfoEnabled()) {
            m_logger.info("GLServer concordance query:\n" + sb.toString().replace('\r', '\n'));
        }
        return sb.toString();
    }

    /**
     * Look up TM.
     * 
     * @param tu
     *            TM Segment to look up TM for.
     * @return the TU found, or null
     * @throws TmException
     */
    public synchronized XliffTmSegment getTu(XliffTmSegment tu) throws TmException {
        String rawTu = getTuInternal(tu);
        return convertMatch(rawTu);
    }

    public synchronized XliffTmSegment getTu(final String sourceLocale, final String source,
            final String targetLocale, final String target, final String custom1,
            final String custom2, final String custom3, final String custom4,
            final String workgroup) throws TmException {
        final String rawTu = getTuInternal(sourceLocale, source, targetLocale, target, custom1,
                custom2, custom3, custom4, workgroup);
        return convertMatch(rawTu);
    }

    /**
     * Add a translation unit to the TM.
     * 
     * @param creationDate
     * @param creationUser
     * @param sourceLocale
     * @param source
     * @param targetLocale
     * @param target
     * @return true if TU was added successfully, false otherwise
     * @throws TmException
     */
    public synchronized boolean addTu(final Date creationDate,
            final String creationUser, final String sourceLocale, final String source,
            final String targetLocale, final String target, final String custom1,
            final String custom2, final String custom3, final String custom4)
            throws TmException {
        // Source is encoded first, and the target encoding then receives the same tag map.
        final HashMap<String, Character> tags = new HashMap<String, Character>();
        final String wfSource = WordFastCodec.encodeXliffSource(source, tags);
        final String wfTarget = WordFastCodec.encodeXliffTarget(target, tags);
        if (StringUtils.isEmpty(wfSource)) {
            throw new TmException("Cannot add TU with empty source segment.");
        }

        // sic: no workgroup is sent for this TU
        final String wfTu = createWfTu(creationDate, creationUser, sourceLocale,
                wfSource, targetLocale, wfTarget, custom1, custom2, custom3,
                custom4, "");
        return addTuInternal(wfTu);
    }

    /**
     * Add a translation unit to the TM.
     * 
     * @param tu
     * @return true if TU was added successfully, false otherwise
     * @throws TmException
     */
    public synchronized boolean addTu(XliffTmSegment tu) throws TmException {
        final String source = tu.getSource().getXliffContent();
        final String target = tu.getTarget().getXliffContent();
        final HashMap<String, Character> tags = new HashMap<String, Character>();
        final String wfSource = WordFastCodec.encodeXliffSource(source, tags);
        final String wfTarget = WordFastCodec.encodeXliffTarget(target, tags);

        if (StringUtils.isEmpty(wfSource)) {
            throw new TmException("Cannot add TU with empty source segment.");
        }

        // Missing or blank attributes become "", because createWfTu needs non-null fields.
        final Map<String, String> map = tu.getAttributeMap() != null ? tu.getAttributeMap()
                : new HashMap<String, String>();
        final String custom1 = StringUtils.defaultIfBlank(map
                .get(SystemAttributeEnum.CUSTOM.attribute()), "");
        final String custom2 = StringUtils.defaultIfBlank(map
                .get(SystemAttributeEnum.FILENAME.attribute()), "");
        final String custom3 = StringUtils.defaultIfBlank(map
                .get(SystemAttributeEnum.PROJECT.attribute()), "");
        final String custom4 = StringUtils.defaultIfBlank(map
                .get(SystemAttributeEnum.STATUS.attribute()), "");
        // The TU's own locales are not sent; the TM's languages are used instead.
        final String wfTu = createWfTu(tu.getCreationDate(), tu.getCreationUser(),
                m_sourceLanguage.toWordFastLocaleFormat(), wfSource,
                m_targetLanguage.toWordFastLocaleFormat(), wfTarget, custom1,
                custom2, custom3, custom4, tu.getWorkgroup());
        return addTuInternal(wfTu);
    }

    /**
     * Delete last added TU.
     * 
     * @return true if TU was deleted successfully, false otherwise
     * @throws TmException
     */
    public synchronized boolean deleteLastTu() throws TmException {
        final int code = m_connector.postCommandWaitStatus(RemoteTmConnector.cmdDeleteLastTU, "", m_connector.getLongTimeout());
        return code == RemoteTmConnector.msgEndJob;
    }

    /**
     * Delete a specific TU from remote TM
     */
    public synchronized boolean deleteTu(TmSegmentMatch tu) throws TmException {
        final String source = tu.getXliffSourceContent();
        final String target = tu.getXliffTargetContent();

        final HashMap<String, Character> tags = new HashMap<String, Character>();
        final String wfSource = WordFastCodec.encodeXliffSource(source, tags);
        final String wfTarget = WordFastCodec.encodeXliffTarget(target, tags);

        final Map<String, String> map = tu.getAttributeMap();
        final String custom1 = map.containsKey(SystemAttributeEnum.CUSTOM
                .attribute()) ? map.get(SystemAttributeEnum.CUSTOM.attribute()) : "";
        final String custom2 = map.containsKey(SystemAttributeEnum.FILENAME
                .attribute()) ? map.get(SystemAttributeEnum.FILENAME.attribute()) : "";
        final String custom3 = map.containsKey(SystemAttributeEnum.PROJECT
                .attribute()) ? map.get(SystemAttributeEnum.PROJECT.attribute()) : "";
        final String custom4 = map.containsKey(SystemAttributeEnum.STATUS
                .attribute()) ? map.get(SystemAttributeEnum.STATUS.attribute()) : "";
        final String wfTu = createWfTu(tu.getCreationDate(), tu.getCreationUser(),
                m_sourceLanguage.toWordFastLocaleFormat(), wfSource,
                m_targetLanguage.toWordFastLocaleFormat(), wfTarget, custom1,
                custom2, custom3, custom4, "");

        final int code = m_connector.postCommandWaitStatus(RemoteTmConnector.cmdDeleteTUs, wfTu, m_connector.getLongTimeout());
        return code == RemoteTmConnector.msgEndJob;
    }

    /**
     * Reset TU pointer to first TU.
     * 
     * @throws TmException
     *             if the pointer could not be set
     */
    public synchronized void initFirstTu() throws TmException {
        final int code = m_connector.postCommandWaitStatus(RemoteTmConnector.cmdInitFirstTU, "", m_connector.getLongTimeout());
        if (code != RemoteTmConnector.msgEndJob) {
            throw new TmException("Could not set pointer to first TU: "
                    + m_connector.TMsgNo2String(code));
        }
    }

    /**
     * Get next TU as a single line. Call initFirstTu() first! Returns null when done.
     * 
     * @throws TmException
     */
    public synchronized String getNextTuLine() throws TmException {
        m_connector.sendCommand(RemoteTmConnector.cmdGetNextTU, null);
        String result = m_connector.waitResult(RemoteTmConnector.cmdGetNextTU, m_connector.getShortTimeout());
        if ("000".equals(result)) {
            result = null;
        }
        return result;
    }

    /**
     * Get next TU as a xliff TM segment.
     * 
     * @see also getNextTuLine()
     * @return the next TU or null no more TUs are in the TM.
     * @throws TmException
     */
    public synchronized XliffTmSegment getNextTu() throws TmException {
        final String line = getNextTuLine();

        if (line != null) {
            return convertMatch(line);
        }
        return null;
    }

    /*
     * Send a "get segment matches/translation" command to the server.
     *
     */
    private String getRawSegmentMatches(String wfSegment) throws TmException {
        if (StringUtils.isEmpty(wfSegment)) {
            return wfSegment;
        }
        m_connector.sendCommand(RemoteTmConnector.cmdSearchSegment, wfSegment);
        return m_connector.waitResult(RemoteTmConnector.cmdSearchSegment, m_connector.getLongTimeout());
    }

    /*
     * Get TU including properties from TM.
     */
    private String getTuInternal(XliffTmSegment tu) throws TmException {
        final String source = tu.getSource().getXliffContent();
        final String target = tu.getTarget().getXliffContent();

        final HashMap<String, Character> tags = new HashMap<String, Character>();
        final String wfSource = WordFastCodec.encodeXliffSource(source, tags);
        final String wfTarget = WordFastCodec.encodeXliffTarget(target, tags);

        final Map<String, String> map = tu.getAttributeMap();
        final String custom1 = map.containsKey(SystemAttributeEnum.CUSTOM
                .attribute()) ? map.get(SystemAttributeEnum.CUSTOM.attribute()) : "";
        final String custom2 = map.containsKey(SystemAttributeEnum.FILENAME
                .attribute()) ? map.get(SystemAttributeEnum.FILENAME.attribute()) : "";
        final String custom3 = map.containsKey(SystemAttributeEnum.PROJECT
                .attribute()) ? map.get(SystemAttributeEnum.PROJECT.attribute()) : "";
        final String custom4 = map.containsKey(SystemAttributeEnum.STATUS
                .attribute()) ? map.get(SystemAttributeEnum.STATUS.attribute()) : "";
        if (StringUtils.isEmpty(wfSource)) {
            throw new TmException("Segment cannot be empty.");
        }
        final String wfTu = createWfTu(tu.getCreationDate(), tu.getCreationUser(),
                m_sourceLanguage.toWordFastLocaleFormat(), wfSource,
                m_targetLanguage.toWordFastLocaleFormat(), wfTarget, custom1,
                custom2, custom3, custom4, "");
        m_connector.sendCommand(RemoteTmConnector.cmdSearchTU, wfTu);
        return m_connector.waitResult(RemoteTmConnector.cmdSearchTU, m_connector.getLongTimeout());
    }

    /*
     * Get TU including properties from TM.
     */
    private String getTuInternal(String sourceLocale, String tmxSource, String targetLocale,
            String tmxTarget, String custom1, String custom2, String custom3,
            String custom4, String workgroup) throws TmException {
        final HashMap<String, Character> tags = new HashMap<String, Character>();
        final String wfSource = WordFastCodec.encodeXliffSource(tmxSource, tags);
        final String wfTarget = WordFastCodec.encodeXliffTarget(tmxTarget, tags);
        if (StringUtils.isEmpty(wfSource)) {
            throw new TmException("Segment cannot be empty.");
        }
        // createWfTu rejects a blank user, so a lookup that has no real TU metadata sends the
        // current date and "user".
        final String wfTu = createWfTu(new Date(), "user", sourceLocale, wfSource,
                targetLocale, wfTarget, custom1, custom2, custom3, custom4,
                workgroup);
        m_connector.sendCommand(RemoteTmConnector.cmdSearchTU, wfTu);
        return m_connector.waitResult(RemoteTmConnector.cmdSearchTU, m_connector.getLongTimeout());
    }

    /**
     * Splits on \r\n, \r or \n. A line that fails to convert is logged and skipped, so one bad TU
     * does not lose the rest.
     */
    private List<XliffTmSegment> parseMatches(String matches) {
        final ArrayList<XliffTmSegment> result = new ArrayList<XliffTmSegment>();
        if (matches == null) {
            return result;
        }
        final String[] lines = matches.split("\r\n?|\n");
        for (int i = 0, max = lines.length; i < max; i++) {
            final String line = lines[i];
            try {
                final XliffTmSegment match = convertMatch(line);
                if (match != null) {
                    result.add(match);
                }
            } catch (final Throwable ex) {
                m_logger.error("Ignoring bad TU in GLTM " + m_displayName + ": " + line);
            }
        }
        return result;
    }

    /**
     * Same line handling as parseMatches, producing leverage matches that keep their WF encoding.
     */
    private List<TmSegmentMatch> parseTmSegmentMatches(String matches, ExecutionTime time) {
        final ArrayList<TmSegmentMatch> result = new ArrayList<TmSegmentMatch>();
        if (matches == null) {
            return result;
        }
        final String[] lines = matches.split("\r\n?|\n");
        for (int i = 0, max = lines.length; i < max; i++) {
            final String line = lines[i];
            try {
                final TmSegmentMatch match = convertTmSegmentMatch(line, time);
                if (match != null) {
                    // result unused; a TU that fails to convert is skipped below
                    match.toXliffTmSegment();
                    result.add(match);
                }
            } catch (final Throwable ex) {
                m_logger.error("Ignoring bad TU in GLTM " + m_displayName + ": " + line);
            }
        }
        return result;

    }

    /**
     * Parses one tab-separated TU line into an XliffTmSegment, decoding source and target from WF
     * encoding. Returns null for empty input, for lines with fewer than 7 fields and for the "000"
     * end marker; other malformed fields throw, which the list parsers catch per line.
     */
    private XliffTmSegment convertMatch(final String match) throws TmException {
        if (StringUtils.isEmpty(match)) {
            return null;
        }

        final String[] fields = match.split("\t");
        // result line looks like
        // date\tuser\ttuid\tsource locale\tWF encoded source\t
        // target locale\tWF encoded target\tcustom1(!workgroup)\t
        // custom2\tcustom3\tcustom4
        if (fields.length < 7 || match.startsWith("000")) {
            return null;
        }

        int score = 0;
        // get date (WF format) and private status for TU
        String date = fields[0];

        // an 18 char date field starts with a 3 digit score
        if (date.length() == 18) {
            score = Integer.parseInt(date.substring(0, 3), 10);
            date = date.substring(3);
        }

        final Date creationDate = WordFastDate.parse(date);
        final boolean isPrivate = WordFastDate.isPrivateTuDate(date);

        final String creationUser = fields[1];
        final int id = Integer.parseInt(fields[2]);

        final String sourceLocale = fields[3];
        final String wfSource = fields[4];
        final String targetLocale = fields[5];
        final String wfTarget = fields[6];

        final HashMap<Integer, Integer> tags = new HashMap<Integer, Integer>();
        final String tmxSource = WordFastCodec.decodeSource(wfSource, tags);
        final String tmxTarget = WordFastCodec.decodeTarget(wfTarget, tags);

        final XliffTmSegment result = new XliffTmSegment(tmxSource, tmxTarget);
        result.setCreationDate(creationDate);
        result.setCreationUser(creationUser);
        result.setRemote(true);
        result.setSecondary(m_secondary);
        result.setTmName(m_displayName);
        result.setServerName(m_tmName);
        result.getTarget().updateScore(score);
        result.setSourceLocale(Locale.makeLocale(sourceLocale));
        result.setTargetLocale(Locale.makeLocale(targetLocale));
        String custom1 = fields.length > 7 ? fields[7].trim() : "";
        final String custom2 = fields.length > 8 ? fields[8].trim() : "";
        final String custom3 = fields.length > 9 ? fields[9].trim() : "";
        final String custom4 = fields.length > 10 ? fields[10].trim() : "";

        // the workgroup was transmitted in custom1 (after a "!")
        final int workgroupSeparator = custom1.indexOf('!');
        if (workgroupSeparator >= 0) {
            final String workgroup = custom1.substring(workgroupSeparator + 1);
            result.setWorkgroup(workgroup);
            custom1 = custom1.substring(0, workgroupSeparator);
        }
        // private TU without a transmitted workgroup: use our own workgroup id
        else if (isPrivate) {
            result.setWorkgroup(getWorkgroupId());
        }

        // '!' separates the workgroup, so it was stored as '¡'; substitute it back here
        custom1 = custom1.replace('¡', '!');
        result.setAttributeMap(createAttributeMap(custom1, custom2, custom3, custom4));
        return result;
    }

    /**
     * Like convertMatch, but keeps source and target WF encoded for the leverager. A line whose
     * locale codes cannot be parsed gives null, so that TU is dropped without an error log.
     */
    private TmSegmentMatch convertTmSegmentMatch(String match, ExecutionTime time) {
        if (StringUtils.isEmpty(match)) {
            return null;
        }
        final String[] fields = match.split("\t");
        // result line looks like
        // date\tuser\ttuid\tsource locale\tWF encoded source\t
        // target locale\tWF encoded target\tcustom1(!workgroup)\t
        // custom2\tcustom3\tcustom4
        if (fields.length < 7 || match.startsWith("000")) {
            return null;
        }

        int score = 0;
        // get date (WF format) and private status for TU
        String date = fields[0];

        // an 18 char date field starts with a 3 digit score
        if (date.length() == 18) {
            score = Integer.parseInt(date.substring(0, 3), 10);
            date = date.substring(3);
        }

        final Date creationDate = WordFastDate.parse(date);
        final boolean isPrivate = WordFastDate.isPrivateTuDate(date);

        final String creationUser = fields[1];
        final int id = Integer.parseInt(fields[2]);

        Locale sourceLocale = null;
        final String wfSource = fields[4];
        Locale targetLocale = null;
        final String wfTarget = fields[6];

        /*
         * TUs with locale codes that cannot be parsed are ignored
         */
        try {
            sourceLocale = Locale.makeLocale(fields[3]);
            targetLocale = Locale.makeLocale(fields[5]);
        } catch (final Throwable ex) {
            if (m_logger.isDebugEnabled()) {
                m_logger.debug("Ignoring TU with invalid locale code: "
                        + StringEscapeUtils.escapeJavaScript(match));
            }
            return null;
        }

        String custom1 = fields.length > 7 ? fields[7].trim() : "";
        final String custom2 = fields.length > 8 ? fields[8].trim() : "";
        final String custom3 = fields.length > 9 ? fields[9].trim() : "";
        final String custom4 = fields.length > 10 ? fields[10].trim() : "";

        // the workgroup was transmitted in custom1 (after a "!")
        String workgroup = null;
        final int workgroupSeparator = custom1.indexOf('!');
        if (workgroupSeparator >= 0) {
            workgroup = custom1.substring(workgroupSeparator + 1);
            custom1 = custom1.substring(0, workgroupSeparator);
        }
        // private TU without a transmitted workgroup: use our own workgroup id
        else if (isPrivate) {
            workgroup = getWorkgroupId();
        }

        // '!' separates the workgroup, so it was stored as '¡'; substitute it back
        // here
        custom1 = custom1.replace('¡', '!');

        final Map<String, String> attributeMap = createAttributeMap(custom1, custom2,
                custom3, custom4);
        return new GLTmSegmentMatch(wfSource, wfTarget, sourceLocale, targetLocale,
                m_displayName, m_secondary, creationUser, creationDate, score, workgroup,
                attributeMap, time);
    }

    /**
     * Blank values get no key, so an attribute written as "" reads back as missing.
     */
    private static HashMap<String, String> createAttributeMap(String custom1, String custom2,
            String custom3, String custom4) {
        HashMap<String, String> result = new HashMap<String, String>();
        if (StringUtils.isNotBlank(custom1)) {
            result.put(SystemAttributeEnum.CUSTOM.attribute(), custom1);
        }
        if (StringUtils.isNotBlank(custom2)) {
            result.put(SystemAttributeEnum.FILENAME.attribute(), custom2);
        }
        if (StringUtils.isNotBlank(custom3)) {
            result.put(SystemAttributeEnum.PROJECT.attribute(), custom3);
        }
        if (StringUtils.isNotBlank(custom4)) {
            result.put(SystemAttributeEnum.STATUS.attribute(), custom4);
        }
        return result;
    }

    // <WF encoded creationDate> TAB <user> TAB <tuid> TAB <source locale> TAB
    // <WF encoded source> TAB <target locale> TAB <WF encoded target> TAB
    // <Attr1>[!workgroup] TAB <Attr2> TAB <Attr3> TAB <Attr4>
    private String createWfTu(Date creationDate, String creationUser,
            String sourceLocale, String source, String targetLocale,
            String target, String custom1, String custom2, String custom3,
            String custom4, String workgroup) {
        StringBuffer result = new StringBuffer();
        if (creationDate == null) {
            throw new InvalidArgumentException("TU's creation date cannot be null");
        }
        if (StringUtils.isBlank(creationUser)) {
            throw new InvalidArgumentException("TU's creation user cannot be blank");
        }
        result.append(WordFastDate.valueOf(creationDate)).append('\t');
        result.append(creationUser.replace('\t', ' ')).append('\t');
        result.append("0").append('\t');
        result.append(sourceLocale.replace('\t', ' ')).append('\t');
        result.append(source.replace('\t', ' ')).append('\t');
        result.append(targetLocale.replace('\t', ' ')).append('\t');
        result.append(target.replace('\t', ' ')).append('\t');

        // the workgroup is tagged in the "attribute1" field as !workgroup,
        // so a '!' already in custom1 is substituted
        result.append(custom1.replace('!', '¡').replace('\t', ' '));
        if (StringUtils.isNotBlank(workgroup)) {
            result.append('!').append(workgroup);
        }
        result.append('\t');

        // ... and finally custom2, custom3 and custom4
        result.append(custom2.replace('\t', ' ')).append('\t');
        result.append(custom3.replace('\t', ' ')).append('\t');
        result.append(custom4.replace('\t', ' '));
        return result.toString();
    }

    private boolean addTuInternal(String wfTu) throws TmException {
        final int code = m_connector.postCommandWaitStatus(RemoteTmConnector.cmdAddTU, wfTu, m_connector.getLongTimeout());
        return code == RemoteTmConnector.msgEndJob;
    }

    /*
     * Get TM source and target locale code from GLTM as "source>target".
     */
    private String getTmLanguagesInternal() throws TmException {
        m_connector.sendCommand(RemoteTmConnector.cmdGetLanguage, null);
        return m_connector.waitResult(RemoteTmConnector.cmdGetLanguage, m_connector.getShortTimeout());
    }

    /**
     * Workgroup ids are cut to 10 characters, and tabs become spaces because tab separates TU
     * fields. For example "marketing-emea" becomes "marketing-".
     */
    private String fixWorkgroupId(String id) {
        if (StringUtils.isEmpty(id)) {
            return "";
        }
        return id.substring(0, Math.min(id.length(), 10)).replace('\t', ' ');
    }

    public String getTmPassword() {
        return tmPassword;
    }

    public void setTmPassword(String password) {
        tmPassword = password;
    }

    public String getGlossaryPassword() {
        return glossaryPassword;
    }

    public void setGlossaryPassword(String password) {
        glossaryPassword = password;
    }

    /**
     * Sends "<tmName>\tGD\t<wg1>\t<wg2>...". An empty list sends only "<tmName>\tGD". Any status
     * other than 1 throws.
     */
    public boolean deleteTUsFromTMandWorkgroup(String tmName, List<String> workgroupIds) throws TmException {
        StringBuffer line = new StringBuffer();
        line.append(tmName).append('\t');
        line.append("GD");
        for (String workgroup : workgroupIds) {
            line.append('\t');
            line.append(workgroup);
        }
        final int code = m_connector.postCommandWaitStatus(RemoteTmConnector.cmdPurgeTM, line.toString(), m_connector.getLongTimeout());
        if (code != RemoteTmConnector.msgEndJob) {
            throw new TmException("Error deleting TUs for workgroups:" + workgroupIds + " ("
                    + m_connector.TMsgNo2String(code) + ")");
        }
        return code == RemoteTmConnector.msgEndJob;
    }

    // TERM SERVICES
    /**
     * Get TM term matches for a given WF encoded segment.<br>
     * 
     * Results are returned as is.<br>
     * 
     * @param wfSegment
     *            WF encoded string
     * @return the list of term matches TAB encoded, possibly empty
     * @throws TmException
     *             on technical problem
     */
    public String getTermMatches(String wfSegment) throws TmException {
        if (StringUtils.isEmpty(wfSegment)) {
            return wfSegment;
        }
        m_connector.sendCommand(RemoteTmConnector.cmdSearchGlossaryEntry, wfSegment);
        return m_connector.waitResult(RemoteTmConnector.cmdSearchGlossaryEntry, m_connector.getLongTimeout());
    }

    /**
     * Add a glossary term.
     * 
     * @param wfTerm
     *            WF encoded term line
     * 
     * @return true if the term was added successfully
     * @throws TmException
     *             if something went wrong
     */
    public boolean addTerm(String wfTerm) throws TmException {
        final int code = m_connector.postCommandWaitStatus(RemoteTmConnector.cmdAddGlossaryEntry, wfTerm, m_connector.getLongTimeout());
        if (code != RemoteTmConnector.msgEndJob) {
            throw new TmException("Error adding term (" + m_connector.TMsgNo2String(code) + ")");
        }
        return code == RemoteTmConnector.msgEndJob;
    }

    /**
     * Delete a Glossary entry
     * 
     * @param wfTerm
     *            WF encoded term line
     * @throws TmException
     */
    public boolean deleteTerm(String wfTerm) throws TmException {
        final int code = m_connector.postCommandWaitStatus(RemoteTmConnector.cmdDeleteGlossaryEntry, wfTerm, m_connector.getLongTimeout());
        if (code != RemoteTmConnector.msgEndJob) {
            throw new TmException("Error deleting term (" + m_connector.TMsgNo2String(code) + ")");
        }
        return code == RemoteTmConnector.msgEndJob;
    }

    /**
     * Count Entries
     * 
     * @return integer value from remote (0 if nothing is returned)
     * @throws TmException
     */
    public int countEntries() throws TmException {
        final String command = "CountEntries";
        m_connector.sendCommand(RemoteTmConnector.cmdGetParam, command);
        String scount = m_connector.waitResult(RemoteTmConnector.cmdGetParam, m_connector.getShortTimeout());
        if (StringUtils.isBlank(scount)) {
            scount = "CountEntriesID=0";
        }
        // GLServer returns CountEntriesID=value
        scount = scount.substring(scount.indexOf("=") + 1);
        return Integer.parseInt(scount);
    }

    /**
     * Get a block of glossary entries for the given index.
     * 
     * @param index
     * @return the block, or null when there are no more entries
     * @throws TmException
     */
    public synchronized String getTermBlock(String index) throws TmException {
        m_connector.sendCommand(RemoteTmConnector.cmdReadNextGloBloc, index);
        final String block = m_connector.waitResult(RemoteTmConnector.cmdReadNextGloBloc, m_connector.getShortTimeout());
        if ("000".equals(block)) {
            return null;
        }
        return block;
    }

    /**
     * Activate Language pair
     * 
     * @param srcLang
     * @param trgLang
     * @throws TmException
     */
    public void activateLangPair(Locale srcLang, Locale trgLang) throws TmException {
        String command = "LangID=";

        if (srcLang != null && trgLang != null) {
            command = command
                    + srcLang.toWordFastLocaleFormat() + ">" + trgLang.toWordFastLocaleFormat();
        }
        final int code = m_connector.postCommandWaitStatus(RemoteTmConnector.cmdSetParam, command, m_connector.getShortTimeout());
        if (code != RemoteTmConnector.msgEndJob) {
            throw new TmException("Could not activate languages pair ("
                    + m_connector.TMsgNo2String(code) + ")");
        }
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public Locale getSourceLanguage() {
        return m_sourceLanguage;
    }

    public Locale getTargetLanguage() {
        return m_targetLanguage;
    }

    /**
     * Get TM leverage matches for the clean source of a search query.<br>
     * 
     * Results will NOT be decoded, but returned as is.<br>
     * 
     * @param query
     * @param _fuzzyTreshold
     * @return the list of leveraging segments, possibly empty
     * @throws TmException
     *             on technical problem
     */
    public synchronized List<TmSearchResult> leverageSegment(TmSearchQuery query, int _fuzzyTreshold) throws TmException {
        final String wfSegment = query.getCleanSource();

        // is the fuzzy threshold requested is the same as one set?
        final int fuzzyThreshold = _fuzzyTreshold;
        if (fuzzyThreshold != m_fuzzyThreshold) {
            setFuzzyThreshold(fuzzyThreshold);
        }

        // issue segment command
        final String rawMatches = getRawSegmentMatches(wfSegment);
        if (rawMatches == null) {
            return new ArrayList<TmSearchResult>();
        }

        // collect the returned matches
        return parseTmMatches(rawMatches);
    }

    /**
     * Same line handling as parseMatches; bad lines are logged and skipped.
     */
    private List<TmSearchResult> parseTmMatches(String matches) {
        final List<TmSearchResult> result = new ArrayList<TmSearchResult>();
        if (matches == null) {
            return result;
        }
        final String[] lines = matches.split("\r\n?|\n");
        for (int i = 0, max = lines.length; i < max; i++) {
            final String line = lines[i];
            try {
                final TmSearchResult match = convertTmMatch(line);
                if (match != null) {
                    result.add(match);
                }
            } catch (final Throwable ex) {
                m_logger.error("Ignoring bad TU in GLTM " + m_displayName + ": " + line);
            }
        }
        return result;
    }

    /**
     * Same line format as convertTmSegmentMatch, mapped to a TmSearchResult. Source and target
     * stay WF encoded, and the TU id field must still parse as an int or the line is skipped.
     */
    private TmSearchResult convertTmMatch(String match) {
        if (StringUtils.isEmpty(match)) {
            return null;
        }
        final String[] fields = match.split("\t");
        // result line looks like
        // date\tuser\ttuid\tsource locale\tWF encoded source\t
        // target locale\tWF encoded target\tcustom1(!workgroup)\t
        // custom2\tcustom3\tcustom4
        if (fields.length < 7 || match.startsWith("000")) {
            return null;
        }

        int score = 0;
        // get date (WF format) and private status for TU
        String date = fields[0];

        // an 18 char date field starts with a 3 digit score
        if (date.length() == 18) {
            score = Integer.parseInt(date.substring(0, 3), 10);
            date = date.substring(3);
        }

        final Date creationDate = WordFastDate.parse(date);
        final boolean isPrivate = WordFastDate.isPrivateTuDate(date);

        final String creationUser = fields[1];
        final int id = Integer.parseInt(fields[2]);

        Locale sourceLocale = null;
        final String wfSource = fields[4];
        Locale targetLocale = null;
        final String wfTarget = fields[6];

        /*
         * TUs with locale codes that cannot be parsed are ignored
         */
        try {
            sourceLocale = Locale.makeLocale(fields[3]);
            targetLocale = Locale.makeLocale(fields[5]);
        } catch (final Throwable ex) {
            if (m_logger.isDebugEnabled()) {
                m_logger.debug("Ignoring TU with invalid locale code: "
                        + StringEscapeUtils.escapeJavaScript(match));
            }
            return null;
        }

        String custom1 = fields.length > 7 ? fields[7].trim() : "";
        final String custom2 = fields.length > 8 ? fields[8].trim() : "";
        final String custom3 = fields.length > 9 ? fields[9].trim() : "";
        final String custom4 = fields.length > 10 ? fields[10].trim() : "";

        // the workgroup was transmitted in custom1 (after a "!")
        String workgroup = null;
        final int workgroupSeparator = custom1.indexOf('!');
        if (workgroupSeparator >= 0) {
            workgroup = custom1.substring(workgroupSeparator + 1);
            custom1 = custom1.substring(0, workgroupSeparator);
        }
        // private TU without a transmitted workgroup: use our own workgroup id
        else if (isPrivate) {
            workgroup = getWorkgroupId();
        }

        // '!' separates the workgroup, so it was stored as '¡'; substitute it back
        // here
        custom1 = custom1.replace('¡', '!');

        final Map<String, String> attributeMap = createAttributeMap(custom1, custom2,
                custom3, custom4);

        final TmSearchResult result = new TmSearchResult();

        result.setSource(wfSource);
        result.setTarget(wfTarget);
        result.setTmName(m_displayName);
        result.setScore(score);
        result.setCreationDate(creationDate.getTime());
        result.setCreationUser(creationUser);
        result.setAttributes(attributeMap);
        result.setWorkgroup(workgroup);
        result.setMt(false);
        result.setIsRemote(true);

        return result;
    }

}
