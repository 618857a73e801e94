/*
 * Translates one text at a time by uploading it as an HTML file to the free document-translation
 * endpoint and scraping the translated body from the returned page. The constructors set that
 * endpoint and build a GoogleLanguageProvider, which fetches the supported-language list during
 * construction. createHttpMethod sends a multipart form with source code, target code, input
 * encoding and the wrapped text; parseResponse cuts the page between the iframe and body end tags
 * and keeps the translated part of each notranslate span. The batch methods throw
 * UnsupportedOperationException.
 */
package org.brarimex.tm3.mt.translationservices.google;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hc.client5.http.classic.HttpClient;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.httpclient.model.BaseHttpRequest;
import org.brarimex.foundation3.httpclient.model.MultipartPostRequest;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.mt.placeablencoder.AbstractPlaceableEncoder;
import org.brarimex.tm3.mt.placeablencoder.GoogleTranslatePlaceableEncoder;
import org.brarimex.tm3.mt.translationservices.AbstractLanguageProvider;
import org.brarimex.tm3.mt.translationservices.AbstractTranslationService;
import org.brarimex.tm3.mt.util.MtUtils;

public class GoogleTranslationService extends AbstractTranslationService {

    public static final String SERVICENAME = "Google Translations"; //$NON-NLS-1$

    private static final String ENCODING = "UTF-8"; //$NON-NLS-1$

    private final String HTTP_ADDRESS = MtUtils.host("http://translate.googleusercontent.com/translate_f"); //$NON-NLS-1$

    private final String LANGUAGES_HTTP_ADDRESS = MtUtils.host("http://translate.google.com/"); //$NON-NLS-1$

    private static final String TEXT_PREFIX = "<html><body>"; //$NON-NLS-1$

    private static final String TEXT_SUFFIX = "</body></html>"; //$NON-NLS-1$

    private static Pattern START_REGEX = Pattern.compile("</iframe>");

    private static Pattern END_REGEX = Pattern.compile("</body>");

    /**
     * Group 2 is text before a translated span, group 4 the original text kept alongside it, and
     * group 5 the translation; without DOTALL the dot stops at line breaks, so a span running over
     * several lines is not matched.
     */
    private static Pattern RESULT_REGEX = Pattern.compile("((.*?)(<span\\s+class=\"notranslate\"[^>]*?>)(<span\\s+class=\"google-src-text\"[^>]*?>.*?</span>)(.*?)(</span>))"); //$NON-NLS-1$

    public GoogleTranslationService() throws TmException {
        setHttpAddress(HTTP_ADDRESS);
        setLanguageProvider(new GoogleLanguageProvider(getEngine(),
                LANGUAGES_HTTP_ADDRESS));
    }

    public GoogleTranslationService(HttpClient client) throws TmException {
        super(client);

        setHttpAddress(HTTP_ADDRESS);
        setLanguageProvider(new GoogleLanguageProvider(getEngine(),
                LANGUAGES_HTTP_ADDRESS));
    }

    @Override
    public String getServiceName() {
        return SERVICENAME;
    }

    @Override
    protected BaseHttpRequest createHttpMethod(String sourceText,
            Locale sourceLocale, Locale targetLocale) {

        AbstractLanguageProvider languageProvider = getLanguageProvider();

        MultipartPostRequest req = new MultipartPostRequest(getHttpAddress());

        req.setCharset(ENCODING);
        // Language codes come from the provider, which throws LocaleException for unsupported
        // locales before the request is returned.
        req.addContentPart("sl", //$NON-NLS-1$
                languageProvider.getSourceLanguage(sourceLocale),
                "text/plain", //$NON-NLS-1$
                ENCODING);

        req.addContentPart("tl", //$NON-NLS-1$
                languageProvider.getTargetLanguage(targetLocale),
                "text/plain", //$NON-NLS-1$
                ENCODING);

        req.addContentPart("ie", //$NON-NLS-1$
                ENCODING, "text/plain", //$NON-NLS-1$
                ENCODING);

        StringBuilder builder = new StringBuilder();

        // The text is wrapped in a minimal HTML document, e.g. "Hallo" is sent as
        // <html><body>Hallo</body></html>.
        builder.append(TEXT_PREFIX);
        builder.append(sourceText);
        builder.append(TEXT_SUFFIX);

        req.addContentPart("file", //$NON-NLS-1$
                builder.toString(), "text/html", //$NON-NLS-1$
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
        return new GoogleTranslatePlaceableEncoder(false);
    }

    @Override
    protected boolean multipleTranslationsSupported() {
        // Matches the array overloads, which throw UnsupportedOperationException.
        return false;
    }

    @Override
    protected String parseResponse(String response) {
        // Returns null when either marker is missing; both are searched from the start of the
        // page.
        Matcher matcher = START_REGEX.matcher(response);

        int begin;
        int finish;
        if (matcher.find(0)) {
            begin = matcher.end();
        } else {
            return null;
        }

        matcher = END_REGEX.matcher(response);
        if (matcher.find(0)) {
            finish = matcher.start();
        } else {
            return null;
        }

        String result = response.substring(begin, finish).trim();

        StringBuilder builder = new StringBuilder();

        int index;
        // Each match contributes the trimmed text before the span and the trimmed translation,
        // dropping the original; e.g. A <span class="notranslate"><span
        // class="google-src-text">Hallo</span> Hello</span> B appends "A" then "Hello", and the
        // remainder " B" added below gives "AHello B".
        for (matcher = RESULT_REGEX.matcher(result), index = 0;
             matcher.find(index); index = matcher.end()) {
            builder.append(matcher.group(2).trim());
            builder.append(matcher.group(5).trim());
        }

        // Whatever follows the last match is appended unchanged; with no match, index stays 0 and
        // the whole cut-out body is returned.
        if (index > 0 && index < result.length()) {
            builder.append(result.substring(index, result.length()));
        } else {
            builder.append(result.substring(index, result.length()));
        }

        return builder.toString();
    }

    @Override
    protected String[] parseResponseAsArray(String response) {
        throw new UnsupportedOperationException();
    }
}
