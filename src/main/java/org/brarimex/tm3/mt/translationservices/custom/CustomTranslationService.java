/*
 * Sends text to an endpoint the user configures and reads back the translation. Each request is a
 * POST carrying the user's parameters plus the source text under a configurable parameter name,
 * along with configured headers and a default form content type. The reply is returned as raw text
 * when no JSON key is set; otherwise it is parsed as JSON, checked for an error field first, and
 * searched for the translation key. Every language pair is accepted, and only single texts are
 * handled. A separate probe sends test parameters with a dummy text and turns failures into
 * authentication or configuration errors.
 */
package org.brarimex.tm3.mt.translationservices.custom;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hc.client5.http.HttpResponseException;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.impl.classic.AbstractHttpClientResponseHandler;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.httpclient.model.BaseHttpRequest;
import org.brarimex.foundation3.httpclient.model.PostRequest;
import org.brarimex.tm3.mt.model.CustomMtConfig;
import org.brarimex.tm3.mt.placeablencoder.AbstractPlaceableEncoder;
import org.brarimex.tm3.mt.placeablencoder.DefaultPlaceableEncoder;
import org.brarimex.tm3.mt.translationservices.AbstractTranslationService;
import org.brarimex.tm3.mt.translationservices.custom.util.HeaderParamsExtractor;
import org.brarimex.tm3.mt.translationservices.model.AuthenticationException;
import org.brarimex.tm3.mt.translationservices.model.SearchException;
import org.brarimex.tm3.mt.translationservices.model.TranslationServiceException;

public class CustomTranslationService extends AbstractTranslationService {

    private static final String ENCODING = "UTF-8";

    private static final String HEADER_CONTENT_TYPE_FIELD = "Content-Type";

    /**
     * Default Content-Type, sent only when the configured headers do not already define one.
     */
    private static final String HEADER_CONTENT_TYPE_VALUE = "application/x-www-form-urlencoded";

    private static final Log LOGGER = LogFactory
            .getLog(CustomTranslationService.class);

    /**
     * Shared by all instances; it is used only to read response trees.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String SERVICE_NAME = "Custom Translation Service";

    /**
     * Dummy text the probe in checkKey sends under the search parameter name.
     */
    private static final String STRING_TO_TEST_LANGUAGE_SUPPORT = "aaa";

    private String _customSearchParam;

    /**
     * Sent as request parameters with every translation; in checkKey, its first entry also names
     * the credential in the authentication error.
     */
    private Map<String, String> _customUserParams;

    /**
     * When empty, responses are not checked for an error field.
     */
    private String _errorKey;

    /**
     * Headers added to every translation request, built from the raw header parameter list in the
     * constructors.
     */
    private Map<String, String> _headerParams;

    /**
     * When empty, the whole response body is taken as the translation and no JSON parsing happens.
     */
    private String _jsonKey;

    /**
     * Used only by the checkKey probe, in place of the user parameters.
     */
    private Map<String, String> _testHttpParams;

    public CustomTranslationService(final CustomMtConfig customMtConfig,
            String customMtHttpAddress, Map<String, String> customUserParams,
            String customMtSearchParam, Map<String, String> testHttpParams,
            List<String> headerParameters) {
        setHttpAddress(customMtHttpAddress);
        _jsonKey = customMtConfig.getJsonKey();
        _errorKey = customMtConfig.getErrorKey();
        _customUserParams = customUserParams;
        _customSearchParam = customMtSearchParam;
        _testHttpParams = testHttpParams;
        _headerParams = HeaderParamsExtractor
                .extractHeaderParams(headerParameters);

    }

