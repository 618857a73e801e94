/*
 * Sends one text, with optional surrounding context, to a Bing spell-check endpoint as a UTF-8
 * form POST and turns the JSON reply into suggestions. provideSuggestions drives the path.
 * preparePostRequest adds the key header and, once one is known, the client ID header. sendRequest
 * executes the request and records the client ID from the first response that carries one. The
 * body is then read as a string and either parsed for flagged tokens or mapped by status code to a
 * typed exception. The client ID is the only field that changes after construction, and it is
 * shared by all calls on the same instance.
 */
package org.brarimex.tm3.spellcheck.bing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.keyvalue.DefaultKeyValue;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.spellcheck.bing.exceptions.BingSpellcheckException;
import org.brarimex.tm3.spellcheck.bing.exceptions.ExceededQueriesPerMonthException;
import org.brarimex.tm3.spellcheck.bing.exceptions.ExceededQueriesPerSecondException;
import org.brarimex.tm3.spellcheck.bing.exceptions.InvalidKeyException;

public class BingSpellCheckCommunicator {

    private static final Log LOG = LogFactory.getLog(BingSpellCheckCommunicator.class);

    private static final String REQUEST_TO_BING = "Request to Bing: %s,\nText to check='%s'";

    private static final String RESPONSE_FROM_THE_BING_SERVER = "Response from the Bing server: %s.";

    /**
     * Client ID taken from the first Bing response and sent with later
     * requests.
     */
    private String _clientId;

    /**
     * HTTP client used to reach the Bing server.
     */
    private final HttpClient _httpClient;

    /**
     * Key required to use Bing Services
     */
    private final String _key;

    /**
     * Maximum text length for Bing Spellcheck: 130 for "supported markets" and
     * 65 for "unsupported markets" in spell mode, 4096 in proof mode.
     */
    private final int _maxTextLenght;

    /**
     * URL for endpoint of bing spellcheck
     */
    private final String _urlPath;

    /**
     * Constructor.
     * 
     * @param httpClient
     *            - connection to Bing server
     * @param url
     *            - Url for endpoint of bing spellcheck with parameters
     * @param apiKey
     *            - Key required to use Bing Services
     * @param maxTextLenght
     *            - Maximum text length for Bing Spellcheck
     */
    public BingSpellCheckCommunicator(HttpClient httpClient, String url, String apiKey, int maxTextLenght) {
        _httpClient = httpClient;
        _urlPath = url;
        _key = apiKey;
        _maxTextLenght = maxTextLenght;
        // Starts with no client ID, so the first request goes without that header and the reply's
        // header, if present, is stored.
        setClientId(null);
    }

    /**
     * This class only stores the limit for callers to read; provideSuggestions sends the text
     * whatever its length.
     */
    public int getMaxTextLength() {
        return _maxTextLenght;
    }

    /**
     * Sends the text to Bing and returns the suggestions, keyed by offset and
     * length of each flagged token.
     * 
     * @param preContext
     * @param text
     * @param postContext
     * @return
     * @throws TmException
     */
    public Map<DefaultKeyValue, List<String>> provideSuggestions(String preContext, String text, String postContext)
        throws TmException {
        // This map is returned only on the success path, and it stays empty when no unknown tokens
        // are flagged; every non-200 status throws instead of returning.
        Map<DefaultKeyValue, List<String>> suggestionsMap = new HashMap<DefaultKeyValue, List<String>>();

        HttpPost request = preparePostRequest(preContext, text, postContext);

        ClassicHttpResponse response = sendRequest(request);

        // The body is read before the status check because both the error message and the
        // suggestions come from it.
        String responseAsString = getJsonFromResponse(response);
        int statusCode = response.getCode();

        // We check the status code for the response and create suggestions map
        if (statusCode != 200) {
            // Always throws, so nothing after this branch runs for an error status.
            handleErrorResponse(statusCode, responseAsString);
        } else {
            suggestionsMap = provideSuggestionsFromResponse(responseAsString);
        }

        return suggestionsMap;
    }

    /**
     * Returns Client ID for the Bing endpoint.
     * 
     * @return - Client ID
     */
    private String getClientId() {
        return _clientId;
    }

