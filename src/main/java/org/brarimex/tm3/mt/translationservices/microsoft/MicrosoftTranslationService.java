/*
 * Sends text to a regional Microsoft Translator endpoint and extracts translated strings from its
 * JSON replies. Each constructor validates the region, builds a token loader matching the
 * credential kind (Azure key or client id and secret), and shares that loader with a
 * MicrosoftLanguageProvider. It then sets the credentials on both and, when a category is given,
 * sends a probe request to verify it. The two createHttpMethod variants build an authorised POST
 * whose body is a JSON array of {"Text": ...} objects. parseResponse and parseResponseAsArray read
 * the first translation text of each reply element, throwing a SearchException when the reply is
 * an error object.
 */
package org.brarimex.tm3.mt.translationservices.microsoft;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.core5.http.ContentType;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.httpclient.model.AuthorizationPostRequest;
import org.brarimex.foundation3.httpclient.model.BaseHttpRequest;
import org.brarimex.tm3.api.TmCategoryException;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmUnauthenticatedIoException;
import org.brarimex.tm3.mt.model.MicrosoftRegion;
import org.brarimex.tm3.mt.placeablencoder.AbstractPlaceableEncoder;
import org.brarimex.tm3.mt.placeablencoder.MicrosoftTranslatePlaceableEncoder;
import org.brarimex.tm3.mt.translationservices.AbstractLanguageProvider;
import org.brarimex.tm3.mt.translationservices.AbstractTranslationService;
import org.brarimex.tm3.mt.translationservices.model.SearchException;

public class MicrosoftTranslationService extends AbstractTranslationService {

    /**
     * Name reported by getServiceName.
     */
    public static final String SERVICE_NAME = "Microsoft Translator";

    private static final String APPLICATION_JSON = "application/json";
    private static final String BEARER = "Bearer ";
    /**
     * These query fragments all begin with '&' and are appended straight onto the regional
     * translation address, with no '?' added here.
     */
    private static final String CATEGORY_KEY = "&Category=";
    private static final String CODE = "code";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String ENCODING = "UTF-8";
    private static final String ERROR = "error";
    private static final String FROM = "&from=";
    private static final String MESSAGE = "message";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * The request uses the capitalised key "Text", while replies are read with the lowercase key
     * "text" below.
     */
    private static final String TEXT = "Text";
    private static final String TEXT_RESPONSE = "text";
    private static final String TEXT_TYPE = "&textType=html";
    private static final String TO = "&to=";
    private static final String TRANSLATIONS = "translations";

    /**
     * Optional category: when blank, no Category parameter is sent and checkCategory makes no
     * request.
     */
    private String _category;
    private MicrosoftRegion _region;
    /**
     * Set once by each constructor; its concrete type depends on which credentials the constructor
     * received, and the credential setters cast it to that type.
     */
    private AbstractMicrosoftTokenLoader _tokenLoader;

    /**
     * Azure-key constructor using a supplied HttpClient. The order matters: the loader must exist
     * before setAzureKey casts it, and the key must be set before checkCategory requests a token.
     */
    public MicrosoftTranslationService(HttpClient httpClient, String azureKey, String category, MicrosoftRegion region)
            throws TmException {
        super(httpClient);

        // Stored first because checkCategory, reached at the end of construction, reads it.
        _category = category;

        // FIXME: region cannot be empty
        Validate.isTrue(Objects.nonNull(region));
        _region = region;

        setHttpAddress(region.getTranslationUrl());

        // true selects the Azure loader, the type setAzureKey below casts to.
        AbstractMicrosoftTokenLoader tokenLoader = createTokenLoader(true);
        setTokenLoader(tokenLoader);

        // The language provider receives the same loader, so language lookups and translations
        // authenticate through one token source.
        setLanguageProvider(new MicrosoftLanguageProvider(
                getEngine(), region.getLanguageUrl(), tokenLoader));

        setAzureKey(azureKey);

        checkCategory();
    }

    /**
     * Client id and secret constructor; the same sequence as above but with the non-Azure loader,
     * so setClientCredentials' cast succeeds.
     */
    public MicrosoftTranslationService(HttpClient httpClient, String clientId, String clientSecret, String category,
            MicrosoftRegion region) throws TmException {
        super(httpClient);

        _category = category;

        // FIXME: region cannot be empty
        Validate.isTrue(Objects.nonNull(region));
        _region = region;

        setHttpAddress(region.getTranslationUrl());

        AbstractMicrosoftTokenLoader tokenLoader = createTokenLoader(false);
        setTokenLoader(tokenLoader);

        setLanguageProvider(new MicrosoftLanguageProvider(
                getEngine(), region.getLanguageUrl(), tokenLoader));

        setClientCredentials(clientId, clientSecret);

        checkCategory();
    }

