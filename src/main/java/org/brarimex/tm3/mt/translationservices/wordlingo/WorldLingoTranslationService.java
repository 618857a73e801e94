package org.brarimex.tm3.mt.translationservices.wordlingo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.client5.http.classic.HttpClient;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.httpclient.IHttpResponseParser;
import org.brarimex.foundation3.httpclient.model.BaseHttpRequest;
import org.brarimex.foundation3.httpclient.model.PostRequest;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmUnauthenticatedIoException;
import org.brarimex.tm3.mt.placeablencoder.AbstractPlaceableEncoder;
import org.brarimex.tm3.mt.placeablencoder.DefaultPlaceableEncoder;
import org.brarimex.tm3.mt.translationservices.AbstractTranslationService;
import org.brarimex.tm3.mt.translationservices.Messages;
import org.brarimex.tm3.mt.translationservices.TranslationServiceException;
import org.brarimex.tm3.mt.translationservices.model.AuthenticationException;
import org.brarimex.tm3.mt.translationservices.model.LocaleException;
import org.brarimex.tm3.mt.translationservices.model.SearchException;
import org.brarimex.tm3.mt.util.MtUtils;

/**
 *
 * WorldLingo Translation Service.
 */
public class WorldLingoTranslationService extends AbstractTranslationService {

    /**
     * Codes are matched as exact strings against the first line of a response.
     */
    private enum ErrorCode {
        INCORRECT_PASSWORD("26", Messages.getString("WorldLingoTranslationService.0")), //$NON-NLS-1$ //$NON-NLS-2$
        INTERNAL_SERVER_ERROR("1181", Messages.getString("WorldLingoTranslationService.1")), //$NON-NLS-1$ //$NON-NLS-2$
        INVALID_LANGUAGE_PAIR("176", Messages.getString("WorldLingoTranslationService.2")), //$NON-NLS-1$ //$NON-NLS-2$
        INVALID_MIME_TYPE("502", Messages.getString("WorldLingoTranslationService.3")), //$NON-NLS-1$ //$NON-NLS-2$
        INVALID_SOURCE_LANGUAGE("28", Messages.getString("WorldLingoTranslationService.4")), //$NON-NLS-1$ //$NON-NLS-2$
        INVALID_TARGET_LANGUAGE("29", Messages.getString("WorldLingoTranslationService.5")), //$NON-NLS-1$ //$NON-NLS-2$
        NO_ERROR("0", Messages.getString("WorldLingoTranslationService.6")), //$NON-NLS-1$ //$NON-NLS-2$
        NO_INPUT_DATA("177", Messages.getString("WorldLingoTranslationService.7")), //$NON-NLS-1$ //$NON-NLS-2$
        TRANSLATION_TIMEOUT("1176", Messages.getString("WorldLingoTranslationService.8")); //$NON-NLS-1$ //$NON-NLS-2$

        private String _code;
        private String _errorMessage;

        private ErrorCode(String code, String text) {
            _code = code;
            _errorMessage = text;
        }

        public String getCode() {
            return _code;
        }

        public String getErrorMessage() {
            return _errorMessage;
        }

    }

    private static final String ENCODING = "UTF-8"; //$NON-NLS-1$

    private static final Log _logger = LogFactory.getLog(WorldLingoTranslationService.class);

