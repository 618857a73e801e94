/*
 * Translates batches of texts through the DeepL API. Each constructor stores the key, proves it
 * with a small test translation in checkAuthKey, and builds a DeeplLanguageProvider that loads the
 * supported languages. translate encodes placeables in each text and sends the texts in chunks of
 * at most 50 as repeated "text" parameters on an authorized POST. It then collects the
 * "translations" array from each reply, checks that the count matches the input, and decodes each
 * result with the encoder that encoded it. Formality is sent with every request, and text-only
 * mode swaps in a pass-through encoder.
 */
package org.brarimex.tm3.mt.translationservices.deepl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.classic.HttpClient;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.httpclient.model.AuthorizationPostRequest;
import org.brarimex.foundation3.httpclient.model.BaseHttpRequest;
import org.brarimex.foundation3.httpclient.model.PostRequest;
import org.brarimex.tm3.api.TmRemoteServerException;
import org.brarimex.tm3.api.TmUnauthenticatedIoException;
import org.brarimex.tm3.mt.model.DeepLFormality;
import org.brarimex.tm3.mt.placeablencoder.AbstractPlaceableEncoder;
import org.brarimex.tm3.mt.placeablencoder.DeeplPlaceableEncoder;
import org.brarimex.tm3.mt.translationservices.AbstractTranslationService;
import org.brarimex.tm3.mt.translationservices.Messages;
import org.brarimex.tm3.mt.translationservices.model.SearchException;
import org.brarimex.tm3.mt.util.MtUtils;

public class DeeplTranslationService extends AbstractTranslationService {

    public static final String SERVICE_NAME = "DeepL translation service";

    private final String API_ADDRESS = MtUtils.host("https://api.deepl.com/v2/translate");

    private static final String AUTH_KEY = "auth_key";

    private static final String DEEPL_AUTH_KEY = "DeepL-Auth-Key ";

    /**
     * Short sample text sent only by checkAuthKey for the test translation.
     */
    private static final String DUMMY_TEXT = "aaa";

    private static final String FORMALITY = "formality";

    private final String LANGUAGE_ADDRESS = MtUtils.host("https://api.deepl.com/v2/languages");

    /**
     * Upper bound on texts per request; translate splits larger inputs into chunks of this size.
     */
    private static final int MAX_TEXTS_PER_REQUEST = 50;

    private static final String SOURCE_LOCALE = "source_lang";

    private static final String SOURCE_TEXT = "text";

    /**
     * Source languages for which an English target keeps its country variant (en-US or en-GB) in
     * the request; for any other source the target is sent as plain "en".
     */
    private static final List<String> SUPPORTED_ENGLISH_WITH_COUNTRY_LOCALES = List.of("zh", "nl", "fr", "de", "it",
            "ja", "pl", "pt", "ru", "es");

    private static final String TARGET_LOCALE = "target_lang";

    private static final String TRANSLATED_TEXT = "text";

    private static final String TRANSLATIONS_NODE = "translations";

    private String _authKey;

    /**
     * Starts at the DEFAULT value and is added to every request built by createDefaultRequest.
     */
    private String _formality = DeepLFormality.DEFAULT.getValue();

    /**
     * When true, getEncoder returns a pass-through encoder, so texts go out and come back
     * unchanged.
     */
    private boolean _textOnly;

    public DeeplTranslationService(HttpClient client, String authKey) throws TmUnauthenticatedIoException {
        super(client);
        setHttpAddress(API_ADDRESS);
        setAuthKey(authKey);
        // Order matters here. The key must be stored before checkAuthKey reads it through
        // getAuthKey, and the provider constructor makes its own languages request with the same
        // key.
        checkAuthKey();
        setLanguageProvider(new DeeplLanguageProvider(getEngine(), LANGUAGE_ADDRESS, authKey));
        setTextOnly(false);
    }

    public DeeplTranslationService(HttpClient client, String authKey, boolean textOnly)
            throws TmUnauthenticatedIoException {
        // Delegates to the two-argument constructor, so the steps below run a second time,
        // including another test translation and language load, before textOnly is applied.
        this(client, authKey);
        setHttpAddress(API_ADDRESS);
        setAuthKey(authKey);
        checkAuthKey();
        setLanguageProvider(new DeeplLanguageProvider(getEngine(), LANGUAGE_ADDRESS, authKey));
        setTextOnly(textOnly);
    }