    /**
     * Same steps as the Azure-key constructor but without passing an HttpClient to the superclass.
     */
    public MicrosoftTranslationService(String azureKey, String category, MicrosoftRegion region) throws TmException {
        _category = category;

        // FIXME: region cannot be empty
        Validate.isTrue(Objects.nonNull(region));
        _region = region;

        setHttpAddress(region.getTranslationUrl());

        AbstractMicrosoftTokenLoader tokenLoader = createTokenLoader(true);
        setTokenLoader(tokenLoader);

        setLanguageProvider(new MicrosoftLanguageProvider(
                getEngine(), region.getLanguageUrl(), tokenLoader));

        setAzureKey(azureKey);

        checkCategory();
    }

    /**
     * Same steps as the client-credential constructor but without passing an HttpClient to the
     * superclass.
     */
    public MicrosoftTranslationService(String clientId, String clientSecret, String category, MicrosoftRegion region)
            throws TmException {
        _category = category;

        // FIXME: region cannot be empty
        Validate.isTrue(Objects.nonNull(region));
        _region = region;

        setHttpAddress(region.getTranslationUrl());

        AbstractMicrosoftTokenLoader tokenLoader = createTokenLoader(false);
        setTokenLoader(tokenLoader);

        setLanguageProvider(new MicrosoftLanguageProvider(
                getEngine(), region.getLanguageUrl(), tokenLoader));

        setClientCredentials(clientId, clientSecret);

        checkCategory();
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Only valid on an instance built with an Azure key: otherwise the loader is a
     * MicrosoftTokenLoader and the cast throws ClassCastException. The key goes to both the loader
     * and the language provider so they stay in step.
     */
    public void setAzureKey(String azureKey) throws TmUnauthenticatedIoException {
        MicrosoftAzureTokenLoader tokenLoader = (MicrosoftAzureTokenLoader) getTokenLoader();
        tokenLoader.setAzureKey(azureKey);

        MicrosoftLanguageProvider microsoftLanguageProvider = (MicrosoftLanguageProvider) getLanguageProvider();
        microsoftLanguageProvider.setAzureKey(azureKey);
    }

    /**
     * Verifies the category by sending a real translation request, a random UUID string from US
     * English to German. The reply body is ignored, and any exception is wrapped in a
     * TmCategoryException naming the category. A blank category skips the check.
     */
    private void checkCategory() throws TmCategoryException {
        if (StringUtils.isNotBlank(_category)) {
            try {
                BaseHttpRequest request = createHttpMethod(
                        UUID.randomUUID().toString(), Locale.US, Locale.GERMAN);
                // The handler returns an empty string because only success or failure of the call
                // matters here.
                getEngine().execute(request, response -> StringUtils.EMPTY);
            } catch (Exception e) {
                TmCategoryException categoryException = new TmCategoryException(String.format(
                        "Wrong category key %s or category check failed: %s", _category, e));
                // Keeps the original exception as the cause, so its stack trace survives in
                // addition to its text in the message.
                categoryException.initCause(e);
                throw categoryException;
            }
        }
    }

    /**
     * true gives a region-aware MicrosoftAzureTokenLoader; false gives a MicrosoftTokenLoader,
     * which receives no region.
     */
    private AbstractMicrosoftTokenLoader createTokenLoader(boolean azure) {
        return azure ? new MicrosoftAzureTokenLoader(getEngine(), _region) : new MicrosoftTokenLoader(getEngine());
    }

    private String getAuthToken() throws TmUnauthenticatedIoException {
        return getTokenLoader().getAuthToken();
    }

    private AbstractMicrosoftTokenLoader getTokenLoader() {
        return _tokenLoader;
    }

    /**
     * Throws only when the node has an "error" key; otherwise it returns normally and the caller
     * returns its empty result. A missing code or message becomes an empty string, so
     * {"error":{"code":401}} yields "Error: 401 " with a trailing space.
     */
    private void parseError(JsonNode object) {
        if (object.has(ERROR)) {
            JsonNode errorObject = object.get(ERROR);

            String code = StringUtils.EMPTY;
            String message = StringUtils.EMPTY;
            if (errorObject.has(CODE)) {
                code = errorObject.get(CODE).asText();
            }
            if (errorObject.has(MESSAGE)) {
                message = errorObject.get(MESSAGE).asText();
            }
            throw new SearchException(String.format("Error: %s %s", code, message));
        }
    }

    /**
     * Only valid on an instance built with client credentials; on an Azure-key instance the cast
     * throws ClassCastException.
     */
    private void setClientCredentials(String clientId, String clientSecret) throws TmUnauthenticatedIoException {
        MicrosoftTokenLoader tokenLoader = (MicrosoftTokenLoader) getTokenLoader();
        tokenLoader.setClientId(clientId);
        tokenLoader.setClientSecret(clientSecret);

        MicrosoftLanguageProvider microsoftLanguageProvider = (MicrosoftLanguageProvider) getLanguageProvider();
        microsoftLanguageProvider.setClientCredentials(clientId, clientSecret);
    }

    private void setTokenLoader(AbstractMicrosoftTokenLoader tokenLoader) {
        _tokenLoader = tokenLoader;
    }

    /**
     * Builds the single-text request. With category "c", the URL is the regional address followed
     * by "&textType=html&from=<code>&to=<code>&Category=c", and the body for "Hello" is
     * [{"Text":"Hello"}].
     */
    @Override
    protected BaseHttpRequest createHttpMethod(String sourceText, Locale sourceLocale, Locale targetLocale)
            throws TmUnauthenticatedIoException {

        AbstractLanguageProvider languageProvider = getLanguageProvider();

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append(getHttpAddress());
        queryBuilder.append(TEXT_TYPE);

        queryBuilder.append(FROM + languageProvider.getSourceLanguage(sourceLocale));
        queryBuilder.append(TO + languageProvider.getSourceLanguage(targetLocale));

        if (StringUtils.isNotBlank(_category)) {
            queryBuilder.append(CATEGORY_KEY + _category);
        }

        // Even one text is sent inside an array, so the reply has the same array shape that
        // parseResponse expects.
        ArrayNode objectArray = OBJECT_MAPPER.createArrayNode();
        try {
            ObjectNode textObject = OBJECT_MAPPER.createObjectNode();
            textObject.set(TEXT, new TextNode(sourceText));
            objectArray.add(textObject);
        } catch (Exception e) {
            throw new RuntimeException("Can't create Json Object", e);
        }

        AuthorizationPostRequest httpMethod = new AuthorizationPostRequest(queryBuilder.toString());
        httpMethod.addHeader(CONTENT_TYPE, APPLICATION_JSON);
        // A token is requested from the loader for every request built; an authentication failure
        // propagates as TmUnauthenticatedIoException.
        httpMethod.setAuthorization(BEARER.concat(getAuthToken()));
        // The serialised array is sent as UTF-8, with the MIME type taken from
        // ContentType.TEXT_HTML.
        httpMethod.setContent(objectArray.toString(), ContentType.TEXT_HTML.getMimeType(), ENCODING);

        return httpMethod;
    }

    /**
     * Batch variant: one {"Text": ...} object per input, in input order, so reply elements line up
     * with sourceTexts. An empty array produces the body "[]".
     */
    @Override
    protected BaseHttpRequest createHttpMethod(String[] sourceTexts, Locale sourceLocale, Locale targetLocale)
            throws TmException {

        AbstractLanguageProvider languageProvider = getLanguageProvider();

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append(getHttpAddress());
        queryBuilder.append(TEXT_TYPE);

        queryBuilder.append(FROM + languageProvider.getSourceLanguage(sourceLocale));
        queryBuilder.append(TO + languageProvider.getSourceLanguage(targetLocale));

        if (StringUtils.isNotBlank(_category)) {
            queryBuilder.append(CATEGORY_KEY + _category);
        }

        ArrayNode objectArray = OBJECT_MAPPER.createArrayNode();
        try {
            for (int i = 0; i < sourceTexts.length; i++) {
                ObjectNode textObject = OBJECT_MAPPER.createObjectNode();
                textObject.set(TEXT, new TextNode(sourceTexts[i]));
                objectArray.add(textObject);
            }
        } catch (Exception e) {
            throw new RuntimeException("Can't create Json Object", e);
        }

        AuthorizationPostRequest httpMethod = new AuthorizationPostRequest(queryBuilder.toString());
        httpMethod.addHeader(CONTENT_TYPE, APPLICATION_JSON);
        httpMethod.setAuthorization(BEARER.concat(getAuthToken()));
        httpMethod.setContent(objectArray.toString(), ContentType.TEXT_HTML.getMimeType(), ENCODING);

        return httpMethod;
    }

    /**
     * A new encoder is created on every call.
     */
    @Override
    protected AbstractPlaceableEncoder getEncoder() {
        return new MicrosoftTranslatePlaceableEncoder();
    }

    /**
     * Declares that several texts may go in one request, matching the array-building
     * createHttpMethod above.
     */
    @Override
    protected boolean multipleTranslationsSupported() {
        return true;
    }

    /**
     * Follows the path [0].translations[0].text. Returns null for an empty response, for a
     * non-array reply without "error", and whenever any step of the path is missing. An error
     * object throws SearchException, and unparseable JSON throws
     * MicrosoftTranslationServiceException with the raw response in the message.
     */
    @Override
    protected String parseResponse(String response) {

        if (StringUtils.isEmpty(response)) {
            return null;
        }

        String result = null;

        try {
            JsonNode rootJsonNode = OBJECT_MAPPER.readTree(response);

            // parse error
            if (!rootJsonNode.isArray()) {
                parseError(rootJsonNode);
                return result;
            }

            ArrayNode translationsArray = (ArrayNode) rootJsonNode;

            if (translationsArray.size() <= 0 || !(translationsArray.get(0) instanceof JsonNode)) {
                return result;
            }

            JsonNode translationsObject = translationsArray.get(0);

            if (!translationsObject.has(TRANSLATIONS)) {
                return result;
            }

            ArrayNode translationsArrayArray = (ArrayNode) translationsObject.get(TRANSLATIONS);

            if (translationsArrayArray.size() <= 0 || !(translationsArrayArray.get(0) instanceof JsonNode)) {
                return result;
            }

            JsonNode textObject = translationsArrayArray.get(0);

            if (!textObject.has(TEXT_RESPONSE)) {
                return result;
            }

            // Only the first translation of the first element is used; any further elements or
            // alternatives are ignored.
            result = translationsArrayArray.get(0).get(TEXT_RESPONSE).asText();
        } catch (IOException e) {
            throw new MicrosoftTranslationServiceException(String.format(
                    "Can't parse response from microsoft azure: %s %s", response, e));
        }

        return result;
    }

    /**
     * Reads translations[0].text from every reply element. Elements lacking any step of that path
     * are skipped rather than given a placeholder. For example, three elements where the middle
     * has no "translations" give two strings, and later results then shift position relative to
     * the inputs.
     */
    @Override
    protected String[] parseResponseAsArray(String response) {

        // An empty response gives null, while the other non-result cases below give an empty
        // array.
        if (StringUtils.isEmpty(response)) {
            return null;
        }

        List<String> results = new ArrayList<>();

        try {
            JsonNode rootJsonNode = OBJECT_MAPPER.readTree(response);

            // parse error
            if (!rootJsonNode.isArray()) {
                parseError(rootJsonNode);
                // A non-array reply that is not an error object yields an empty array.
                return results.toArray(new String[results.size()]);
            }

            ArrayNode translationsArray = (ArrayNode) rootJsonNode;

            if (translationsArray.size() <= 0 || !(translationsArray.get(0) instanceof JsonNode)) {
                return results.toArray(new String[results.size()]);
            }

            for (int i = 0; i < translationsArray.size(); i++) {

                JsonNode translationsObject = translationsArray.get(i);

                if (!translationsObject.has(TRANSLATIONS)) {
                    continue;
                }

                ArrayNode translationsArrayArray = (ArrayNode) translationsObject.get(TRANSLATIONS);

                if (translationsArrayArray.size() <= 0 || !(translationsArrayArray.get(0) instanceof JsonNode)) {
                    continue;
                }

                JsonNode textObject = translationsArrayArray.get(0);

                if (!textObject.has(TEXT_RESPONSE)) {
                    continue;
                }

                results.add(translationsArrayArray.get(0).get(TEXT_RESPONSE).asText());
            }
        } catch (IOException e) {
            throw new MicrosoftTranslationServiceException(String.format(
                    "Can't parse response from microsoft azure: %s %s", response, e));
        }

        return results.toArray(new String[results.size()]);
    }
}
