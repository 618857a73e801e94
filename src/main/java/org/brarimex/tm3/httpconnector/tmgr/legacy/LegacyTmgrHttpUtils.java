/*
 * Static helpers that carry form requests to a term-manager server over HttpURLConnection and turn
 * its replies into terms, blacklist terms, segment hits, pages, server info or plain text. A
 * caller opens a connection with getConnection, then writes the body with sendForm, which goes
 * through sendData to set POST headers and timeouts before the output stream connects. Only then
 * does it call one of the build methods. Each build method hands a ResponseCallback to getResult,
 * which checks the HTTP status, picks the charset from Content-Type and passes a decoded Reader to
 * the callback. Most list replies are CSV: a header line holding offset, length and a suggestion
 * count, followed by that many suggestion lines, with a blank line or the end of the stream
 * closing the reply.
 */
package org.brarimex.tm3.httpconnector.tmgr.legacy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.core5.http.impl.EnglishReasonPhraseCatalog;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.StringPair;
import org.brarimex.foundation3.io.model.Encoding;
import org.brarimex.foundation3.io.utils.CsvLineParser;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmIoException;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.SegmentBlacklistTermHit;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.util.rest.ErrorCode;

public class LegacyTmgrHttpUtils {

    private static final Log _logger = LogFactory.getLog(LegacyTmgrHttpUtils.class);

    /**
     * Connect timeout in milliseconds (10 s), applied by addTimeout only when a request is sent
     * through sendData.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    /**
     * Read timeout in milliseconds (180 s), long enough for slow server-side searches; it also
     * governs reads of the response body.
     */
    private static final int READ_TIMEOUT = 180000;

    /**
     * Collects every suggestion from every header block into one flat list; a null reader yields
     * null here, while buildSegmentBlacklistTermHits yields an empty list instead.
     */
    public static List<BlacklistTerm> buildBlacklistTerms(HttpURLConnection connection, final boolean isTargetSearch, final boolean isBatchSearch) throws TmException {
        return getResult(connection, new ResponseCallback<List<BlacklistTerm>>() {

            @Override
            public List<BlacklistTerm> getResult(Reader reader, String encoding) throws Exception {
                final List<BlacklistTerm> result = new ArrayList<BlacklistTerm>();
                if (reader == null) {
                    return null;
                }
                final BufferedReader br = new BufferedReader(reader);
                try {
                    String csvLine;
                    // readLine returns null at end of stream and isNotEmpty(null) is false, so the
                    // loop ends either at the stream's end or at the first blank line between
                    // header blocks.
                    while (StringUtils.isNotEmpty(csvLine = br.readLine())) {
                        LegacyTmgrHttpUtils.addBlacklistTerms(isTargetSearch, result, br, csvLine, isBatchSearch);
                    }
                } catch (IOException ex) {
                    // A chunked reply cut short is tolerated: the terms parsed so far are
                    // returned, because result is filled block by block before the failure.
                    if ("Premature EOF".equals(ex.getMessage())) {
                        if (_logger.isWarnEnabled()) {
                            _logger.warn("Ignoring premature EOF in chunked HTTP response.");
                        }
                    } else {
                        throw ex;
                    }
                } finally {
                    try {
                        br.close();
                    } catch (IOException e) {
                        if (_logger.isWarnEnabled()) {
                            _logger.warn(Messages.getString("LegacyTmgrHttpUtils.0") + e.getMessage());
                        }
                    }
                }
                return result;
            }
        });
    }

