package org.brarimex.tm3.commonlayer.util;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.TmURIParseException;

@SuppressWarnings("nls")
public class ConnectionString {

    /**
     * Unchecked error for a malformed or incomplete connection string; handleException recognises
     * this type and appends its message to the caller's error text.
     */
    static class ConnectionStringException extends IllegalArgumentException {

        public ConnectionStringException(String message) {
            super(message);
        }

    }

    static class LocalConnectionString extends ConnectionString {

        LocalConnectionString() {
            super(null, null, null);
        }

        @Override
        public ConnectionString fromText(String text) throws TmURIParseException {
            try {
                reset();
                if (text == null || text.length() == 0) {
                    throw new ConnectionStringException(Messages.getString("ConnectionString.20"));
                } else if (!text.startsWith(FILE)) {
                    throw new ConnectionStringException(String.format(Messages.getString("ConnectionString.22"), FILE));
                }
                setPathInternal(new File(text.substring(FILE.length())).getAbsolutePath());
                return this;
            } catch (Exception e) {
                throw handleException(Messages.getString("ConnectionString.1"), e);
            }
        }

        /**
         * A local store has no password, so the hidden form is the plain text.
         */
        @Override
        public String toHiddenPasswordText() throws TmURIParseException {
            return toText();
        }

        @Override
        public String toText() throws TmURIParseException {
            // Built once from the path and cached through setText; a missing path raises an error
            // wrapped in TmURIParseException.
            if (getText() == null) {
                try {
                    String path = getPath();
                    if (path == null) {
                        throw new ConnectionStringException(Messages.getString("ConnectionString.9"));
                    }
                    setText(FILE.concat(new File(path).getAbsolutePath()));
                } catch (Exception e) {
                    throw handleException(Messages.getString("ConnectionString.3"), e);
                }
            }
            return getText();
        }

        @Override
        String toBaseUrlInternal(String context) throws TmURIParseException {
            return toText();
        }

    }

    /**
     * Pairs each service kind with its legacy context path and its current one; NONE has neither,
     * so toBaseUrlInternal appends nothing for it.
     */
    public static enum ConnectionStringContext {
        TM(V1_TMS_CONTEXT_PATH, V2_TM_SERVICE_CONTEXT_PATH), //
        GLOSSARY(V1_TMGR_CONTEXT_PATHPATH, V2_GLOSSSARY_SERVICE_CONTEXT_PATH), //
        BLACKLIST(V1_TMGR_CONTEXT_PATHPATH, V2_BLACKLIST_SERVICE_CONTEXT_PATH), //
        NONE(null, null);

        private final String _context;
        private final String _legacy;

        /**
         * Takes the legacy path first, matching the order of the constants' arguments, so TM maps
         * to /service when legacy and /v2/tm otherwise.
         */
        private ConnectionStringContext(String legacy, String context) {
            _context = context;
            _legacy = legacy;
        }

        public String get(boolean legacy) {
            return legacy ? _legacy : _context;
        }
    }

    public static final Pattern LOCAL_PATTERN = Pattern.compile("^file://.+$");

    public static final Pattern TMS_PATTERN = Pattern.compile("^(tm|tms|http|https)://.+$");

    public static final Pattern TMGR_PATTERN = Pattern.compile("^(tmgr|tmgrs|http|https)://.+$");

    /**
     * Written in place of the pwd value by toHiddenPasswordText.
     */
    private static final String HIDDEN = "*****";

    private static final String UTF_8 = "UTF-8"; //$NON-NLS-1$

    private static final String FILE = "file://"; //$NON-NLS-1$

    private static final String HTTP_SCHEMA = "http"; //$NON-NLS-1$

    private static final String TMS_SCHEMA = "tm"; //$NON-NLS-1$

    private static final String TMGR_SCHEMA = "tmgr"; //$NON-NLS-1$

    private static final String PROJECT = "project"; //$NON-NLS-1$

    private static final String USER = "user"; //$NON-NLS-1$

