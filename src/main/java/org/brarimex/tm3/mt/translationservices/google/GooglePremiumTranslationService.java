/*
 * Translates text through the paid translation API by posting form parameters and reading
 * translations from its JSON reply. The constructors store the key and model, set the translate
 * address and build a GooglePremiumLanguageProvider whose language list is fetched with the key,
 * so an unusable key fails construction. createSimpleMethod builds the shared request with key and
 * checked source and target codes; the createHttpMethod overloads add one or many q parameters
 * plus the model, and readRespose extracts the data.translations array that both parsers read.
 */
package org.brarimex.tm3.mt.translationservices.google;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hc.client5.http.classic.HttpClient;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.httpclient.model.AuthorizationPostRequest;
import org.brarimex.foundation3.httpclient.model.BaseHttpRequest;
import org.brarimex.tm3.api.TmUnauthenticatedIoException;
import org.brarimex.tm3.mt.placeablencoder.AbstractPlaceableEncoder;
import org.brarimex.tm3.mt.placeablencoder.GoogleTranslatePlaceableEncoder;
import org.brarimex.tm3.mt.translationservices.AbstractLanguageProvider;
import org.brarimex.tm3.mt.translationservices.AbstractTranslationService;
import org.brarimex.tm3.mt.translationservices.Messages;
import org.brarimex.tm3.mt.translationservices.model.SearchException;
import org.brarimex.tm3.mt.util.MtUtils;