    private List<?> getFlaggedTokens(String responseAsString) {
        List<?> flaggedTokensList = new ArrayList<Object>();
        if (StringUtils.isNotEmpty(responseAsString)) {
            // Parsing into Map.class gives nested maps and lists, and JSON numbers arrive as
            // Double.
            Map<?, ?> jsonMap = getGson().fromJson(responseAsString, Map.class);
            flaggedTokensList = (List<?>) jsonMap.get(BingJsonConstants.FLAGGED_TOKENS);
        }
        // An empty body, a missing flaggedTokens key or an empty array each yield a new empty list
        // rather than null.
        return CollectionUtils.isNotEmpty(flaggedTokensList) ? flaggedTokensList : new ArrayList<Object>();
    }

    private Gson getGson() {
        return new GsonBuilder().create();
    }

    private HttpClient getHttpClient() {
        return _httpClient;
    }

    private String getJsonFromResponse(ClassicHttpResponse response) throws TmException {
        String responseAsString = null;
        try {
            responseAsString = EntityUtils.toString(response.getEntity());
        } catch (IOException | ParseException e) {
            // Read and parse failures surface as a Bing exception with the original cause kept.
            throw new BingSpellcheckException("Error occurred while reading JSON data", e);
        }
        return responseAsString;
    }

    private String getKey() {
        return _key;
    }

    private String getRequestedHeader(String headerName, HttpResponse response) {
        String headerValue = null;
        // Names are matched case-sensitively and the last matching header wins. The result is null
        // when the header is absent, which leaves the client ID unset so the next response is
        // checked again.
        for (Header header : response.getHeaders()) {
            if (header.getName().equals(headerName)) {
                headerValue = header.getValue();
            }
        }
        return headerValue;
    }

    private String getUrlPath() {
        return _urlPath;
    }

    private void handleErrorResponse(int status, String responseAsString) throws TmException {
        String errorMessage = provideErrorMessage(responseAsString);

        // A body without a readable message fails here first, whatever the status, so the switch
        // below only sees parsed messages.
        if (StringUtils.isEmpty(errorMessage)) {
            throw new BingSpellcheckException("Cannot parse error response");
        }

        // 401 raises InvalidKeyException, 403 raises ExceededQueriesPerSecondException and 429
        // raises ExceededQueriesPerMonthException. 400, 410 and 500 carry the server's message in
        // a plain Bing exception. Any other status drops the message and uses a fixed text
        // instead.
        switch (status) {
        case 400:
            throw new BingSpellcheckException(errorMessage);
        case 401:
            throw new InvalidKeyException(errorMessage);
        case 403:
            throw new ExceededQueriesPerSecondException(errorMessage);
        case 410:
            throw new BingSpellcheckException(errorMessage);
        case 429:
            throw new ExceededQueriesPerMonthException(errorMessage);
        case 500:
            throw new BingSpellcheckException(errorMessage);
        default:
            throw new BingSpellcheckException("Error occurred");
        }
    }

