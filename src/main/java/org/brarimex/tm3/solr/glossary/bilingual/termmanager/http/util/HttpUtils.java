/*
 * Sends POST requests over an HttpURLConnection and turns the responses into term-manager objects.
 * A caller gets a connection from getConnection and writes a form body with sendForm, which goes
 * through sendData to set headers and timeouts first. The caller then uses one of the build
 * methods. Each build method hands a ResponseCallback to getResult, which reads the status, takes
 * the charset and body format from the Content-Type header, and turns any non-200 status into an
 * exception; otherwise it gives the callback a reader on the body. Response bodies are either
 * url-encoded forms read with FormReader or line-based CSV records.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.util;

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
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.TermManagerServerInfo;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.model.ResourceLocator;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.model.TransferElement;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.util.ConversionUtils;
import org.brarimex.tm3.util.rest.ErrorCode;

public class HttpUtils {

    /**
     * Both timeouts are in milliseconds, 10 s to connect and 3 min to read, and are set only on
     * connections that go through sendData.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 180000;
    private static final Log _logger = LogFactory.getLog(HttpUtils.class);

    /**
     * Expects a url-encoded form body. USERNAME, USER_ID, VERSION and LOCALES are read, other
     * names are ignored, and a repeated name overwrites the earlier value. Names that never appear
     * leave null fields and an empty locale array. LOCALES holds one CSV line of locale codes,
     * each passed to Locale.makeLocale.
     */
    public static TermManagerServerInfo buildRemoteTermManagerServerInfo(HttpURLConnection connection)
            throws TmException {
        return getResult(connection, new ResponseCallback<TermManagerServerInfo>() {

            @Override
            public TermManagerServerInfo getResult(Reader reader, String encoding) throws Exception {
                String username = null;
                String userId = null;
                String version = null;
                List<Locale> locales = new ArrayList<Locale>();

                FormReader fr = new FormReader(reader, encoding);

                while (fr.nextParameter()) {
                    String paramName = fr.getName();

                    if (TransferElement.USERNAME.name().equals(paramName)) {
                        username = fr.getValue();
                    } else if (TransferElement.USER_ID.name().equals(paramName)) {
                        userId = fr.getValue();
                    } else if (TransferElement.LOCALES.name().equals(paramName)) {
                        locales = new ArrayList<Locale>();

                        String csvLocales = fr.getValue();

                        if (csvLocales != null) {
                            for (String code : new CsvLineParser(csvLocales).parseLine()) {
                                locales.add(Locale.makeLocale(code));
                            }
                        }
                    } else if (TransferElement.VERSION.name().equals(paramName)) {
                        version = fr.getValue();
                    }
                }

                // Only the version, locales, user name and user id come from the response; the
                // first three constructor arguments are passed as null.
                return new TermManagerServerInfo(null, null, null, version, locales.toArray(new Locale[0]), username,
                        userId);
            }
        });
    }

    /**
     * Expects CSV records, each a header line "offset,length,count" followed by count
     * blacklist-term lines. Every hit is tied to the one given segment.
     */
    public static List<SegmentBlacklistTermHit> buildSegmentBlacklistTermHits(final XliffSegment segment,
            HttpURLConnection connection, final boolean isTargetSearch, final boolean isBatchSearch)
                    throws TmException {
        return getResult(connection, new ResponseCallback<List<SegmentBlacklistTermHit>>() {

            @Override
            public List<SegmentBlacklistTermHit> getResult(Reader reader, String encoding) throws Exception {
                List<SegmentBlacklistTermHit> hits = new LinkedList<SegmentBlacklistTermHit>();

                // getResult passes a null reader when the connection returns no input stream,
                // which yields an empty list.
                if (reader == null) {
                    return hits;
                }

                BufferedReader br = new BufferedReader(reader);
                String csvLine;

                try {

                    // isNotEmpty is false both for null at end of stream and for an empty line, so
                    // a blank line ends the whole response.
                    while (StringUtils.isNotEmpty(csvLine = br.readLine())) {
                        buildSegmentBlacklistTermHit(segment, isTargetSearch, hits, br, csvLine, isBatchSearch);
                    }
                } catch (IOException ex) {
                    // An IOException whose message is exactly "Premature EOF" is treated as end of
                    // data, and the hits parsed so far are returned. Any other IOException
                    // propagates, and getResult wraps it in TmIoException.
                    if ("Premature EOF".equals(ex.getMessage())) {
                        // log it and continue
                        if (_logger.isWarnEnabled()) {
                            _logger.warn("Ignoring premature EOF in chunked HTTP response.");
                        }
                    } else {
                        throw ex;
                    }
                } finally {
                    try {
                        // Closing br also closes the reader owned by getResult; the second close
                        // in getResult's finally has no further effect.
                        br.close();
                    } catch (IOException e1) {
                        if (_logger.isWarnEnabled()) {
                            _logger.warn(Messages.getString("HttpUtils.0") + e1.getMessage()); //$NON-NLS-1$
                        }
                    }
                }

                return hits;
            }
        });
    }

    /**
     * Uses the same record format as the blacklist variant, plus a leading batch-id field when
     * isBatchSearch is set. The index advances once per header record, not per line, because
     * buildSegmentTermHit reads the suggestion lines from the same reader. Record i is paired with
     * segments.get(i). Example: two segments and three records give a third hit whose segment is
     * null.
     */
    public static List<SegmentTermHit> buildSegmentTermHits(final List<XliffSegment> segments,
            HttpURLConnection connection, final boolean isTargetSearch, final boolean isBatchSearch) throws TmException {
        return getResult(connection, new ResponseCallback<List<SegmentTermHit>>() {

            @Override
            public List<SegmentTermHit> getResult(Reader reader, String encoding) throws Exception {
                List<SegmentTermHit> segmentTermHits = new LinkedList<SegmentTermHit>();

                if (reader == null) {
                    return segmentTermHits;
                }

                BufferedReader br = new BufferedReader(reader);
                String csvLine;

                try {
                    int index = -1;

                    while (StringUtils.isNotEmpty(csvLine = br.readLine())) {
                        index++;
                        buildSegmentTermHit(getSegment(segments, index), isTargetSearch, segmentTermHits, br, csvLine,
                                isBatchSearch);
                    }
                } catch (IOException ex) {
                    if ("Premature EOF".equals(ex.getMessage())) {
                        // log it and continue
                        if (_logger.isWarnEnabled()) {
                            _logger.warn("Ignoring premature EOF in chunked HTTP response."); //$NON-NLS-1$
                        }
                    } else {
                        throw ex;
                    }
                } finally {
                    try {
                        br.close();
                    } catch (IOException e1) {
                        if (_logger.isWarnEnabled()) {
                            _logger.warn(Messages.getString("HttpUtils.0") + e1.getMessage()); //$NON-NLS-1$
                        }
                    }
                }

                return segmentTermHits;
            }

            // Returns null instead of throwing when the response holds more records than there are
            // segments.
            private XliffSegment getSegment(List<XliffSegment> segments, int index) {
                XliffSegment segment;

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
     * Reads every character up to end of stream into one string; getResult closes the reader
     * afterwards.
     */
    public static String buildString(HttpURLConnection connection) throws TmException {
        return getResult(connection, new ResponseCallback<String>() {

            @Override
            public String getResult(Reader reader, String encoding) throws Exception {
                StringBuilder builder = new StringBuilder();
                int ch;

                while ((ch = reader.read()) != -1) {
                    builder.append((char)ch);
                }

                return builder.toString();
            }
        });
    }

    /**
     * The first line is a header "offset,length,totalCount", and each following non-empty line is
     * one term built by ConversionUtils.buildTerm. A missing or empty first line returns null, and
     * a null reader returns an empty page with all counts 0.
     */
    public static Page<Term> buildTermsPage(HttpURLConnection connection) throws TmException {
        return getResult(connection, new ResponseCallback<Page<Term>>() {

            @Override
            public Page<Term> getResult(Reader reader, String encoding) throws Exception {
                List<Term> terms = new ArrayList<Term>();
                Page<Term> page = null;

                if (reader == null) {
                    return new Page<Term>(0, 0, 0, terms);
                }

                BufferedReader br = new BufferedReader(reader);
                String csvLine;

                try {
                    if (StringUtils.isNotEmpty(csvLine = br.readLine())) {
                        String[] fields = new CsvLineParser(csvLine).parseLine();
                        int counter = 0;

                        // A missing or non-numeric header field throws
                        // ArrayIndexOutOfBoundsException or NumberFormatException, which getResult
                        // turns into TmException.
                        int offset = Integer.parseInt(fields[counter]);
                        counter++;
                        int length = Integer.parseInt(fields[counter]);
                        counter++;
                        int totalCount = Integer.parseInt(fields[counter]);
                        String termCsv;

                        while (StringUtils.isNotEmpty(termCsv = br.readLine())) {
                            terms.add(ConversionUtils.buildTerm(termCsv, false));
                        }

                        // Page takes the total first, so the header "20,10,57" becomes Page(57,
                        // 20, 10, terms).
                        page = new Page<Term>(totalCount, offset, length, terms);
                    }
                } catch (IOException ex) {
                    if ("Premature EOF".equals(ex.getMessage())) {
                        // log it and continue
                        if (_logger.isWarnEnabled()) {
                            _logger.warn("Ignoring premature EOF in chunked HTTP response.");
                        }
                    } else {
                        throw ex;
                    }
                } finally {
                    try {
                        br.close();
                    } catch (IOException e1) {
                        if (_logger.isWarnEnabled()) {
                            _logger.warn(Messages.getString("HttpUtils.0") + e1.getMessage()); //$NON-NLS-1$
                        }
                    }
                }

                return page;
            }
        });
    }

    /**
     * The locator value is appended to the base URL as is, with no separator added. openConnection
     * does not contact the server; the request goes out later, when the output stream or the
     * response code is requested. A URL whose connection is not an HttpURLConnection fails the
     * cast with a ClassCastException that is not caught here.
     */
    public static final HttpURLConnection getConnection(String connectedUrl, ResourceLocator locator)
            throws TmException {
        String strUrl = connectedUrl + locator.getValue();
        try {
            URL connect = new URL(strUrl);
            return (HttpURLConnection)connect.openConnection();
        } catch (MalformedURLException e) {
            throw new TmException(Messages.getString("HttpUtils.4") + strUrl);
        } catch (IOException e) {
            throw new TmIoException(e.getMessage(), e);
        }
    }

    /**
     * Asking for the response code sends the request if it has not been sent yet, so any body must
     * be written with sendForm before this call.
     */
    public static <T> T getResult(HttpURLConnection connection, ResponseCallback<T> callback) throws TmException {
        int responseCode;

        try {
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            throw new TmIoException(e.getMessage(), e);
        }

        Reader cr = null;

        try {

            // Java's alias for UTF-8, used when the response names no charset.
            String encoding = "UTF8";

            ContentType contentType = null;

            String contentTypeHeader = connection.getContentType();
            // A missing header becomes an empty string, so cthParts always has at least one
            // element and cthParts[0] can be read.
            String[] cthParts = (contentTypeHeader == null ? "" : contentTypeHeader).split(";");

            // Only an exact, case-sensitive match of the media type selects the form format;
            // anything else, including no header, is treated as plain text. Example:
            // "application/x-www-form-urlencoded; charset=ISO-8859-1" selects the form format and
            // sets the encoding to ISO-8859-1.
            if (ContentType.APPLICATION_WWW_FORM.getValue().equals(cthParts[0].trim())) {
                contentType = ContentType.APPLICATION_WWW_FORM;
            } else {
                contentType = ContentType.TEXT_PLAIN;
            }

            // The charset prefix is matched case-insensitively and its value taken as written. If
            // several charset parameters appear, the last one wins.
            for (String s : cthParts) {
                s = s.trim();

                if (s.toLowerCase().startsWith("charset=")) {
                    encoding = s.substring(8);
                }
            }

            // Any status other than 200, including other 2xx codes, takes this path and ends in a
            // thrown exception.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // These defaults are used when the error body is absent or carries no usable
                // fields: the IO error code and the bare status, for example "HTTP response 404".
                String errorCode = Integer.toString(ErrorCode.IO.getCode());
                String errorMessage = "HTTP response " + responseCode;

                // Read the error stream and try to get more info
                InputStream cis = connection.getErrorStream();
                if (cis != null) {
                    cr = new InputStreamReader(cis, encoding);

                    // A form error body may set ERROR_CODE and ERROR_MESSAGE, each on its own. A
                    // plain-text body replaces both, with the GENERAL code and the whole body as
                    // message, but only when it is non-empty.
                    if (ContentType.APPLICATION_WWW_FORM.equals(contentType)) {
                        FormReader fr = new FormReader(cr, encoding);

                        while (fr.nextParameter()) {
                            String paramName = fr.getName();

                            if (org.brarimex.tm3.util.rest.TransferElement.ERROR_CODE.name().equals(paramName)) {
                                errorCode = fr.getValue();
                            } else if (org.brarimex.tm3.util.rest.TransferElement.ERROR_MESSAGE.name()
                                    .equals(paramName)) {
                                errorMessage = fr.getValue();
                            }
                        }
                    } else {
                        StringBuilder builder = new StringBuilder();
                        int ch;

                        while ((ch = cr.read()) != -1) {
                            builder.append((char)ch);
                        }

                        if (builder.length() > 0) {
                            errorCode = Integer.toString(ErrorCode.GENERAL.getCode());
                            errorMessage = builder.toString();
                        }
                    }
                }

                throw ErrorCode.buildException(errorCode, errorMessage);
            }

            // On 200 the body reader goes to the callback. A null stream is passed on as a null
            // reader, which the CSV build methods treat as an empty result.
            InputStream cis = connection.getInputStream();

            if (cis != null) {
                cr = new InputStreamReader(cis, encoding);

                return callback.getResult(cr, encoding);
            } else {
                return callback.getResult(null, encoding);
            }
        } catch (IOException e) {
            // An IOException becomes TmIoException. A TmException, including one thrown by the
            // callback, passes through unchanged. Anything else, such as a parse error inside a
            // callback, is wrapped in TmException.
            throw new TmIoException(e.getMessage(), e);
        } catch (TmException e) {
            throw e;
        } catch (Exception e) {
            throw new TmException(e.getMessage(), e);
        } finally {
            // Closes the error or body reader in every case; a close failure is only logged, so it
            // cannot replace the result or the original exception.
            if (cr != null) {
                try {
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
     * Writes the parameters as a url-encoded body without chunking. Pairs with a null value are
     * left out, and '&' goes only between written pairs. Keys are written unencoded, while values
     * are encoded as UTF-8. Example: (a,"x y"), (b,null), (c,"1") gives "a=x+y&c=1".
     */
    public static void sendForm(HttpURLConnection connection, boolean keepAlive, final StringPair[] parameters)
            throws TmException {
        sendData(connection, ContentType.APPLICATION_WWW_FORM, keepAlive, false, new RequestCallback() {

            @Override
            public void write(Writer writer, String encoding) throws Exception {
                boolean firstParameterAdded = false;

                for (StringPair parameter : parameters) {
                    if (parameter.getValue() != null) {
                        if (firstParameterAdded) {
                            writer.write("&");
                        } else {
                            firstParameterAdded = true;
                        }

                        writer.write(parameter.getKey());
                        writer.write("=");
                        writer.write(URLEncoder.encode(parameter.getValue(), encoding));
                    }
                }
            }
        });
    }

    /**
     * Must run before the output stream is opened, because HttpURLConnection refuses request
     * settings once connected. The declared charset is always UTF-8, matching the writer that
     * sendData opens.
     */
    private static void addStandardHeaders(HttpURLConnection connection, ContentType contentType, boolean keepAlive,
            boolean chunked) throws TmException {
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);

        try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            throw new TmException(Messages.getString("HttpUtils.3")); //$NON-NLS-1$
        }

        connection.setRequestProperty("Accept", "*/*"); //$NON-NLS-1$ //$NON-NLS-2$
        connection.setRequestProperty("Content-Type",
                contentType.getValue() + "; charset=" + Encoding.UTF_8.getEncoding()); //$NON-NLS-1$
        connection.setRequestProperty("User-Agent", "Lucene TM HTTP Connector"); //$NON-NLS-1$ //$NON-NLS-2$
        connection.setRequestProperty("Connection", keepAlive ? "keep-alive" : "close"); //$NON-NLS-1$

        if (chunked) {
            // Streams the body in 8192-byte chunks instead of buffering all of it to compute
            // Content-Length.
            connection.setChunkedStreamingMode(8192);
        }
    }

    private static void addTimeout(HttpURLConnection connection) {
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
    }

    /**
     * Parses one header line "offset,length,count" into a Range, then reads up to count suggestion
     * lines from the same reader. Example: "5,3,2" gives Range(5,3) and two terms from the next
     * two lines.
     */
    private static void buildSegmentBlacklistTermHit(XliffSegment segment, boolean targetSearch,
            List<SegmentBlacklistTermHit> segmentTermHits, BufferedReader br, String csvLine, boolean isBatchSearch)
                    throws IOException, TmParseException {
        String[] fields = new CsvLineParser(csvLine).parseLine();
        int counter = 0;

        int offset = Integer.parseInt(fields[counter]);
        counter++;
        int length = Integer.parseInt(fields[counter]);
        counter++;
        int suggestionsCount = Integer.parseInt(fields[counter]);

        Range range = new Range(offset, length);
        // The set merges equal suggestions and does not keep the order of the lines.
        Set<BlacklistTerm> suggestions = new HashSet<BlacklistTerm>();
        String suggestionCsv;

        // An empty or missing line ends the suggestions early. That line is already consumed, so
        // the caller resumes with the line after it.
        for (int i = 0; i < suggestionsCount; i++) {
            if (StringUtils.isNotEmpty(suggestionCsv = br.readLine()) == false) {
                break;
            }

            suggestions.add(ConversionUtils.buildBlacklistTerm(suggestionCsv, targetSearch));
        }

        segmentTermHits.add(
                new SegmentBlacklistTermHit(segment, range, suggestions.toArray(new BlacklistTerm[suggestions.size()])));
    }

    /**
     * Parses like buildSegmentBlacklistTermHit, but builds terms with ConversionUtils.buildTerm
     * and skips the optional batch id.
     */
    private static void buildSegmentTermHit(XliffSegment segment, boolean targetSearch,
            List<SegmentTermHit> segmentTermHits, BufferedReader br, String csvLine, boolean isBatchSearch)
                    throws IOException, TmParseException {
        String[] fields = new CsvLineParser(csvLine).parseLine();
        int counter = 0;

        // skip the batch id field
        if (isBatchSearch) {
            counter++;
        }

        // With isBatchSearch, "7,5,3,2" gives offset 5, length 3 and 2 suggestions; the 7 is not
        // used.
        int offset = Integer.parseInt(fields[counter]);
        counter++;
        int length = Integer.parseInt(fields[counter]);
        counter++;
        int suggestionsCount = Integer.parseInt(fields[counter]);

        Range range = new Range(offset, length);
        Set<Term> suggestions = new HashSet<Term>();
        String suggestionCsv;

        for (int i = 0; i < suggestionsCount; i++) {
            if (StringUtils.isNotEmpty(suggestionCsv = br.readLine()) == false) {
                break;
            }

            suggestions.add(ConversionUtils.buildTerm(suggestionCsv, targetSearch));
        }

        segmentTermHits.add(new SegmentTermHit(segment, range, suggestions.toArray(new Term[suggestions.size()])));
    }

    /**
     * Sets headers and timeouts before opening the output stream, then lets the callback write the
     * body in UTF-8 and flushes it. Only the request is written here; getResult reads the response
     * later.
     */
    private static void sendData(HttpURLConnection connection, ContentType contentType, boolean keepAlive,
            boolean chunked, RequestCallback callback) throws TmException {
        addStandardHeaders(connection, contentType, keepAlive, chunked);
        addTimeout(connection);

        String encoding = Encoding.UTF_8.getEncoding();
        Writer cw = null;

        try {
            cw = new OutputStreamWriter(connection.getOutputStream(), encoding);
            callback.write(cw, encoding);
            cw.flush();
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException is a subclass of IOException, so it has to be caught
            // first to get its own message.
            throw new TmException(Messages.getString("HttpUtils.0") + encoding, e);
        } catch (IOException e) {
            throw new TmIoException(Messages.getString("HttpUtils.1"), e);
        } catch (Exception e) {
            throw new TmException(e.getMessage(), e);
        } finally {
            // Closing the writer closes the connection's output stream; a failure here is only
            // logged.
            if (cw != null) {
                try {
                    cw.close();
                } catch (IOException e) {
                    if (_logger.isWarnEnabled()) {
                        _logger.warn(Messages.getString("HttpUtils.2") + e.getMessage()); //$NON-NLS-1$
                    }
                }
            }
        }
    }

    /**
     * The encoding passed to write matches the writer's charset, so callbacks can percent-encode
     * values with it.
     */
    public interface RequestCallback {

        void write(Writer writer, String encoding) throws Exception;
    }

    /**
     * reader is null when the connection has no input stream. getResult closes it after this call
     * returns, so an implementation must finish reading before it returns.
     */
    public interface ResponseCallback<T> {

        T getResult(Reader reader, String encoding) throws Exception;
    }
}