    //
    // meta tag pattern: <meta http-equiv="Content-Type"content="text/html;
    // charset=UTF-8"/>
    //
    private static final Pattern META_TAG_PATTERN = Pattern.compile("<meta.*?content=\".+?\".*?>", //$NON-NLS-1$
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /*
     * WorldLingo specific declarations.
     */
    private static final String RESPONSE_DELIMITER = "\n"; //$NON-NLS-1$

    /*
     * Live HTTPS address for WorldLingo:
     */
    private final String HTTP_ADDRESS = MtUtils.host("https://www.worldlingo.com/"); //$NON-NLS-1$

    private static final String SERVICE_NAME = "WorldLingo"; //$NON-NLS-1$

    // test string translated to check the connection and whether a language
    // direction is supported
    private static final String STRING_TO_TEST_LANGUAGE_SUPPORT = "aaa"; //$NON-NLS-1$

    private String _serviceId;
    private String _password;

    public WorldLingoTranslationService(HttpClient client, String serviceId, String password)
            throws TmUnauthenticatedIoException {
        super(client);

        _serviceId = serviceId;
        _password = password;

        setHttpAddress(HTTP_ADDRESS);
        // The provider must be set before tryToConnect, because createHttpMethod converts locale
        // codes through it.
        setLanguageProvider(new WorldLingoLanguageProvider(getEngine(), HTTP_ADDRESS));

        // Construction sends a real test translation; any failure is reported as wrong
        // credentials.
        tryToConnect();
    }

    /**
     * Same steps as the constructor above, without passing an HttpClient.
     */
    public WorldLingoTranslationService(String serviceId, String password) throws TmUnauthenticatedIoException {
        _serviceId = serviceId;
        _password = password;

        setHttpAddress(HTTP_ADDRESS);
        setLanguageProvider(new WorldLingoLanguageProvider(getEngine(), HTTP_ADDRESS));

        tryToConnect();
    }

    /**
     * @return the _password
     */
    public String getPassword() {
        return _password;
    }

    /**
     * @return the _serviceId
     */
    public String getServiceId() {
        return _serviceId;
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    // A successful test translation means the language direction is supported.
    @Override
    public boolean isLanguageDirectionSupported(Locale sourceLocale, Locale targetLocale) throws TmException {
        // Each check sends a real request. Only TranslationServiceException counts as unsupported;
        // other exceptions reach the caller.
        boolean isSupported;
        try {
            translate(STRING_TO_TEST_LANGUAGE_SUPPORT, sourceLocale, targetLocale);

            isSupported = true;
        } catch (TranslationServiceException e) {
            _logger.error(e, e);
            isSupported = false;
        }
        return isSupported;
    }

    @Override
    protected BaseHttpRequest createHttpMethod(String sourceText, Locale sourceLocale, Locale targetLocale) {
        PostRequest req = new PostRequest(HTTP_ADDRESS.concat(getServiceId()).concat("/api")); //$NON-NLS-1$

        req.setCharset("UTF-8"); //$NON-NLS-1$

        // An empty locale code throws LocaleException here, before any request is sent.
        req.addParam("wl_srclang", createLanguage(sourceLocale.getCode())); //$NON-NLS-1$
        req.addParam("wl_trglang", createLanguage(targetLocale.getCode())); //$NON-NLS-1$
        req.addParam("wl_password", getPassword()); //$NON-NLS-1$
        req.addParam("wl_mimetype", "text/html"); //$NON-NLS-1$ //$NON-NLS-2$
        req.addParam("wl_errorstyle", "0"); //$NON-NLS-1$ //$NON-NLS-2$
        req.addParam("wl_data", sourceText); //$NON-NLS-1$

        return req;
    }

    @Override
    protected BaseHttpRequest createHttpMethod(String[] sourceTexts, Locale sourceLocale, Locale targetLocale) {
        throw new UnsupportedOperationException();
    }

    /**
     * Converts the raw locale representation to the WorldLingo specific one.
     *
     * @param language
     *            the locale code in the raw format.
     * @return the string representation of the locale understandable for the
     *         WorldLingo.
     */
    protected String createLanguage(String language) {
        if (StringUtils.isEmpty(language)) {
            throw new LocaleException(Messages.getString("WorldLingoTranslationService.16")); //$NON-NLS-1$
        }

        // The cast holds because both constructors install a WorldLingoLanguageProvider.
        return ((WorldLingoLanguageProvider) getLanguageProvider()).convert(language);
    }

    @Override
    protected AbstractPlaceableEncoder getEncoder() {
        return new DefaultPlaceableEncoder();
    }

    @Override
    protected boolean multipleTranslationsSupported() {
        return false;
    }

    @Override
    protected String parseResponse(String response) {
        // An empty response gives null, not "".
        if (StringUtils.isEmpty(response)) {
            return null;
        }

        // response is a string like
        // "0\n<br>pirma mašina\r<br>antra mašina\r<br>".
        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("WorldLingoTranslationService.19"), response)); //$NON-NLS-1$
        }