    public static LegacyTmgrServerInfo buildRemoteTermManagerServerInfo(HttpURLConnection connection) throws TmException {
        // Reads name/value form parameters; unknown names are skipped, and a repeated LOCALES
        // parameter replaces the earlier list, so the last one wins.
        return getResult(connection, new ResponseCallback<LegacyTmgrServerInfo>() {
            @Override
            public LegacyTmgrServerInfo getResult(Reader reader, String encoding) throws Exception {
                String username = null;
                String userId = null;
                String version = null;
                List<Locale> locales = new ArrayList<Locale>();
                LegacyTmgrFormReader fr = new LegacyTmgrFormReader(reader, encoding);
                while (fr.nextParameter()) {
                    String paramName = fr.getName();
                    if (LegacyTmgrTransferElement.USERNAME.name().equals(paramName)) {
                        username = fr.getValue();
                    } else if (LegacyTmgrTransferElement.USER_ID.name().equals(paramName)) {
                        userId = fr.getValue();
                    } else if (LegacyTmgrTransferElement.LOCALES.name().equals(paramName)) {
                        locales = new ArrayList<Locale>();
                        String csvLocales = fr.getValue();
                        // A LOCALES parameter with no value leaves an empty locale list rather
                        // than failing.
                        if (csvLocales != null) {
                            for (String code : new CsvLineParser(csvLocales).parseLine()) {
                                locales.add(Locale.makeLocale(code));
                            }
                        }
                    } else if (LegacyTmgrTransferElement.VERSION.name().equals(paramName)) {
                        version = fr.getValue();
                    }
                }

                // Only version, locales, username and userId come from the reply; the first three
                // constructor arguments are passed as null.
                return new LegacyTmgrServerInfo(null, null, null, version, locales.toArray(new Locale[0]), username, userId);
            }
        });
    }

    /**
     * Builds one SegmentBlacklistTermHit per header block, all tied to the given segment, with the
     * block's offset and length as its range.
     */
    public static List<SegmentBlacklistTermHit> buildSegmentBlacklistTermHits(final XliffSegment segment, HttpURLConnection connection, final boolean isTargetSearch, final boolean isBatchSearch)
            throws TmException {
        return getResult(connection, new ResponseCallback<List<SegmentBlacklistTermHit>>() {
            @Override
            public List<SegmentBlacklistTermHit> getResult(Reader reader, String encoding) throws Exception {
                final List<SegmentBlacklistTermHit> hits = new LinkedList<SegmentBlacklistTermHit>();
                if (reader == null) {
                    return hits;
                }
                final BufferedReader br = new BufferedReader(reader);
                try {
                    String csvLine;
                    while (StringUtils.isNotEmpty(csvLine = br.readLine())) {
                        LegacyTmgrHttpUtils.buildSegmentBlacklistTermHit(segment, isTargetSearch, hits, br, csvLine, isBatchSearch);
                    }
                } catch (IOException ex) {
                    // On premature EOF the hits completed before the cut are kept and returned.
                    if ("Premature EOF".equals(ex.getMessage())) {
                        if (_logger.isWarnEnabled()) {
                            _logger.warn("Ignoring premature EOF in chunked HTTP response.");
                        }
                    } else {
                        throw ex;
                    }
                } finally {
                    try {
                        br.close();
                    } catch (IOException e) {
                        if (_logger.isWarnEnabled()) {
                            _logger.warn(Messages.getString("LegacyTmgrHttpUtils.0") + e.getMessage());
                        }
                    }
                }
                return hits;
            }

        });
    }

    /**
     * Each header block becomes a SegmentTermHit whose segment is looked up from the query list by
     * position.
     */
    public static List<SegmentTermHit> buildSegmentTermHits(final List<XliffSegment> segments, HttpURLConnection connection, final boolean isTargetSearch, final boolean isBatchSearch) throws TmException {
        return getResult(connection, new ResponseCallback<List<SegmentTermHit>>() {
            @Override
            public List<SegmentTermHit> getResult(final Reader reader, final String encoding) throws Exception {
                final List<SegmentTermHit> segmentTermHits = new LinkedList<SegmentTermHit>();
                if (reader == null) {
                    return segmentTermHits;
                }
                final BufferedReader br = new BufferedReader(reader);
                try {
                    String csvLine;
                    int index = 0;
                    while (StringUtils.isNotEmpty(csvLine = br.readLine())) {
                        XliffSegment segment = getSegmentFromQuery(segments, index);
                        LegacyTmgrHttpUtils.buildSegmentTermHit(segment, isTargetSearch, segmentTermHits, br, csvLine, isBatchSearch);
                    }
                } catch (IOException ex) {
                    if ("Premature EOF".equals(ex.getMessage())) {
                        if (_logger.isWarnEnabled()) {
                            _logger.warn("Ignoring premature EOF in chunked HTTP response.");
                        }
                    } else {
                        throw ex;
                    }
                } finally {
                    try {
                        br.close();
                    } catch (IOException e) {
                        if (_logger.isWarnEnabled()) {
                            _logger.warn(Messages.getString("LegacyTmgrHttpUtils.0") + e.getMessage());
                        }
                    }
                }

                return segmentTermHits;
            }

            // Returns null instead of throwing when the index lies past the end of segments, so an
            // empty query list yields hits with a null segment.
            private XliffSegment getSegmentFromQuery(final List<XliffSegment> segments, int index) {
                final XliffSegment segment;
                if (index >= segments.size()) {
                    segment = null;
                } else {
                    segment = segments.get(index);
                }
                return segment;
            }

        });
    }