    private HttpPost preparePostRequest(String preContext, String text, String postContext) throws TmException {
        HttpPost postRequest = new HttpPost(getUrlPath());

        postRequest.addHeader(BingJsonConstants.CONTENT_TYPE, BingJsonConstants.APPLICATION_X_WWW_FORM_URLENCODED);
        postRequest.addHeader(BingJsonConstants.OCP_APIM_SUBSCRIPTION_KEY, getKey());

        // Set X-MSEdge-ClientID.

        if (getClientId() != null) {
            // Sent only after an earlier response supplied an ID; the first request goes without
            // it.
            postRequest.addHeader(BingJsonConstants.CLIENT_ID, getClientId());
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The text field is always sent, even when empty. The context fields are added only when
        // they hold non-whitespace characters, so a context of three spaces is omitted.
        params.add(new BasicNameValuePair(BingJsonConstants.TEXT, text));

        if (StringUtils.isNotBlank(preContext)) {
            params.add(new BasicNameValuePair(BingJsonConstants.PRE_CONTEXT_TEXT, preContext));
        }

        if (StringUtils.isNotBlank(postContext)) {
            params.add(new BasicNameValuePair(BingJsonConstants.POST_CONTEXT_TEXT, postContext));
        }

        RequestConfig requestConfig = prepareTimeoutConfig(postRequest);
        postRequest.setConfig(requestConfig);
        // Form fields are percent-encoded as UTF-8, which matches the declared content type.
        postRequest.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

        if (LOG.isTraceEnabled()) {
            // Trace output includes the full text being checked.
            LOG.trace(String.format(REQUEST_TO_BING, postRequest, text));
        }

        return postRequest;
    }

    private RequestConfig prepareTimeoutConfig(HttpPost request) {
        // Only the wait for a connection from the client's pool is capped, at 5000 ms; every other
        // setting is copied unchanged from RequestConfig.DEFAULT.
        return RequestConfig.copy(RequestConfig.DEFAULT)
                            .setConnectionRequestTimeout(5000L, TimeUnit.MILLISECONDS)
                            .build();
    }

    private String provideErrorMessage(String responseAsString) {
        String errorMessage = null;
        // Gson returns null for an empty body, so this method returns null and the caller reports
        // an unparseable response.
        Map<?, ?> jsonMap = getGson().fromJson(responseAsString, Map.class);
        if (jsonMap == null) {
            return null;
        }
        errorMessage = (String) jsonMap.get(BingJsonConstants.MESSAGE);

        // A top-level message wins. Otherwise each entry of the errors array is visited and the
        // last one's moreDetails is kept, so two errors with details A and B yield B.
        if (StringUtils.isEmpty(errorMessage) && jsonMap.get(BingJsonConstants.ERRORS) != null) {
            List<?> errorList = (List<?>) jsonMap.get(BingJsonConstants.ERRORS);
            for (Object error : errorList) {
                Map<?, ?> errorMap = (Map<?, ?>) error;
                errorMessage = (String) errorMap.get(BingJsonConstants.MORE_DETAILS);
            }
        }

        return errorMessage;
    }

    /**
     * Builds the suggestion map from the flagged unknown tokens of the response.
     *
     * @param responseAsString
     * @return
     */
    private Map<DefaultKeyValue, List<String>> provideSuggestionsFromResponse(String responseAsString) {
        Map<DefaultKeyValue, List<String>> suggestionsMap = new HashMap<DefaultKeyValue, List<String>>();
        List<?> flaggedTokensList = getFlaggedTokens(responseAsString);

        for (Object flaggedToken : flaggedTokensList) {
            AbstractMap<?, ?> flaggedTokenMap = (AbstractMap<?, ?>) flaggedToken;
            // Tokens of any other type are skipped.
            if (flaggedTokenMap.get("type").equals(BingJsonConstants.UNKNOWN_TOKEN)) {
                // The key pairs the offset, truncated from Double to int, with the length of the
                // token string; for example, token "teh" at offset 12 gives key (12, 3). A later
                // token with the same offset and length replaces the earlier entry.
                Double offset = (Double) flaggedTokenMap.get(BingJsonConstants.OFFSET);
                Integer tokenLenght = flaggedTokenMap.get(BingJsonConstants.TOKEN).toString().length();

                List<String> suggestionsList = new ArrayList<String>();
                List<?> suggestionObjects = (List<?>) flaggedTokenMap.get(BingJsonConstants.SUGGESTIONS);
                for (Object suggestionObject : suggestionObjects) {

                    Map<?, ?> suggestionMap = (Map<?, ?>) suggestionObject;
                    // Suggestions keep the order they have in the JSON array.
                    suggestionsList.add((String) suggestionMap.get(BingJsonConstants.SUGGESTION));
                }
                suggestionsMap.put(new DefaultKeyValue(offset.intValue(), tokenLenght), suggestionsList);
            }
        }
        return suggestionsMap;
    }

    private ClassicHttpResponse sendRequest(HttpPost request) throws TmException {
        ClassicHttpResponse response = null;

        try {
            // Cast to the classic response type so that provideSuggestions can read its entity and
            // status code.
            response = (ClassicHttpResponse) getHttpClient().execute(request);

            // Retrieve Client ID from response to set for authentication with
            // other requests.
            if (getClientId() == null) {
                // Captured only while no ID is held, so once an ID is set it is kept for the life
                // of this instance.
                setClientId(getRequestedHeader(BingJsonConstants.CLIENT_ID, response));
            }

            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format(RESPONSE_FROM_THE_BING_SERVER, response));
            }

        } catch (IOException e) {
            // Only I/O failures are wrapped here; a response with an error status is returned for
            // the caller to inspect.
            throw new BingSpellcheckException("Error occurred while executing Post Request", e);
        }
        return response;
    }

    /**
     * Sets Client ID for the Bing endpoint
     * 
     * @param clientId
     *            - Client ID
     */
    private void setClientId(String clientId) {
        _clientId = clientId;
    }
}