    /**
     * Takes no HttpClient, so the superclass no-argument constructor runs implicitly before these
     * steps.
     */
    public DeeplTranslationService(String authKey) throws TmUnauthenticatedIoException {
        setHttpAddress(API_ADDRESS);
        setAuthKey(authKey);
        checkAuthKey();
        setLanguageProvider(new DeeplLanguageProvider(getEngine(), LANGUAGE_ADDRESS, authKey));
        setTextOnly(false);
    }

    public DeeplTranslationService(HttpClient client, String authKey, DeepLFormality formality)
            throws TmUnauthenticatedIoException {
        super(client);
        setHttpAddress(API_ADDRESS);
        setAuthKey(authKey);
        checkAuthKey();
        setLanguageProvider(new DeeplLanguageProvider(getEngine(), LANGUAGE_ADDRESS, authKey));
        setTextOnly(false);
        // Formality is set after checkAuthKey, so the test request carries the default formality
        // rather than the one passed in.
        setFormality(formality.getValue());
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    public void setFormality(String formality) {
        _formality = formality;
    }

    public void setTextOnly(boolean textOnly) {
        _textOnly = textOnly;
    }

    @Override
    public String[] translate(String[] sourceTexts, Locale sourceLocale, Locale targetLocale)
            throws TmRemoteServerException {
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format(Messages.getString("AbstractTranslationService.1"), getServiceName(),
                    Arrays.toString(sourceTexts), sourceLocale, targetLocale));
        }

        // One encoder per text, because each result must be decoded by the instance that encoded
        // the text at the same index after the chunks are joined.
        AbstractPlaceableEncoder[] encoders = new AbstractPlaceableEncoder[sourceTexts.length];
        for (int i = 0; i < sourceTexts.length; i++) {
            encoders[i] = getEncoder();
            // The encoded text overwrites the caller's array element in place.
            sourceTexts[i] = encoders[i].encodePlaceables(sourceTexts[i]);
        }

        // For 120 texts, pass one sends 0..49 and moves to begin 50, end 100. Pass two sends
        // 50..99 and moves to begin 100, end 150. Pass three sees that 150 is not below 120, sends
        // 100..119 and sets begin to 120, which ends the loop. An empty input still sends one
        // request with no text parameter.
        int beginIndex = 0;
        int endIndex = MAX_TEXTS_PER_REQUEST;
        String[] sources = new String[] {};
        List<String> tempResult = new ArrayList<>();
        do {
            if (endIndex < sourceTexts.length) {
                sources = Arrays.copyOfRange(sourceTexts, beginIndex, endIndex);
                beginIndex = endIndex;
                endIndex = beginIndex + MAX_TEXTS_PER_REQUEST;
            } else {
                sources = Arrays.copyOfRange(sourceTexts, beginIndex, sourceTexts.length);
                beginIndex = sourceTexts.length;
            }

            // Chunk results are appended in order, so positions line up with the input when each
            // reply has one translation per text, in order.
            tempResult.addAll(Arrays.asList(getEngine()
                    .execute(createHttpMethod(sources, sourceLocale, targetLocale), this::parseResponseAsArray)));
        } while (beginIndex != sourceTexts.length);

        String[] result = tempResult.toArray(new String[0]);