    private static final String PASS = "pass"; //$NON-NLS-1$

    private static final String WORKGROUP = "workgroup"; //$NON-NLS-1$

    private static final String CLEAR = ""; //$NON-NLS-1$

    private static final String USR = "usr"; //$NON-NLS-1$

    private static final String SRC = "src";

    private static final String TGT = "tgt";

    private static final String PWD = "pwd";

    private static final String TM = "tm";

    private static final String PRJ = "prj";

    /**
     * Maps older parameter names to current ones (project to prj, pass to pwd, user to usr);
     * handleParams renames keys through it while parsing.
     */
    private static final Map<String, String> OLD_KEYS_MAP;

    /**
     * Filled in the static block; the insertion order of these linked sets fixes the order in
     * which parameters are written and shown by makePattern, e.g. prj, usr, pwd, then src, tgt for
     * tmgr.
     */
    private static final Set<String> TMGR_REQUIRED = new LinkedHashSet<>();

    private static final Set<String> TMGR_OPTIONAL;

    private static final Set<String> TMS_REQUIRED;

    private static final Set<String> TMS_OPTIONAL;

    public static final String V2_TM_SERVICE_CONTEXT_PATH = "/v2/tm";

    public static final String V2_BLACKLIST_SERVICE_CONTEXT_PATH = "/v2/blacklist";

    public static final String V2_GLOSSSARY_SERVICE_CONTEXT_PATH = "/v2/glossary";

    public static final String V1_TMS_CONTEXT_PATH = "/service";

    public static final String V1_TMGR_CONTEXT_PATHPATH = "/glossary";

    /**
     * Instantiates a new local connection string.
     * 
     * @return the connection string
     */
    public static ConnectionString newLocalInstance() {
        return new LocalConnectionString();
    }

    /**
     * Instantiates a new glossary connection string.
     * 
     * @return the connection string
     */
    public static ConnectionString newTmgrInstance() {
        return new ConnectionString(TMGR_SCHEMA, TMGR_REQUIRED, TMGR_OPTIONAL);
    }

    /**
     * Instantiates a new TM connection string.
     * 
     * @return the connection string
     */
    public static ConnectionString newTmsInstance() {
        return new ConnectionString(TMS_SCHEMA, TMS_REQUIRED, TMS_OPTIONAL);
    }

    /**
     * Cached base URL built with the legacy context path; reused only while _urlContext equals the
     * requested context.
     */
    private String _url;

    private ConnectionStringContext _urlContext;

    /**
     * Cached base URL built with the current (non-legacy) context path, paired with
     * _legacyUrlContext.
     */
    private String _legacyUrl;

    private ConnectionStringContext _legacyUrlContext;

    /**
     * Cached results of toText and toHiddenPasswordText; null means not yet built or cleared by
     * reset().
     */
    private String _text;

    private String _hiddenText;

    private String _host;

    /**
     * Null means no port is written; a non-null value must lie in 0..65535.
     */
    private Integer _port;

    private String _path;

    /**
     * True when the schema carried a trailing s (tms, tmgrs, https); appendSchema writes the s
     * back.
     */
    private boolean _secured;

    private final Set<String> _optional;

    private final Set<String> _required;

    private final String _schema;

    /**
     * Parameter values keyed by current names; keys outside the required and optional sets can be
     * held but buildConnectionString never writes them.
     */
    private final Map<String, String> _params = new LinkedHashMap<>(8);