        // StringUtils.split drops empty tokens, so blank lines are skipped. In the example,
        // lines[0] is "0" and lines[1] is the rest. Text after a second newline is not part of the
        // result.
        String[] lines = StringUtils.split(response, RESPONSE_DELIMITER);

        // This should be the error code. For example "0".
        String errorCode = lines[0];

        // Check if response contains error code.
        checkErrorCode(errorCode);

        // No error occurred. Get rest of the response message and unescape it.
        try {
            // A response holding only the code line makes this index fail; the catch turns that
            // into SearchException.
            String result = lines[1];

            result = StringUtils.defaultIfEmpty(StringEscapeUtils.unescapeHtml(result), ""); //$NON-NLS-1$

            // Can return null when the text holds nothing but a meta tag and whitespace.
            result = removeStartingMetaTag(result);

            return result;

        } catch (Exception e) {
            _logger.error(e, e);
            throw new SearchException(Messages.getString("WorldLingoTranslationService.20"), e); //$NON-NLS-1$
        }
    }

    @Override
    protected String[] parseResponseAsArray(String response) {
        throw new UnsupportedOperationException();
    }

    /**
     * NO_ERROR returns normally. INCORRECT_PASSWORD throws AuthenticationException. Other known
     * codes throw SearchException with their own message. Unknown codes are logged and reported
     * with a generic message.
     */
    private void checkErrorCode(String code) throws TranslationServiceException {
        // NPE safe check.
        if (StringUtils.isEmpty(code)) {
            throw new SearchException(Messages.getString("WorldLingoTranslationService.13")); //$NON-NLS-1$
        }

        // Lets iterate over the values to match one with the given response.
        for (ErrorCode errCode : ErrorCode.values()) {

            if (errCode.getCode().equals(code)) { // Matched?

                if (errCode.equals(ErrorCode.NO_ERROR)) { // No error occurred?
                    return;
                }

                if (errCode.equals(ErrorCode.INCORRECT_PASSWORD)) { // Incorrect
                    // password?
                    throw new AuthenticationException(errCode.getErrorMessage());
                }

                String msg = errCode.getErrorMessage();

                throw new SearchException(msg);
            }
        }

        // We are still here - no match! Log the unknown code and report an
        // error.
        if (_logger.isErrorEnabled()) {
            _logger.error(String.format(Messages.getString("WorldLingoTranslationService.14"), code)); //$NON-NLS-1$
        }

        throw new SearchException(Messages.getString("WorldLingoTranslationService.15")); //$NON-NLS-1$
    }

    /**
     * Removes the &lt;meta ...&gt; tag that could come in the beginning of a
     * response string.
     *
     * @param input
     *            the string to adjust.
     *
     * @return string without the starting &lt;meta ...&gt; tag.
     */
    private String removeStartingMetaTag(String input) {
        if (StringUtils.isEmpty(input)) {
            return input;
        }

        Matcher matcher = META_TAG_PATTERN.matcher(input);
        StringBuffer buffer = new StringBuffer();
        // The pattern is not anchored, so the first meta tag found is removed wherever it appears;
        // any later ones remain.
        if (matcher.find()) {
            matcher.appendReplacement(buffer, ""); //$NON-NLS-1$
        }

        matcher.appendTail(buffer);
        // A result that is empty or whitespace-only after removal becomes null.
        return StringUtils.trimToNull(buffer.toString());
    }

    private void tryToConnect() throws TmUnauthenticatedIoException {
        // Translates "aaa" from US English to French. Any exception, including network errors and
        // service error codes, is reported as a wrong service id or password.
        try {
            // any exception here means wrong credentials
            getEngine().execute(createHttpMethod(STRING_TO_TEST_LANGUAGE_SUPPORT, Locale.US, Locale.FRENCH),
                    new IHttpResponseParser<String>() {

                        @Override
                        public String parse(String response) {
                            return parseResponse(response);
                        }

                    });

        } catch (Exception e) {
            throw new TmUnauthenticatedIoException(
                    String.format("Service id '%s' or password is incorrect ", _serviceId)); //$NON-NLS-1$
        }
    }

}
