/*
 * Translates text through a Systran HTTPS gateway by posting key, source, target, format and input
 * parameters and reading the JSON "outputs" array. The constructor builds a
 * SystranLanguageProvider on the gateway's supported-languages path and sets its key, which loads
 * the language list before the service is usable. Single and batch requests share createMethod;
 * batch requests repeat the input parameter once per text. parseResponse takes the first output,
 * and parseResponseAsArray collects every output in array order.
 */
package org.brarimex.tm3.mt.translationservices.systran;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hc.client5.http.classic.HttpClient;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.httpclient.model.BaseHttpRequest;
import org.brarimex.foundation3.httpclient.model.PostRequest;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmUnauthenticatedIoException;
import org.brarimex.tm3.mt.placeablencoder.AbstractPlaceableEncoder;
import org.brarimex.tm3.mt.placeablencoder.SystranPlaceableEncoder;
import org.brarimex.tm3.mt.translationservices.AbstractTranslationService;
import org.brarimex.tm3.mt.translationservices.model.SearchException;

/**
 * Systran translation service implementation.
 */
public class SystranTranslationService extends AbstractTranslationService {
    // HTTPS Gateway
    private static final String LANGUAGE_HTTP_ADDRESS = "/translation/supportedLanguages?key=";
    private static final String TRANSLATE_HTTP_ADDRESS = "/translation/text/translate?";
    public static final String SERVICENAME = "Systran Translation Service";

    // Params to access service
    private static final String KEY = "key";
    private static final String SOURCE = "source";
    private static final String TARGET = "target";
    private static final String INPUT = "input";
    private static final String FORMAT = "format";
    private static final String HTML = "html";

    private static final String OUTPUTS = "outputs";
    private static final String OUTPUT = "output";

    private String _systranKey;
    private String _systranGateway;

    public SystranTranslationService(HttpClient client, String systranKey, String gateway) throws TmException {
        super(client);

        // The gateway must be stored before getLanguageHttpAdress runs just below, because that
        // address is built from it.
        _systranGateway = gateway;

        SystranLanguageProvider provider = new SystranLanguageProvider(getEngine(), getLanguageHttpAdress());
        // Setting the key here fetches the supported language pairs, so a failed load surfaces
        // from this constructor as a TmException.
        provider.setApiKey(systranKey);

        setLanguageProvider(provider);
        _systranKey = systranKey;
    }

    @Override
    public String getServiceName() {
        return SERVICENAME;
    }

    private BaseHttpRequest createMethod(Locale srcLocale, Locale tgtLocale) {
        // Every request goes to the gateway plus the translate path and asks for HTML format;
        // callers add the input text afterwards.
        PostRequest req = new PostRequest(getTranslateHttpAddress());

        req.addParam(KEY, getSystranKey());
        req.addParam(SOURCE, getLanguageProvider().getSourceLanguage(srcLocale));
        req.addParam(TARGET, getLanguageProvider().getTargetLanguage(tgtLocale));
        req.addParam(FORMAT, HTML);

        return req;
    }

    private String getLanguageHttpAdress() {
        return getSystranGateway().concat(LANGUAGE_HTTP_ADDRESS);
    }

    private String getSystranGateway() {
        return _systranGateway;
    }

    private String getSystranKey() {
        return _systranKey;
    }

    private String getTranslateHttpAddress() {
        return getSystranGateway().concat(TRANSLATE_HTTP_ADDRESS);
    }

    private ArrayNode parseResponseInternal(String response) {
        if (response != null) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode node = mapper.readTree(response);
                // A reply without an outputs field yields null, which both parse methods treat as
                // no translation.
                if (!node.has(OUTPUTS)) {
                    return null;
                }
                return (ArrayNode) node.get(OUTPUTS);
            } catch (IOException e) {
                // Unreadable JSON becomes a SearchException naming this service.
                throw new SearchException(String.format(
                        org.brarimex.tm3.mt.translationservices.Messages.getString("GooglePremiumTranslationService.0"), //$NON-NLS-1$
                        SERVICENAME));
            }

        }
        return null;
    }

    @Override
    protected BaseHttpRequest createHttpMethod(String sourceText, Locale sourceLocale, Locale targetLocale)
            throws TmUnauthenticatedIoException {
        BaseHttpRequest req = createMethod(sourceLocale, targetLocale);

        req.addParam(INPUT, sourceText);

        return req;
    }

    @Override
    protected BaseHttpRequest createHttpMethod(String[] sourceTexts, Locale sourceLocale, Locale targetLocale)
            throws TmException {
        BaseHttpRequest req = createMethod(sourceLocale, targetLocale);

        for (int i = 0; i < sourceTexts.length; i++) {
            // All texts travel in one request as repeated input parameters, in array order.
            req.addParam(INPUT, sourceTexts[i]);
        }

        return req;
    }

    @Override
    protected AbstractPlaceableEncoder getEncoder() {
        return new SystranPlaceableEncoder();
    }

    @Override
    protected boolean multipleTranslationsSupported() {
        // Reports that this service accepts several texts in one request, as the batch
        // createHttpMethod does.
        return true;
    }

    @Override
    protected String parseResponse(String response) {
        ArrayNode translations = parseResponseInternal(response);
        if (translations != null && translations.size() > 0) {
            // Only the first output is used for a single-text request; a missing, empty or
            // output-less reply yields an empty string rather than null.
            JsonNode result = translations.get(0);

            if (result.has(OUTPUT)) {
                return result.get(OUTPUT).textValue();
            }
        }

        return ""; //$NON-NLS-1$
    }

    @Override
    protected String[] parseResponseAsArray(String response) {
        ArrayNode translations = parseResponseInternal(response);
        List<String> results = new ArrayList<String>();

        if (translations != null && translations.size() > 0) {
            for (int i = 0; i < translations.size(); i++) {
                JsonNode node = translations.get(i);
                // Entries without an output field are skipped, so the result can be shorter than
                // the outputs array and later entries move to lower indices.
                if (node.has(OUTPUT)) {
                    TextNode translation = (TextNode) node.get(OUTPUT);
                    results.add(translation.asText());
                }
            }
        }
        return results.toArray(new String[results.size()]);
    }
}