    /**
     * Reads the whole body one char at a time; decoding has already been done by the
     * InputStreamReader that getResult built with the reply's charset.
     */
    public static String buildString(HttpURLConnection connection) throws TmException {
        return getResult(connection, new ResponseCallback<String>() {
            @Override
            public String getResult(Reader reader, String encoding) throws Exception {
                final StringBuilder builder = new StringBuilder();
                int ch;
                while ((ch = reader.read()) != -1) {
                    builder.append((char) ch);
                }
                return builder.toString();
            }
        });
    }

    /**
     * Flattens the suggestions of every header block into one list kept in server order; a null
     * reader yields null.
     */
    public static List<Term> buildTerms(HttpURLConnection connection, final boolean isTargetSearch, final boolean isBatchSearch) throws TmException {
        return getResult(connection, new ResponseCallback<List<Term>>() {
            @Override
            public List<Term> getResult(Reader reader, String encoding) throws Exception {
                final List<Term> result = new ArrayList<Term>();
                if (reader == null) {
                    return null;
                }
                final BufferedReader br = new BufferedReader(reader);
                try {
                    String csvLine;
                    while (StringUtils.isNotEmpty(csvLine = br.readLine())) {
                        LegacyTmgrHttpUtils.addTerms(isTargetSearch, result, br, csvLine, isBatchSearch);
                    }
                } catch (IOException ex) {
                    if ("Premature EOF".equals(ex.getMessage())) {
                        if (_logger.isWarnEnabled()) {
                            _logger.warn("Ignoring premature EOF in chunked HTTP response.");
                        }
                    } else {
                        throw ex;
                    }
                } finally {
                    try {
                        br.close();
                    } catch (IOException e) {
                        if (_logger.isWarnEnabled()) {
                            _logger.warn(Messages.getString("LegacyTmgrHttpUtils.0") + e.getMessage());
                        }
                    }
                }
                return result;
            }
        });
    }

    /**
     * Expects a first line "offset,length,totalCount" followed by one term per line. For example,
     * "20,10,57" gives Page(57, 20, 10, terms), because the Page constructor takes totalCount
     * first.
     */
    public static Page<Term> buildTermsPage(HttpURLConnection connection) throws TmException {
        return getResult(connection, new ResponseCallback<Page<Term>>() {
            @Override
            public Page<Term> getResult(Reader reader, String encoding) throws Exception {
                final List<Term> terms = new ArrayList<Term>();
                Page<Term> page = null;

                if (reader == null) {
                    // A missing body gives an empty page with zero counts, but a body whose first
                    // line is empty returns null.
                    return new Page<Term>(0, 0, 0, terms);
                }
                final BufferedReader br = new BufferedReader(reader);
                try {
                    String csvLine;
                    if (StringUtils.isNotEmpty(csvLine = br.readLine())) {
                        final String[] fields = new CsvLineParser(csvLine).parseLine();
                        int counter = 0;
                        final int offset = Integer.parseInt(fields[counter++]);
                        final int length = Integer.parseInt(fields[counter++]);
                        final int totalCount = Integer.parseInt(fields[counter]);
                        while (StringUtils.isNotEmpty(csvLine = br.readLine())) {
                            // Page terms are always built with targetSearch false, because this
                            // method takes no search-direction flag.
                            terms.add(LegacyTmgrConversionUtils.buildTerm(csvLine, false));
                        }
                        page = new Page<Term>(totalCount, offset, length, terms);
                    }
                } catch (IOException ex) {
                    // Page is assigned only after the term loop, so a premature EOF anywhere after
                    // the header makes this method return null.
                    if ("Premature EOF".equals(ex.getMessage())) {
                        if (_logger.isWarnEnabled()) {
                            _logger.warn("Ignoring premature EOF in chunked HTTP response.");
                        }
                    } else {
                        throw ex;
                    }
                } finally {
                    try {
                        br.close();
                    } catch (IOException e) {
                        if (_logger.isWarnEnabled()) {
                            _logger.warn(Messages.getString("LegacyTmgrHttpUtils.0") + e.getMessage());
                        }
                    }
                }

                return page;
            }
        });
    }