        // Protects the index pairing with encoders below. parseResponseAsArray skips entries
        // without a "text" field, which shortens the list and ends up here.
        if (result.length != sourceTexts.length) {
            throw new TmRemoteServerException(
                    String.format(Messages.getString("AbstractTranslationService.2"), getServiceName()));
        }

        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format(Messages.getString("AbstractTranslationService.3"), getServiceName(),
                    Arrays.toString(result)));
        }

        for (int i = 0; i < result.length; i++) {
            result[i] = encoders[i].decodePlaceables(result[i]);
        }

        return result;
    }

    /**
     * Any exception from the test request, whether from the network, HTTP or parsing, is reported
     * as TmUnauthenticatedIoException.
     */
    private void checkAuthKey() throws TmUnauthenticatedIoException {
        try {
            getEngine().execute(createHttpMethod(DUMMY_TEXT, Locale.ENGLISH, Locale.GERMAN), this::parseResponse);
        } catch (Exception e) {
            throw new TmUnauthenticatedIoException(
                    String.format(Messages.getString("DeeplTranslationService.2"), getAuthKey()));
        }
    }

    private PostRequest createDefaultRequest(Locale sourceLocale, Locale targetLocale) {
        // Always posts to API_ADDRESS and sends the key both in the Authorization header and
        // through getAuthKey.
        AuthorizationPostRequest request = new AuthorizationPostRequest(API_ADDRESS);
        request.setAuthorization(DEEPL_AUTH_KEY + getAuthKey());
        request.addParam(SOURCE_LOCALE, sourceLocale.getLanguage());
        request.addParam(TARGET_LOCALE, getTargetLocale(sourceLocale, targetLocale));
        request.addParam(FORMALITY, getFormality());
        request.addParam("Content-Type", "application/json");

        return request;
    }

    private String getAuthKey() {
        return _authKey;
    }

    private String getFormality() {
        return _formality;
    }

    /**
     * Source de with target en-US sends en-US's code, while source ko with target en-US sends
     * "en". Target pt-BR keeps its code, and any other Portuguese target becomes pt-PT's code. All
     * other targets send only the language.
     */
    private String getTargetLocale(Locale sourceLocale, Locale targetLocale) {
        if ((targetLocale.equals(Locale.US) || targetLocale.equals(Locale.makeLocale("en-GB")))
                && SUPPORTED_ENGLISH_WITH_COUNTRY_LOCALES.contains(sourceLocale.getLanguage())) {
            return targetLocale.getCode();
        } else if (targetLocale.getLanguage().equalsIgnoreCase("pt")) {
            return (targetLocale.getCode().equalsIgnoreCase("pt-BR")) ? targetLocale.getCode()
                    : Locale.makeLocale("pt-PT").getCode();
        } else {
            return targetLocale.getLanguage();
        }
    }

    private boolean isTextOnly() {
        return _textOnly;
    }

    private void setAuthKey(String authKey) {
        _authKey = authKey;
    }

    @Override
    protected BaseHttpRequest createHttpMethod(String sourceText, Locale sourceLocale, Locale targetLocale) {
        // Used by checkAuthKey to send a single test text.
        PostRequest request = createDefaultRequest(sourceLocale, targetLocale);
        request.addParam(SOURCE_TEXT, sourceText);

        return request;
    }

    @Override
    protected BaseHttpRequest createHttpMethod(String[] sourceTexts, Locale sourceLocale, Locale targetLocale) {
        // The "text" parameter name is added once per text, which is how several texts travel in
        // one request.
        BaseHttpRequest request = createDefaultRequest(sourceLocale, targetLocale);

        for (String sourceText : sourceTexts) {
            request.addParam(SOURCE_TEXT, sourceText);
        }

        return request;
    }

    @Override
    protected AbstractPlaceableEncoder getEncoder() {
        // A new encoder is built on each call, because translate needs a separate instance for
        // every text.
        if (!isTextOnly()) {
            return new DeeplPlaceableEncoder();
        } else {
            return new AbstractPlaceableEncoder() {

                @Override
                public String decodePlaceables(String targetText) {
                    return targetText;
                }

                @Override
                public String encodePlaceables(String sourceText) {
                    return sourceText;
                }

                @Override
                protected Map<String, String> getPrefixMap() {
                    return new HashMap<>();
                }

                @Override
                protected Map<String, String> getSuffixMap() {
                    return new HashMap<>();
                }

            };
        }
    }

    @Override
    protected boolean multipleTranslationsSupported() {
        return true;
    }

    /**
     * Returns the first "text" value found anywhere in the JSON tree. It returns null when there
     * is none or when the response is null, and malformed JSON becomes a SearchException.
     */
    @Override
    protected String parseResponse(String response) {
        ObjectMapper mapper = new ObjectMapper();

        if (response != null) {
            try {
                JsonNode translation = mapper.readTree(response);

                if (translation.findValue(TRANSLATED_TEXT) == null) {
                    return null;
                }

                return translation.findValue(TRANSLATED_TEXT).asText();
            } catch (IOException e) {
                throw new SearchException(Messages.getString("DeeplTranslationService.7"), e);
            }
        }

        return null;
    }

    @Override
    protected String[] parseResponseAsArray(String response) {
        List<String> translatedTexts = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();

        if (response != null) {
            try {
                JsonNode translations = mapper.readTree(response);

                // findValue searches the whole tree, but get and the cast read a top-level
                // "translations" array.
                if (translations.findValue(TRANSLATIONS_NODE) == null) {
                    return null;
                }

                ArrayNode translationArray = (ArrayNode) translations.get(TRANSLATIONS_NODE);
                for (JsonNode translation : translationArray) {
                    // Elements without a "text" field are skipped, so the returned array can be
                    // shorter than the chunk that was sent.
                    if (translation.has(TRANSLATED_TEXT)) {
                        translatedTexts.add(translation.get(TRANSLATED_TEXT).asText());
                    }
                }

                return translatedTexts.stream().toArray(String[]::new);
            } catch (IOException e) {
                throw new SearchException(Messages.getString("DeeplTranslationService.7"), e);
            }
        }

        return null;
    }
}