    /**
     * Same setup as the other constructor, except the given client is passed to the base class.
     */
    public CustomTranslationService(final HttpClient client,
            final CustomMtConfig customMtConfig, String customMtHttpAddress,
            Map<String, String> customUserParams, String customMtSearchParam,
            Map<String, String> testHttpParams, List<String> headerParameters) {
        super(client);
        setHttpAddress(customMtHttpAddress);
        _jsonKey = customMtConfig.getJsonKey();
        _errorKey = customMtConfig.getErrorKey();
        _customUserParams = customUserParams;
        _customSearchParam = customMtSearchParam;
        _testHttpParams = testHttpParams;
        _headerParams = HeaderParamsExtractor
                .extractHeaderParams(headerParameters);

    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public boolean isLanguageDirectionSupported(Locale sourceLocale,
            Locale targetLocale) {
        // every language direction is accepted
        return true;
    }

    private void checkErrorInResponse(JsonNode node) {
        String error = null;
        if (StringUtils.isNotEmpty(getErrorKey())) {
            // findValue searches the whole tree and returns the first field with this name at any
            // depth.
            JsonNode errorNode = node.findValue(getErrorKey());
            if (errorNode != null) {
                error = errorNode.asText();
            }
        }
        // Any non-empty error text fails the search; for example {"error":"quota"} with error key
        // "error" throws a SearchException containing "quota", while an empty string does not.
        if (StringUtils.isNotEmpty(error)) {
            throw new SearchException(String.format(
                    Messages.getString("CustomTranslationService.2"), error));
        }
    }

    /**
     * Probes the endpoint with the test parameters and dummy text, without reading the result. A
     * non-OK status or any other failure becomes an AuthenticationException; a JSON reply with no
     * JSON key configured becomes a TranslationServiceException.
     */
    private void checkKey() {
        try {
            PostRequest postRequest = new PostRequest(getHttpAddress());
            for (String key : getTestHttpParams().keySet()) {
                postRequest.addParam(key, getTestHttpParams().get(key));

            }

            postRequest.addParam(getCustomSearchParam(),
                    STRING_TO_TEST_LANGUAGE_SUPPORT);

            getEngine().getClient().execute(postRequest.getMethod(),
                    new AbstractHttpClientResponseHandler<Void>() {
                        @Override
                        public Void handleEntity(HttpEntity httpEntity)
                                throws IOException {
                            EntityUtils.consume(httpEntity);
                            return null;
                        }

                        @Override
                        public Void handleResponse(
                                final ClassicHttpResponse response)
                                throws IOException {

                            final HttpEntity entity = response.getEntity();
                            // The entity is consumed before throwing so the connection can be
                            // released.
                            if (response.getCode() != HttpStatus.SC_OK) {
                                EntityUtils.consume(entity);
                                throw new HttpResponseException(
                                        response.getCode(),
                                        response.getReasonPhrase());
                            }
                            Header contentTypeHeader = response
                                    .getFirstHeader(HttpHeaders.CONTENT_TYPE);
                            if (contentTypeHeader != null) {
                                // Parsing drops any parameters, so "application/json;
                                // charset=UTF-8" still compares as "application/json", ignoring
                                // case.
                                final ContentType contentType = ContentType
                                        .parse(contentTypeHeader.getValue());
                                if (contentType != null && contentType
                                        .getMimeType().equalsIgnoreCase(
                                                ContentType.APPLICATION_JSON
                                                        .getMimeType())) {
                                    if (StringUtils
                                            .isEmpty(getJsonKey())) {
                                        throw new TranslationServiceException(
                                                Messages.getString(
                                                        "CustomTranslationService.4"));
                                    }
                                }
                            }
                            // The body of a successful response is only consumed, never read.
                            return entity == null ? null : handleEntity(entity);
                        }
                    });

        }
        catch (Exception e) {
            LOGGER.info(e.getMessage());
            // A configuration error keeps its message and is rethrown as a new
            // TranslationServiceException instead of being reported as an authentication failure.
            if (e instanceof TranslationServiceException) {
                throw new TranslationServiceException(e.getMessage(), e);
            }
            // The first key in the map's iteration order, with its value, goes into the
            // authentication error message.
            String[] keys = getCustomUserParams().keySet()
                    .toArray(new String[getCustomUserParams().keySet().size()]);
            throw new AuthenticationException(String
                    .format(Messages.getString("CustomTranslationService.3"),
                            keys[0], getCustomUserParams().get(keys[0])));
        }
    }

    private String getCustomSearchParam() {
        return _customSearchParam;
    }

    private Map<String, String> getCustomUserParams() {
        return _customUserParams;
    }

    private String getErrorKey() {
        return _errorKey;
    }

    private Map<String, String> getHeaderParams() {
        return _headerParams;
    }

    private String getJsonKey() {
        return _jsonKey;
    }

    private Map<String, String> getTestHttpParams() {
        return _testHttpParams;
    }

    @Override
    protected BaseHttpRequest createHttpMethod(String sourceText,
            Locale sourceLocale, Locale targetLocale) {
        BaseHttpRequest req = new PostRequest(getHttpAddress());

        for (String key : getCustomUserParams().keySet()) {
            req.addParam(key, getCustomUserParams().get(key));
        }
        // The source text is added after all user parameters, under the configured search
        // parameter name.
        req.addParam(getCustomSearchParam(), sourceText);
        for (String key : getHeaderParams().keySet()) {
            req.addHeader(key, getHeaderParams().get(key));
        }

        // The check matches only the exact key spelling "Content-Type". After the headers, the
        // request gets empty form-encoded content in UTF-8.
        if (!getHeaderParams().keySet().contains(HEADER_CONTENT_TYPE_FIELD)) {
            req.addHeader(HEADER_CONTENT_TYPE_FIELD,
                    HEADER_CONTENT_TYPE_VALUE);
        }
        ((PostRequest)req).setContent("",
                ContentType.APPLICATION_FORM_URLENCODED.getMimeType(),
                ENCODING);

        return req;
    }

    @Override
    protected BaseHttpRequest createHttpMethod(String[] sourceTexts,
            Locale sourceLocale, Locale targetLocale) {
        throw new UnsupportedOperationException();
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
        try {
            // A null response gives an empty translation rather than an error.
            if (response == null) {
                return "";
            }
            if (StringUtils.isEmpty(getJsonKey())) {
                return response;
            }

            // Malformed JSON raises an IOException, which is reported below.
            JsonNode rootNode = MAPPER.readTree(response);

            // The error check runs first, so an error field wins even when the translation key is
            // also present.
            checkErrorInResponse(rootNode);
            // The key may sit at any depth; the first match found is used.
            JsonNode translatedNode = rootNode.findValue(getJsonKey());
            if (translatedNode == null) {
                // The message includes both the key and the full response, to help diagnose a
                // wrong key.
                throw new SearchException(
                        String.format(
                                Messages.getString(
                                        "CustomTranslationService.0"),
                                getJsonKey(),
                                response));
            }
            // For an array, only the first element is returned, so ["Hallo","Hi"] gives "Hallo"
            // and an empty array gives "". An object node's asText is empty.
            if (translatedNode.isArray()) {
                ArrayNode translatedArray = (ArrayNode) translatedNode;
                if (translatedArray.size() > 0) {
                    return translatedArray.get(0).asText();
                }
                else {
                    return "";
                }
            }
            else {
                return translatedNode.asText();
            }

        }
        catch (IOException ex) {
            // The parse failure is not attached as a cause; only the fixed message is kept.
            throw new TranslationServiceException(String
                    .format(Messages.getString("CustomTranslationService.1")));
        }

    }

    @Override
    protected String[] parseResponseAsArray(String response) {
        throw new UnsupportedOperationException();
    }

}
