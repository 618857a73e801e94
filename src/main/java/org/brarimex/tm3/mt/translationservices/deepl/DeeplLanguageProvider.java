/*
 * Maps locales to DeepL language codes by checking a locale's language against a list fetched from
 * the languages endpoint. The constructor calls loadLanguages, which posts a request with a
 * DeepL-Auth-Key authorization header through the shared HttpExecutor and parses the JSON reply
 * into lower-case codes. getSourceLanguage and getTargetLanguage then read only that cached list,
 * and getLanguageDirection combines the two into a query fragment.
 */
package org.brarimex.tm3.mt.translationservices.deepl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.httpclient.impl.HttpExecutor;
import org.brarimex.foundation3.httpclient.model.AuthorizationPostRequest;
import org.brarimex.tm3.mt.translationservices.AbstractLanguageProvider;
import org.brarimex.tm3.mt.translationservices.Messages;
import org.brarimex.tm3.mt.translationservices.TranslationServiceException;
import org.brarimex.tm3.mt.translationservices.model.LocaleException;

public class DeeplLanguageProvider extends AbstractLanguageProvider {

    /**
     * Prefix of the Authorization header value; the trailing space separates it from the key that
     * is appended.
     */
    private static final String DEEPL_AUTH_KEY = "DeepL-Auth-Key ";

    private static final String LANGUAGE = "language";

    private List<String> languages;

    private final String authKey;

    protected DeeplLanguageProvider(HttpExecutor engine, String httpAddress, String authKey) {
        super(engine, httpAddress);
        this.authKey = authKey;
        // Called from the constructor, so the remote request happens during construction, and
        // authKey must be assigned before this call.
        loadLanguages();
    }

    @Override
    public String getLanguageDirection(Locale source, Locale target) {
        // Both lookups can throw LocaleException, so an unsupported pair fails before any text is
        // sent. For English to German, "en" and "de" are substituted into the pattern returned by
        // Messages.
        return String.format(Messages.getString("source_lang=%s&target_lang=%s"), getSourceLanguage(source),
                getTargetLanguage(target));
    }

    @Override
    public String getSourceLanguage(Locale locale) {
        if (locale == null) {
            throw new LocaleException(Messages.getString("DeeplLanguageProvider.4"));
        }

        // Only the language part is compared, so en-US passes whenever "en" is listed. The list
        // holds lower-case codes, and contains is case-sensitive.
        if (!getLanguages().contains(locale.getLanguage())) {
            throw new LocaleException(String.format(Messages.getString("DeeplLanguageProvider.5"),
                    locale.getLanguage(), DeeplTranslationService.SERVICE_NAME));
        }

        return locale.getLanguage();
    }

    @Override
    public String getTargetLanguage(Locale locale) {
        if (locale == null) {
            throw new LocaleException(Messages.getString("DeeplLanguageProvider.6"));
        }

        // Uses the same single list as the source check, so no separate set of target languages is
        // consulted.
        if (!getLanguages().contains(locale.getLanguage())) {
            throw new LocaleException(String.format(Messages.getString("DeeplLanguageProvider.7"),
                    locale.getLanguage(), DeeplTranslationService.SERVICE_NAME));
        }

        return locale.getLanguage();
    }

    private List<String> getLanguages() {
        return languages;
    }

    /**
     * Returns null for a null or empty body. That leaves the cache empty, so a later loadLanguages
     * call fetches again.
     */
    private List<String> parseResponse(String response) {
        if (StringUtils.isEmpty(response)) {
            return null;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readTree(response);
            List<String> languages = new ArrayList<>();

            // Walks the elements of the top-level JSON node and takes the first "language" value
            // found in each one, lower-cased.
            Iterator<JsonNode> iterator = node.iterator();
            while (iterator.hasNext()) {
                languages.add(iterator.next().findValue(LANGUAGE).asText().toLowerCase());
            }
            return languages;
        } catch (IOException e) {
            throw new TranslationServiceException(String.format("Can't parse response from DeepL %s", response), e);
        }
    }

    private void setLanguages(List<String> languages) {
        this.languages = languages;
    }

    @Override
    protected void loadLanguages() {
        // Fetches only when the cache is null or empty; once a non-empty list is stored, later
        // calls make no request.
        if (CollectionUtils.isEmpty(getLanguages())) {
            AuthorizationPostRequest postRequest = new AuthorizationPostRequest(getHttpAddress());
            postRequest.setAuthorization(DEEPL_AUTH_KEY + authKey);

            // The executor passes the response body to parseResponse, and its result, which may be
            // null, becomes the cache.
            setLanguages(getEngine().execute(postRequest, (String s) -> parseResponse(s)));
        }
    }
}