    static {
        TMGR_REQUIRED.add(PRJ);
        TMGR_REQUIRED.add(USR);
        TMGR_REQUIRED.add(PWD);
        TMGR_OPTIONAL = new LinkedHashSet<>();
        TMGR_OPTIONAL.add(SRC);
        TMGR_OPTIONAL.add(TGT);
        TMS_REQUIRED = new LinkedHashSet<>();
        TMS_REQUIRED.add(TM);
        TMS_REQUIRED.add(USR);
        TMS_REQUIRED.add(PWD);
        TMS_OPTIONAL = new LinkedHashSet<>();
        TMS_OPTIONAL.add(WORKGROUP);
        TMS_OPTIONAL.add(SRC);
        TMS_OPTIONAL.add(TGT);
        OLD_KEYS_MAP = new HashMap<>();
        OLD_KEYS_MAP.put(PROJECT, PRJ);
        OLD_KEYS_MAP.put(PASS, PWD);
        OLD_KEYS_MAP.put(USER, USR);
    }

    /**
     * The factory methods pass the shared static sets; LocalConnectionString passes nulls and
     * overrides fromText, toText, toHiddenPasswordText and toBaseUrlInternal, which reach the code
     * that reads them.
     */
    ConnectionString(String schema, Set<String> required, Set<String> optional) {
        _optional = optional;
        _required = required;
        _schema = schema;
    }