public class GooglePremiumTranslationService
        extends AbstractTranslationService {

    public static final String SERVICENAME = "Google Premium Translations"; //$NON-NLS-1$

    /**
     * Instance fields, so they are initialised before the constructor bodies run and can be used
     * there.
     */
    private final String HTTP_PREMIUM_ADRESS = MtUtils.host("https://translation.googleapis.com/language/translate/v2"); //$NON-NLS-1$

    private final String HTTP_PREMIUM_LANGUAGE_ADDRES = MtUtils.host("https://translation.googleapis.com/language/translate/v2/languages?"); //$NON-NLS-1$

    private static final String TARGET_LANGUAGE = "target"; //$NON-NLS-1$

    private static final String MODEL = "model"; //$NON-NLS-1$

    private static final String QUERY = "q"; //$NON-NLS-1$

    private static final String DATA = "data"; //$NON-NLS-1$

    private static final String TRANSLATIONS = "translations"; //$NON-NLS-1$

    private static final String TRANSLATED_TEXT = "translatedText"; //$NON-NLS-1$

    private static final String SOURCE_LANGUAGE = "source"; //$NON-NLS-1$

    private static final String EQUAL = "="; //$NON-NLS-1$

    private static final String KEY = "key"; //$NON-NLS-1$

    /**
     * Sent as the key parameter on every translate request and appended to the languages address.
     */
    private String _premiumKey;

    private String _model;

    public GooglePremiumTranslationService(HttpClient client, String premiumKey,
            String model) throws TmUnauthenticatedIoException {
        // Key and model must be assigned before the provider is built, because
        // createPremiumLanguageAdress reads getPremiumKey().
        _premiumKey = premiumKey;
        _model = model;
        setHttpAddress(HTTP_PREMIUM_ADRESS);
        setLanguageProvider(new GooglePremiumLanguageProvider(getEngine(),
                createPremiumLanguageAdress(), premiumKey));
    }

    public GooglePremiumTranslationService(String premiumKey,
            String model) throws TmUnauthenticatedIoException {
        _premiumKey = premiumKey;
        _model = model;
        setHttpAddress(HTTP_PREMIUM_ADRESS);
        setLanguageProvider(new GooglePremiumLanguageProvider(getEngine(),
                createPremiumLanguageAdress(), premiumKey));
    }

    public String getModel() {
        return _model;
    }

    public String getPremiumKey() {
        return _premiumKey;
    }

    @Override
    public String getServiceName() {
        return SERVICENAME;
    }

    /**
     * Later requests pick up the new model, since createHttpMethod reads it for each request.
     */
    public void setModel(String model) {
        this._model = model;
    }

    @Override
    protected BaseHttpRequest createHttpMethod(String sourceText,
            Locale sourceLocale, Locale targetLocale) {
        BaseHttpRequest req = createSimpleMethod(sourceLocale, targetLocale);

        req.addParam(QUERY, sourceText);
        // The finished request carries key, source, target, q and model.
        req.addParam(MODEL, getModel());
        return req;
    }

    @Override
    protected BaseHttpRequest createHttpMethod(String[] sourceTexts,
            Locale sourceLocale, Locale targetLocale) {
        BaseHttpRequest req = createSimpleMethod(sourceLocale, targetLocale);

        // Each text becomes its own repeated q parameter, in array order.
        for (String sourceText : sourceTexts) {
            req.addParam(QUERY, sourceText);
        }
        req.addParam(MODEL, getModel());

        return req;
    }

    @Override
    protected AbstractPlaceableEncoder getEncoder() {
        return new GoogleTranslatePlaceableEncoder(true);
    }

    @Override
    protected boolean multipleTranslationsSupported() {
        // Declares batch support, which the array overloads of createHttpMethod and
        // parseResponseAsArray implement.
        return true;
    }

    @Override
    protected String parseResponse(String response) {

        // Null when the reply has no data.translations, in which case the method returns "".
        ArrayNode translations = readRespose(response);

        if (translations != null) {
            if (translations.size() > 0) {
                // Only the first translation is used; a single-text request yields one entry.
                JsonNode result = translations.get(0);

                if (result.has(TRANSLATED_TEXT)) {
                    return result.get(TRANSLATED_TEXT)
                            .textValue();
                }
            }
        }

        return ""; //$NON-NLS-1$
    }

    @Override
    protected String[] parseResponseAsArray(String response) {

        List<String> results = new ArrayList<String>();

        ArrayNode translations = readRespose(response);

        if (translations != null) {
            // Entries lacking translatedText are skipped, so the returned array can be shorter
            // than the texts sent and then no longer lines up with them by index.
            for (int index = 0; index < translations.size(); index++) {
                JsonNode singleResponse = translations.get(index);

                if (singleResponse.has(TRANSLATED_TEXT)) {
                    results.add(singleResponse.get(TRANSLATED_TEXT).asText());
                }
            }
        }

        return results.toArray(new String[results.size()]);
    }

    private String createPremiumLanguageAdress() {
        // Yields the languages address followed by key=<premiumKey>; the base address already ends
        // in "?", so no separator is added.
        StringBuilder builder = new StringBuilder(HTTP_PREMIUM_LANGUAGE_ADDRES);

        builder.append(KEY).append(EQUAL);
        builder.append(getPremiumKey());

        return builder.toString();
    }

    private BaseHttpRequest createSimpleMethod(Locale sourceLocale,
            Locale targetLocale) {
        AbstractLanguageProvider languageProvider = getLanguageProvider();

        AuthorizationPostRequest req = new AuthorizationPostRequest(HTTP_PREMIUM_ADRESS);

        req.addParam(KEY, getPremiumKey());
        // The language provider throws LocaleException for unsupported locales, so no request is
        // built for them.
        req.addParam(SOURCE_LANGUAGE,
                languageProvider.getSourceLanguage(sourceLocale));
        req.addParam(TARGET_LANGUAGE,
                languageProvider.getTargetLanguage(targetLocale));

        return req;
    }

    private ArrayNode readRespose(String response) {
        if (response != null) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode node = mapper.readTree(response);

                // Missing data or data.translations gives null rather than an exception; only
                // unreadable JSON raises SearchException.
                if (!node.has(DATA)) {
                    return null;
                } else {
                    JsonNode data = node.get(DATA);
                    if (!data.has(TRANSLATIONS)) {
                        return null;
                    }

                    return (ArrayNode) data.get(TRANSLATIONS);
                }
            } catch (IOException e) {
                throw new SearchException(String.format(Messages
                        .getString("GooglePremiumTranslationService.0"), //$NON-NLS-1$
                        GooglePremiumTranslationService.SERVICENAME));
            }
        }

        // A null response also gives null, which parseResponse turns into "" and
        // parseResponseAsArray into an empty array.
        return null;
    }
}
