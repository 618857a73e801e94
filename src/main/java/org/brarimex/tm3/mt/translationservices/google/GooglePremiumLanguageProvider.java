/*
 * Resolves locales to the codes accepted by the paid translation API, checked against the language
 * list that API returns for the configured key. The constructor loads that list once through the
 * shared HttpExecutor from an address that already carries the key, and turns any failure of the
 * load into a TmUnauthenticatedIoException. The source and target getters map a Locale to a code,
 * fold several Chinese regions into "zh-TW", and throw LocaleException for codes missing from the
 * sorted list; getLanguageDirection joins both as "source|target".
 */
package org.brarimex.tm3.mt.translationservices.google;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.httpclient.IHttpResponseParser;
import org.brarimex.foundation3.httpclient.impl.HttpExecutor;
import org.brarimex.foundation3.httpclient.model.GetRequest;
import org.brarimex.tm3.api.TmUnauthenticatedIoException;
import org.brarimex.tm3.mt.translationservices.AbstractLanguageProvider;
import org.brarimex.tm3.mt.translationservices.LocaleException;
import org.brarimex.tm3.mt.translationservices.Messages;

public class GooglePremiumLanguageProvider extends AbstractLanguageProvider {

    private static final String DATA = "data";

    private static final String LANGUAGES = "languages";

    private static final String LANGUAGE = "language";

    private String[] _languages;

    /**
     * premiumKey is used only in the error message; the key itself must already be part of
     * httpAddress.
     */
    protected GooglePremiumLanguageProvider(HttpExecutor engine, String httpAddress, String premiumKey)
            throws TmUnauthenticatedIoException {

        super(engine, httpAddress);

        try {
            loadLanguages();
        } catch (Exception e) {
            throw new TmUnauthenticatedIoException(
                    String.format("Wrong google premium key '%s' ", premiumKey)); //$NON-NLS-1$
        }
    }

    @Override
    public String getLanguageDirection(Locale source, Locale target) {
        StringBuilder builder = new StringBuilder();
        builder.append(getSourceLanguage(source)).append('|')
                .append(getTargetLanguage(target));

        return builder.toString();
    }

    @Override
    public String getSourceLanguage(Locale locale) {
        if (locale == null) {
            throw new LocaleException(Messages.getString(
                    "GoogleLanguageProvider.3")); //$NON-NLS-1$
        }

        String code;

        // Codes starting with zh-TW, zh-HK or zh-XM all become "zh-TW", e.g. "zh-HK" gives
        // "zh-TW"; every other source locale, Hebrew included, uses getLanguage(), since the "iw"
        // mapping exists only on the target side.
        if (locale.getCode().startsWith("zh-TW") //$NON-NLS-1$
                || locale.getCode().startsWith("zh-HK") //$NON-NLS-1$
                || locale.getCode().startsWith("zh-XM")) { //$NON-NLS-1$
            code = "zh-TW"; //$NON-NLS-1$
        } else {
            code = locale.getLanguage();
        }

        // Works because _languages comes from a TreeSet and is sorted; an absent code gives a
        // negative index.
        if (Arrays.binarySearch(_languages, code) < 0) {
            throw new LocaleException(String.format(Messages
                    .getString("GoogleLanguageProvider.6"), //$NON-NLS-1$
                    locale.getCode(), GooglePremiumTranslationService.SERVICENAME));
        }

        return code;
    }

    @Override
    public String getTargetLanguage(Locale locale) {
        if (locale == null) {
            throw new LocaleException(Messages.getString(
                    "GoogleLanguageProvider.7")); //$NON-NLS-1$
        }

        String code;

        // Hebrew keeps "iw" through the following branches because the last one skips Hebrew
        // locales.
        if (locale.isHebrew()) {
            code = "iw"; //$NON-NLS-1$
        } else {
            code = locale.getCode();
        }

        // Same Chinese mapping as for the source. Every other locale except Hebrew's "iw" falls
        // back to getLanguage().
        if (code.startsWith("zh-TW") //$NON-NLS-1$
                || code.startsWith("zh-HK") //$NON-NLS-1$
                || code.startsWith("zh-XM")) { //$NON-NLS-1$
            code = "zh-TW"; //$NON-NLS-1$
        } else if (!locale.isHebrew()) {
            code = locale.getLanguage();
        }

        if (Arrays.binarySearch(_languages, code) < 0) {
            throw new LocaleException(String.format(Messages
                    .getString("GoogleLanguageProvider.13"), //$NON-NLS-1$
                    locale.getCode(), GooglePremiumTranslationService.SERVICENAME));
        }

        return code;
    }

    @Override
    protected void loadLanguages() {
        // The constructor's call fills the array, so later calls do nothing.
        if (_languages == null) {
            _languages = getEngine().execute(new GetRequest(getHttpAddress()),
                    new IHttpResponseParser<String[]>() {

                        @Override
                        public String[] parse(String response) {

                            SortedSet<String> languages = new TreeSet<String>();

                            // The expected reply shape is
                            // {"data":{"languages":[{"language":"en"},...]}}; a reply without data
                            // or languages yields an empty array, after which every locale check
                            // fails.
                            try {
                                // A null response likewise yields an empty list.
                                if (response != null) {
                                    ObjectMapper mapper = new ObjectMapper();
                                    JsonNode node = mapper.readTree(response);

                                    if (node.findValue(DATA) != null) {

                                        JsonNode data = node.get(DATA);

                                        if (data.has(LANGUAGES)) {
                                            ArrayNode jsonLanguages = (ArrayNode) data.get(LANGUAGES);

                                            for (int index = 0; index < jsonLanguages.size(); index++) {
                                                JsonNode language = jsonLanguages.get(index);
                                                String lang = language.get(LANGUAGE).asText();
                                                if (lang != null) {
                                                    languages.add(lang);
                                                }
                                            }

                                        }
                                    }
                                }
                            } catch (IOException e) {
                                // A parse failure is rethrown unchecked, which the constructor
                                // then reports as a wrong key.
                                throw new RuntimeException(
                                        String.format(Messages.getString("GooglePremiumTranslationService.1"), //$NON-NLS-1$
                                                GooglePremiumTranslationService.SERVICENAME));
                            }

                            // The TreeSet sorts and removes duplicates, giving the order
                            // binarySearch needs.
                            return languages.toArray(new String[languages.size()]);
                        }

                    });
        }
    }
}