    /**
     * Compares parsed state, schema and key sets but never the cached strings, so instances
     * holding the same values are equal however they were built; a local and a remote instance
     * never are, because their classes differ.
     */
    @Override()
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        ConnectionString other = (ConnectionString) obj;
        if (_host == null) {
            if (other._host != null) {
                return false;
            }
        } else if (!_host.equals(other._host)) {
            return false;
        }
        if (_optional == null) {
            if (other._optional != null) {
                return false;
            }
        } else if (!_optional.equals(other._optional)) {
            return false;
        }
        if (_params == null) {
            if (other._params != null) {
                return false;
            }
        } else if (!_params.equals(other._params)) {
            return false;
        }
        if (_path == null) {
            if (other._path != null) {
                return false;
            }
        } else if (!_path.equals(other._path)) {
            return false;
        }
        if (_port == null) {
            if (other._port != null) {
                return false;
            }
        } else if (!_port.equals(other._port)) {
            return false;
        }
        if (_required == null) {
            if (other._required != null) {
                return false;
            }
        } else if (!_required.equals(other._required)) {
            return false;
        }
        if (_schema == null) {
            if (other._schema != null) {
                return false;
            }
        } else if (!_schema.equals(other._schema)) {
            return false;
        }
        return _secured == other._secured;
    }

    /**
     * Clears the caches, then scans the text once as a state machine: state 0 reads the schema up
     * to ':', 1 the host, 2 the port, 3 the path up to '?', and handleParams reads the rest. Text
     * with no '?' after the path ends in state 1, 2 or 3 and is rejected.
     */
    public ConnectionString fromText(String text) throws TmURIParseException {
        try {
            reset();
            int len = 0;
            if (text == null || (len = text.length()) == 0) {
                throw new ConnectionStringException(Messages.getString("ConnectionString.20"));
            } else {
                // schema[s]://host[:port]/path?param0=value0&param1=value1
                int state = 0;
                // Start index of the part currently being read.
                int temp = 0;
                for (int i = 0; i < len; i++) {
                    char c = text.charAt(i);
                    if (state == 0) {
                        if (c == ':') {
                            handleSchema(text, i);
                            i += 2;
                            temp = i + 1;
                            state = 1;
                        }
                    } else if (state == 1) {
                        if (c == ':') {
                            _host = text.substring(temp, i);
                            temp = i + 1;
                            state = 2;
                        } else if (c == '/') {
                            // A '/' ends the host with no port; temp stays on the slash so the
                            // path keeps the leading '/' that checkAndAppendPath requires.
                            _host = text.substring(temp, i);
                            _port = null;
                            temp = i;
                            state = 3;
                        }
                    } else if (state == 2) {
                        if (c == '/') {
                            handlePort(text, temp, i);
                            temp = i;
                            state = 3;
                        }
                    } else if (state == 3) {
                        if (c == '?') {
                            _path = text.substring(temp, i);
                            // Everything after '?' belongs to the parameters, so the scan stops;
                            // state 4 means legacy keys were renamed on a tmgr instance, state 5
                            // any other successful parse.
                            state = handleParams(text, i + 1, len) ? 4 : 5;
                            break;
                        }
                    }
                }
                if (state == 4) {
                    // Percent-decoding of host, path and values happens only in state 4; in state
                    // 5 they stay as written, so pass=a%20b on a tmgr string ends as pwd=a b,
                    // while pwd=a%20b with no legacy key stays encoded.
                    _host = URLDecoder.decode(_host, UTF_8);
                    _path = URLDecoder.decode(_path, UTF_8);
                    // put on a key already in a LinkedHashMap only replaces its value, so the
                    // entry set can be iterated while doing it.
                    for (Map.Entry<String, String> entry : _params.entrySet()) {
                        _params.put(entry.getKey(), URLDecoder.decode(entry.getValue(), UTF_8));
                    }
                    return this;
                } else if (state != 5) {
                    throw new ConnectionStringException(Messages.getString("ConnectionString.0"));
                }
                return this;
            }
        } catch (Exception e) {
            // Every failure, including an index past the end when the text stops right after ':',
            // is reported with the expected pattern from makePattern.
            throw handleException(String.format(Messages.getString("ConnectionString.24"), makePattern()), e);
        }
    }

    public String getHost() {
        return _host;
    }

    public String getPassword() {
        return _params.get(PWD);
    }

    public String getPath() {
        return _path;
    }

    public Integer getPort() {
        return _port;
    }

    public String getProject() {
        return _params.get(PRJ);
    }

    /**
     * Converts the stored locale code back into a Locale; null when the parameter is absent.
     */
    public Locale getSource() {
        return getLocaleParam(SRC);
    }

    public Locale getTarget() {
        return getLocaleParam(TGT);
    }

    public String getTm() {
        return _params.get(TM);
    }

    public String getUser() {
        return _params.get(USR);
    }

    public String getWorkgroup() {
        return _params.get(WORKGROUP);
    }

    /**
     * Uses the same fields as equals, so equal instances produce equal hashes.
     */
    @Override()
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (_host == null ? 0 : _host.hashCode());
        result = prime * result + (_optional == null ? 0 : _optional.hashCode());
        result = prime * result + (_params == null ? 0 : _params.hashCode());
        result = prime * result + (_path == null ? 0 : _path.hashCode());
        result = prime * result + (_port == null ? 0 : _port.hashCode());
        result = prime * result + (_required == null ? 0 : _required.hashCode());
        result = prime * result + (_schema == null ? 0 : _schema.hashCode());
        result = prime * result + (_secured ? 1231 : 1237);
        return result;
    }

    public boolean isSecured() {
        return _secured;
    }

    /**
     * Each setter calls reset() so cached strings are rebuilt; values are only validated when a
     * string is next built.
     */
    public ConnectionString setHost(String host) {
        reset();
        _host = host;
        return this;
    }

    public ConnectionString setPassword(String password) {
        return setParam(PWD, password);
    }

    public ConnectionString setPath(String path) {
        reset();
        _path = path;
        return this;
    }

    public ConnectionString setPort(Integer port) {
        reset();
        _port = port;
        return this;
    }

    public ConnectionString setProject(String project) {
        return setParam(PRJ, project);
    }

    public ConnectionString setSecured(boolean secured) {
        reset();
        _secured = secured;
        return this;
    }

    public ConnectionString setSource(Locale locale) {
        return setLocaleParam(SRC, locale);
    }

    public ConnectionString setTarget(Locale locale) {
        return setLocaleParam(TGT, locale);
    }

    public ConnectionString setTm(String tm) {
        return setParam(TM, tm);
    }

    public ConnectionString setUser(String user) {
        return setParam(USR, user);
    }

    public ConnectionString setWorkgroup(String workgroup) {
        return setParam(WORKGROUP, workgroup);
    }

    /**
     * Each result is cached together with its context until a setter or fromText calls reset().
     */
    public String toBaseUrl(boolean legacy, ConnectionStringContext context) throws TmURIParseException {
        // legacy selects the older context path; each branch keeps its own cache and rebuilds when
        // the requested context differs from the cached one. context must not be null, since its
        // get method is called whenever a rebuild is needed.
        if (legacy) {
            if (_url == null || _urlContext != context){
                _url = toBaseUrlInternal(context.get(true));
                _urlContext = context;
            }
            return _url;
        }
        if (_legacyUrl == null || _legacyUrlContext != context){
            _legacyUrl = toBaseUrlInternal(context.get(false));
            _legacyUrlContext = context;
        }
        return _legacyUrl;
    }

    /**
     * Same build as toText but with the pwd value replaced by HIDDEN, cached separately.
     */
    public String toHiddenPasswordText() throws TmURIParseException {
        if (_hiddenText == null) {
            _hiddenText = buildConnectionString(true);
        }
        return _hiddenText;
    }

    /**
     * Wraps the checked parse error in a RuntimeException, so printing an instance that lacks a
     * host, path or required value throws.
     */
    @Override()
    public String toString() {
        try {
            return toText();
        } catch (TmURIParseException e) {
            throw new RuntimeException(e);
        }
    }

    public String toText() throws TmURIParseException {
        if (_text == null) {
            _text = buildConnectionString(false);
        }
        return _text;
    }

    private void appendSchema(StringBuilder builder, String schema) {
        builder.append(schema);
        if (_secured) {
            builder.append('s');
        }
        builder //
                .append(':') //
                .append('/') //
                .append('/');
    }

    /**
     * Precondition: _port is non-null; both callers ensure it.
     */
    private void assertPort() {
        if (_port < 0 || _port > 65535) {
            throw new ConnectionStringException(String.format(Messages.getString("ConnectionString.21"), _port));
        }
    }

    private String buildConnectionString(boolean hidden) throws TmURIParseException {
        try {
            StringBuilder builder = new StringBuilder();
            appendSchema(builder, _schema);
            // Host name
            checkAndAppendHost(builder);
            // Port
            checkAndAppendPort(builder);
            // Service context
            checkAndAppendPath(builder);

            // Length just after the path: the first parameter appended at this length gets '?',
            // each later one '&'.
            int mark = builder.length();
            // Required params
            checkAndAppendParams(builder, mark, true, hidden);
            // Optional params
            checkAndAppendParams(builder, mark, false, hidden);
            return builder.toString();
        } catch (Exception e) {
            throw handleException(Messages.getString("ConnectionString.3"), e);
        }
    }

    /**
     * A host containing ':' or '/' would be read back by fromText as a port or path, so it is
     * rejected.
     */
    private void checkAndAppendHost(StringBuilder builder) {
        if (_host == null || _host.length() == 0) {
            throw new ConnectionStringException(Messages.getString("ConnectionString.4"));
        } else if (_host.indexOf(':') >= 0) {
            throw new ConnectionStringException(String.format(Messages.getString("ConnectionString.5"), _host));
        } else if (_host.indexOf('/') >= 0) {
            throw new ConnectionStringException(String.format(Messages.getString("ConnectionString.6"), _host));
        }
        builder.append(_host);
    }

    /**
     * Walks the chosen key set in its own order, not the map's. A missing or empty required value
     * is an error, while a missing optional one is skipped. An '&' inside any value is rejected
     * because it would split the pair when parsed again.
     */
    private void checkAndAppendParams(StringBuilder builder, int mark, boolean required, boolean hidden) {
        Set<String> set = required ? _required : _optional;
        for (String key : set) {
            String val = _params.get(key);
            if (val != null && val.length() > 0) {
                if (val.indexOf('&') >= 0) {
                    throw new ConnectionStringException(String.format(Messages.getString("ConnectionString.7"), key,
                            val));
                }
                builder //
                        .append(mark == builder.length() ? '?' : '&') //
                        .append(key) //
                        .append('=') //
                        .append(hidden && PWD.equals(key) ? HIDDEN : val);
            } else if (required) {
                throw new ConnectionStringException(String.format(Messages.getString("ConnectionString.8"), key));
            }
        }
    }

    /**
     * The path must be non-empty, start with '/' and contain no '?', matching how fromText splits
     * the path from the parameters.
     */
    private void checkAndAppendPath(StringBuilder builder) {
        if (_path == null || _path.length() < 1) {
            throw new ConnectionStringException(Messages.getString("ConnectionString.9"));
        } else if (_path.charAt(0) != '/') {
            throw new ConnectionStringException(String.format(Messages.getString("ConnectionString.10"), _path));
        } else if (_path.indexOf('?') >= 0) {
            throw new ConnectionStringException(String.format(Messages.getString("ConnectionString.11"), _path));
        }
        builder.append(_path);
    }

    private void checkAndAppendPort(StringBuilder builder) {
        if (_port != null) {
            assertPort();
            builder.append(':').append(_port);
        }
    }

    private Locale getLocaleParam(String key) {
        String value = _params.get(key);
        return value != null ? org.brarimex.foundation.locale.Locale.makeLocale(value) : null;
    }

    /**
     * Parses key=value pairs from start to len and returns true only when a legacy key was renamed
     * on a tmgr instance. It clears the map first and rejects unknown keys, duplicates, pairs
     * without '=' and any missing required key.
     */
    private boolean handleParams(String text, int start, final int len) {
        boolean shouldConvertPassword = false;
        _params.clear();
        int end = start;
        int mid = -1;
        String key;
        String val;
        int count = 0;
        // ++end first tests start+1, so the first character of a pair is never taken as '&' or as
        // the '=' separator.
        while (++end <= len) {
            if (end == len || text.charAt(end) == '&') {
                // Key [start, mid)
                // Val [mid+1, end)
                if (start >= mid || mid >= end) {
                    // Reached when the pair has no '=' after its first character, e.g. a bare tm
                    // in ?tm&usr=u; an empty value such as tm= passes.
                    throw new ConnectionStringException(String.format(Messages.getString("ConnectionString.13"), text
                            .substring(start, end)));
                }
                key = text.substring(start, mid);
                val = text.substring(mid + 1, end);

                // Old names are renamed before validation, so user=u counts as the required usr.
                String newKey = OLD_KEYS_MAP.get(key);
                if (newKey != null) {
                    key = newKey;
                    shouldConvertPassword = true;
                }

                // Ignore empty key
                if (key.length() > 0) {
                    // Duplicates throw just below, so this count equals the number of distinct
                    // required keys present.
                    if (_required.contains(key)) {
                        count++;
                    } else if (!_optional.contains(key)) {
                        throw new ConnectionStringException(String.format(Messages.getString("ConnectionString.14"),
                                key));
                    }
                    if (_params.put(key, val) != null) {
                        throw new ConnectionStringException(String.format(Messages.getString("ConnectionString.15"),
                                key));
                    }
                }
                // The next pair starts after the '&'; end is moved there so ++end continues from
                // it.
                mid = -1;
                start = end + 1;
                end = start;
            } else if (mid < 0 && text.charAt(end) == '=') {
                mid = end;
            }
        }
        // Reports the required set minus the parsed keys, e.g. [pwd] when only tm and usr were
        // given.
        if (count != _required.size()) {
            HashSet<String> set = new HashSet<>(_required);
            set.removeAll(_params.keySet());
            throw new ConnectionStringException(String.format(Messages.getString("ConnectionString.16"), set));
        }

        // The flag survives only on an instance created with TMGR_SCHEMA; fromText uses it to
        // decide whether to URL-decode.
        shouldConvertPassword = shouldConvertPassword && _schema == TMGR_SCHEMA ? true : false;
        return shouldConvertPassword;
    }

    /**
     * Parses the text between ':' and '/', so an empty port (h:/) or letters fail with that text
     * in the message; a number is then range-checked.
     */
    private void handlePort(String text, int temp, int i) {
        String portText = text.substring(temp, i);
        try {
            _port = Integer.parseInt(portText);
        } catch (Exception e) {
            throw new ConnectionStringException(String.format(Messages.getString("ConnectionString.17"), portText));
        }
        assertPort();
    }

    private void handleSchema(String text, int i) {
        if (text.charAt(i + 1) != '/' || text.charAt(i + 2) != '/') {
            throw new ConnectionStringException(Messages.getString("ConnectionString.18"));
        }
        // Since i is never negative, this start value fails both comparisons below when no prefix
        // matched.
        int size = -5;
        if (text.startsWith(HTTP_SCHEMA)) {
            size = HTTP_SCHEMA.length();
        } else if (text.startsWith(_schema)) {
            size = _schema.length();
        }

        if (size == i) {
            _secured = false;
            return;
        } else if (size + 1 == i && text.charAt(size) == 's') {
            _secured = true;
            return;
        }
        throw new ConnectionStringException(String.format(Messages.getString("ConnectionString.19"),
                text.substring(0, i)));
    }

    /**
     * Builds an example of the expected form for error messages with x for each value, ending in
     * ?tm=x&usr=x&pwd=x&workgroup=x&src=x&tgt=x for a TMS instance.
     */
    private String makePattern() {
        StringBuilder builder = new StringBuilder();
        builder.append(_schema).append(_secured ? 's' : CLEAR).append(Messages.getString("ConnectionString.12"));
        int mark = builder.length();
        for (String key : _required) {
            builder.append(mark == builder.length() ? '?' : '&').append(key).append('=').append('x');
        }
        for (String key : _optional) {
            builder.append(mark == builder.length() ? '?' : '&').append(key).append('=').append('x');
        }
        return builder.toString();
    }

    /**
     * Only a ConnectionStringException has its message appended to err; other exceptions keep the
     * generic text and remain available as the cause.
     */
    protected TmURIParseException handleException(String err, Exception e) {
        // Connection String problem
        if (e instanceof ConnectionStringException) {
            err = err.concat(" ").concat(e.getMessage());
        }
        return new TmURIParseException(err, e);
    }

    String getParam(String key) {
        return _params.get(key);
    }

    /**
     * Returns the instance's own map, so changes made through it do not call reset() and cached
     * strings keep their old content.
     */
    Map<String, String> getParams() {
        return _params;
    }

    String getText() {
        return _text;
    }

    /**
     * Clears every cached string; the context fields may stay set because each URL cache is
     * rebuilt whenever its field is null.
     */
    void reset() {
        _url = null;
        _text = null;
        _hiddenText = null;
        _legacyUrl = null;
    }

    ConnectionString setLocaleParam(String key, Locale val) {
        reset();
        if (val == null) {
            _params.remove(key);
        } else {
            _params.put(key, val.getCode());
        }
        return this;
    }

    /**
     * A null or empty value removes the key, so a required key set to empty makes toText fail.
     */
    ConnectionString setParam(String key, String val) {
        reset();
        if (val == null || val.length() == 0) {
            _params.remove(key);
        } else {
            _params.put(key, val);
        }
        return this;
    }

    /**
     * Sets the path without reset(); the local variant calls it right after its own reset().
     */
    void setPathInternal(String path) {
        _path = path;
    }

    void setText(String text) {
        _text = text;
    }

    String toBaseUrlInternal(String context) throws TmURIParseException {
        try {
            StringBuilder builder = new StringBuilder();
            appendSchema(builder, HTTP_SCHEMA);
            // Host name
            checkAndAppendHost(builder);
            // Port
            checkAndAppendPort(builder);
            // Service context
            checkAndAppendPath(builder);
            if (context != null) {
                builder.append(context);
            }
            return builder.toString();
        } catch (Exception e) {
            throw handleException(Messages.getString("ConnectionString.2"), e);
        }
    }

}