    /**
     * Opens but does not connect; the locator value is appended with no separator, so connectedUrl
     * and the locator between them must supply any slash.
     */
    public static final HttpURLConnection getConnection(String connectedUrl, LegacyTmgrResourceLocator locator) throws TmException {
        String strUrl = connectedUrl + locator.getValue();
        try {
            URL connect = new URL(strUrl);
            return (HttpURLConnection) connect.openConnection();
        } catch (MalformedURLException e) {
            // Malformed URLs become a TmException whose message ends with the full URL string;
            // other I/O failures become TmIoException.
            throw new TmException(Messages.getString("LegacyTmgrHttpUtils.4") + strUrl);
        } catch (IOException e) {
            throw new TmIoException(e.getMessage(), e);
        }
    }

    /**
     * Runs a response callback against the connection and maps every failure to TmException or
     * TmIoException. It closes the reader afterwards, so the callback must consume all the data it
     * needs before returning.
     */
    public static <T> T getResult(HttpURLConnection connection, ResponseCallback<T> callback) throws TmException {
        int responseCode;
        String responseMessage;
        Reader cr = null;

        try {
            // getResponseCode sends the request if it has not gone yet, so headers and body must
            // already be written by this point.
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
        } catch (IOException e) {
            throw new TmIoException(e.getMessage(), e);
        }

        try {
            // The default charset, used when Content-Type names none, is UTF-8 under Java's UTF8
            // alias.
            String encoding = "UTF8";
            String[] cthParts = StringUtils.defaultString(connection.getContentType()).split(";");
            for (String value : cthParts) {
                value = value.trim();
                // The parameter name is matched case-insensitively, and the last charset parameter
                // wins; "text/plain; charset=ISO-8859-1" gives encoding "ISO-8859-1", while any
                // surrounding quotes would stay in the value.
                if (value.toLowerCase().startsWith("charset=")) {
                    encoding = value.substring(8);
                }
            }

            // Any status other than 200, including other 2xx codes, is an error tagged with the IO
            // error code.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                final String errorCode = Integer.toString(ErrorCode.IO.getCode());
                if (StringUtils.isEmpty(responseMessage)) {
                    // An empty status text is filled from the standard English reason phrases, so
                    // a bare 404 reports "HTTP response 404: Not Found".
                    responseMessage = EnglishReasonPhraseCatalog.INSTANCE.getReason(responseCode, java.util.Locale.ENGLISH);
                }
                final String errorMessage = "HTTP response " + responseCode + ": " + responseMessage;
                throw ErrorCode.buildException(errorCode, errorMessage);
            }
            InputStream cis = connection.getInputStream();
            if (cis != null) {
                // An unsupported charset name makes this constructor throw
                // UnsupportedEncodingException, which the IOException branch below turns into
                // TmIoException.
                cr = new InputStreamReader(cis, encoding);
                return callback.getResult(cr, encoding);
            } else {
                // The callback receives a null reader when the connection yields no input stream;
                // the CSV builders check for this.
                return callback.getResult(null, encoding);
            }
        } catch (IOException e) {
            throw new TmIoException(e.getMessage(), e);
        } catch (TmException e) {
            throw e;
        } catch (Exception e) {
            // Other failures, such as NumberFormatException or an out-of-range index from a
            // malformed CSV header, end up here as TmException.
            throw new TmException(e.getMessage(), e);
        } finally {
            if (cr != null) {
                try {
                    // Closing the reader also closes the connection's input stream; a failure to
                    // close is only logged.
                    cr.close();
                } catch (IOException e) {
                    if (_logger.isWarnEnabled()) {
                        _logger.warn("Unable to release connection resources " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Writes parameters as an application/x-www-form-urlencoded body without chunked streaming.
     * Pairs with a null value are left out entirely: [("a","x y"), ("b",null), ("c","1")] produces
     * "a=x+y&c=1".
     */
    public static void sendForm(HttpURLConnection connection, boolean keepAlive, final StringPair[] parameters) throws TmException {
        sendData(connection, LegacyTmgrContentType.APPLICATION_WWW_FORM, keepAlive, false, new RequestCallback() {
            @Override
            public void write(Writer writer, String encoding) throws Exception {
                boolean firstParameterAdded = false;
                for (StringPair parameter : parameters) {
                    if (parameter.getValue() != null) {
                        // The separator goes only between written parameters, so skipped null
                        // pairs never leave a leading or doubled "&".
                        if (firstParameterAdded) {
                            writer.write("&");
                        } else {
                            firstParameterAdded = true;
                        }
                        // Keys are written as given; only values are URL-encoded, with the UTF-8
                        // name that sendData passes in.
                        writer.write(parameter.getKey());
                        writer.write("=");
                        writer.write(URLEncoder.encode(parameter.getValue(), encoding));
                    }
                }
            }
        });
    }

    /**
     * Parses one header block "offset,length,count" and appends up to count blacklist terms read
     * from the following lines.
     */
    private static void addBlacklistTerms(boolean targetSearch, List<BlacklistTerm> result, BufferedReader br, String csvLine, boolean isBatchSearch) throws IOException, TmParseException {
        int counter;
        String[] fields = new CsvLineParser(csvLine).parseLine();
        counter = 0;

        final int offset = Integer.parseInt(fields[counter++]);
        final int length = Integer.parseInt(fields[counter++]);

        final int suggestionsCount = Integer.parseInt(fields[counter]);

        String suggestionCsv;
        final List<BlacklistTerm> suggestions = new ArrayList<BlacklistTerm>();

        // The loop stops early at a blank line or the end of the stream. A blank line read here is
        // consumed, so the caller's next readLine starts after it; a count of 0 reads nothing.
        for (int i = 0; i < suggestionsCount && StringUtils.isNotEmpty(suggestionCsv = br.readLine()); i++) {
            suggestions.add(LegacyTmgrConversionUtils.buildBlacklistTerm(suggestionCsv, targetSearch));
        }

        result.addAll(suggestions);
    }

    /**
     * Prepares the connection for a POST; this must run before getOutputStream or getResponseCode,
     * since HttpURLConnection rejects request changes once connected.
     */
    private static void addStandardHeaders(HttpURLConnection connection, LegacyTmgrContentType contentType, boolean keepAlive, boolean chunked) throws TmException {
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);

        try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            throw new TmException(Messages.getString("LegacyTmgrHttpUtils.3"));
        }
        connection.setRequestProperty("Accept", "*/*");
        // The declared charset is always UTF-8, matching the encoding sendData uses for its
        // writer.
        connection.setRequestProperty("Content-Type", contentType.getValue() + "; charset=" + Encoding.UTF_8.getEncoding());
        connection.setRequestProperty("User-Agent", "Lucene TM HTTP Connector");
        connection.setRequestProperty("Connection", keepAlive ? "keep-alive" : "close");

        if (chunked) {
            // Chunked mode streams the body in 8192-byte chunks instead of buffering it to compute
            // Content-Length.
            connection.setChunkedStreamingMode(8192);
        }

    }

    private static void addTimeout(HttpURLConnection connection) {
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
    }

    /**
     * Turns one header block into a hit spanning Range(offset, length); "3,5,2" followed by two
     * term lines gives Range(3, 5) with up to two terms. A hit is added even when the count is 0.
     */
    private static void buildSegmentBlacklistTermHit(XliffSegment segment, boolean targetSearch, List<SegmentBlacklistTermHit> segmentTermHits, BufferedReader br, String csvLine, boolean isBatchSearch)
            throws IOException, TmParseException {
        int counter;
        final String[] fields = new CsvLineParser(csvLine).parseLine();

        counter = 0;
        final int offset = Integer.parseInt(fields[counter++]);
        final int length = Integer.parseInt(fields[counter++]);
        final int suggestionsCount = Integer.parseInt(fields[counter]);
        final Range range = new Range(offset, length);

        // Suggestions go into a HashSet, so terms that are equal collapse into one and the array
        // order does not follow the reply.
        final Set<BlacklistTerm> suggestions = new HashSet<BlacklistTerm>();
        String suggestionCsv;
        for (int i = 0; i < suggestionsCount && StringUtils.isNotEmpty(suggestionCsv = br.readLine()); i++) {
            suggestions.add(LegacyTmgrConversionUtils.buildBlacklistTerm(suggestionCsv, targetSearch));
        }

        segmentTermHits.add(new SegmentBlacklistTermHit(segment, range, suggestions.toArray(new BlacklistTerm[suggestions.size()])));
    }

    /**
     * Same layout as buildSegmentBlacklistTermHit, but batch replies carry one extra leading field
     * that is skipped.
     */
    private static void buildSegmentTermHit(XliffSegment segment, boolean targetSearch, List<SegmentTermHit> segmentTermHits, BufferedReader br, String csvLine, boolean isBatchSearch)
            throws IOException, TmParseException {
        int counter;
        final String[] fields = new CsvLineParser(csvLine).parseLine();
        counter = 0;
        // In batch mode the first field is ignored: "7,3,5,1" gives offset 3, length 5 and count
        // 1.
        if (isBatchSearch) ++counter;

        final int offset = Integer.parseInt(fields[counter++]);
        final int length = Integer.parseInt(fields[counter++]);
        final int suggestionsCount = Integer.parseInt(fields[counter]);
        final Range range = new Range(offset, length);

        final Set<Term> suggestions = new HashSet<Term>();
        String suggestionCsv;
        for (int i = 0; i < suggestionsCount && StringUtils.isNotEmpty(suggestionCsv = br.readLine()); i++) {
            suggestions.add(LegacyTmgrConversionUtils.buildTerm(suggestionCsv, targetSearch));
        }

        segmentTermHits.add(new SegmentTermHit(segment, range, suggestions.toArray(new Term[suggestions.size()])));
    }

    /**
     * Headers and timeouts are set before getOutputStream, which opens the connection; after that
     * they could no longer change.
     */
    private static void sendData(HttpURLConnection connection, LegacyTmgrContentType contentType, boolean keepAlive, boolean chunked, final RequestCallback callback) throws TmException {
        addStandardHeaders(connection, contentType, keepAlive, chunked);
        addTimeout(connection);

        final String encoding = Encoding.UTF_8.getEncoding();

        Writer cw = null;
        try {
            cw = new OutputStreamWriter(connection.getOutputStream(), encoding);
            callback.write(cw, encoding);
            // Flushing pushes the writer's buffered characters into the connection stream before
            // it is closed.
            cw.flush();
        } catch (UnsupportedEncodingException e) {
            throw new TmException(Messages.getString("LegacyTmgrHttpUtils.0") + encoding, e);
        } catch (IOException e) {
            throw new TmIoException(Messages.getString("LegacyTmgrHttpUtils.1"), e);
        } catch (Exception e) {
            // Exceptions thrown by the request callback itself are wrapped as TmException with
            // their own message.
            throw new TmException(e.getMessage(), e);
        } finally {
            if (cw != null) {
                try {
                    cw.close();
                } catch (IOException e) {
                    if (_logger.isWarnEnabled()) {
                        _logger.warn(Messages.getString("LegacyTmgrHttpUtils.2") + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Parses one header block, skipping the leading field in batch mode, and appends up to count
     * terms in reply order. Unlike the segment-hit builders it uses a list, so duplicate terms are
     * kept.
     */
    protected static void addTerms(boolean isTargetSearch, List<Term> result, BufferedReader br, String csvLine, boolean isBatchSearch) throws TmParseException, IOException {
        int counter;
        String[] fields = new CsvLineParser(csvLine).parseLine();

        counter = 0;
        if (isBatchSearch) ++counter;
        final int offset = Integer.parseInt(fields[counter++]);
        final int length = Integer.parseInt(fields[counter++]);

        final int suggestionsCount = Integer.parseInt(fields[counter]);

        String suggestionCsv;
        final List<Term> suggestions = new ArrayList<Term>();
        for (int i = 0; i < suggestionsCount && StringUtils.isNotEmpty(suggestionCsv = br.readLine()); i++) {
            suggestions.add(LegacyTmgrConversionUtils.buildTerm(suggestionCsv, isTargetSearch));
        }

        result.addAll(suggestions);
    }

    /**
     * Writes the request body; encoding is the charset name the body is sent in, usable for
     * URL-encoding values. sendData flushes and closes the writer afterwards.
     */
    public interface RequestCallback {
        void write(Writer writer, String encoding) throws Exception;
    }

    /**
     * Turns a decoded response into a result; reader is null when the connection yields no input
     * stream, and encoding is the charset taken from Content-Type.
     */
    public interface ResponseCallback<T> {
        T getResult(Reader reader, String encoding) throws Exception;
    }
}
