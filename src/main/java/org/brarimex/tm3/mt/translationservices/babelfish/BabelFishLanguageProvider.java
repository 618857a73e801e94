/*
 * Builds the list of language directions the translation page offers and turns locale pairs into
 * direction codes of the form "xx_yy". The constructor fetches the page once through the shared
 * HTTP engine. The parser keeps only the option values inside the first select element, and they
 * are stored sorted so each later lookup can use a binary search. The source and target helpers
 * map a locale to its code, and getLanguageDirection joins the two codes and rejects any pair not
 * in the fetched list.
 */
package org.brarimex.tm3.mt.translationservices.babelfish;

import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.httpclient.IHttpResponseParser;
import org.brarimex.foundation3.httpclient.impl.HttpExecutor;
import org.brarimex.foundation3.httpclient.model.GetRequest;
import org.brarimex.tm3.api.TmUnauthenticatedIoException;
import org.brarimex.tm3.mt.translationservices.AbstractLanguageProvider;
import org.brarimex.tm3.mt.translationservices.LocaleException;
import org.brarimex.tm3.mt.translationservices.Messages;

class BabelFishLanguageProvider extends AbstractLanguageProvider {

    // Regex for parsing <select>.*</select> code of html page
    private static final Pattern DIRECTIONS = Pattern.compile(
            "<option\\s+(SELECTED\\s+)?value=\"?([a-z]{2}_[a-z]{2}?)\"?>");

    /**
     * Closes the option range; the first match after the opening select tag marks where option
     * scanning stops.
     */
    private static final Pattern DIRECTIONS_END = Pattern
            .compile("</select>");

    /**
     * Matches the opening select tag with any attributes; only its first occurrence in the page is
     * used.
     */
    private static final Pattern DIRECTIONS_START = Pattern
            .compile("<select[^>]*>");

    /**
     * Sorted ascending, because it comes from a TreeSet, which Arrays.binarySearch in
     * getLanguageDirection requires; empty when the page has no select element, so every direction
     * then fails.
     */
    private String[] _directions;

    BabelFishLanguageProvider(HttpExecutor engine, String httpAddress)
            throws TmUnauthenticatedIoException {

        super(engine, httpAddress);

        try {
            // Loading happens during construction, so a network or parse failure surfaces here,
            // wrapped as TmUnauthenticatedIoException with the original as cause.
            loadLanguages();
        }
        catch (Exception e) {
            throw new TmUnauthenticatedIoException(e.getMessage(), e);
        }
    }

    @Override
    public String getLanguageDirection(Locale source, Locale target) {

        StringBuilder ldBuilder = new StringBuilder();
        ldBuilder.append(getSourceLanguage(source));
        ldBuilder.append('_');
        ldBuilder.append(getTargetLanguage(target));

        String direction = ldBuilder.toString();

        // A negative result means the code is absent; for example English to French gives "en_fr",
        // and unless that exact string was scraped, a LocaleException is thrown.
        if (Arrays.binarySearch(_directions, ldBuilder.toString()) < 0) {
            throw new LocaleException(String.format(
                    Messages.getString("BabelFishLanguageProvider.0"),
                    source.getCode(), target.getCode(), "BabelFish"));
        }

        return direction;
    }

    @Override
    public String getSourceLanguage(Locale locale) {
        if (locale == null) {
            throw new LocaleException(
                    Messages.getString("BabelFishLanguageProvider.1"));
        }
        return getLocale(locale);
    }

    @Override
    public String getTargetLanguage(Locale locale) {
        if (locale == null) {
            throw new LocaleException(
                    Messages.getString("BabelFishLanguageProvider.2"));
        }
        return getLocale(locale);
    }

    private String getLocale(Locale locale) {
        // Any code with the "zh-TW" prefix maps to "zt"; every other locale falls back to its
        // language part.
        if (locale.getCode().startsWith("zh-TW")) {
            return "zt";
        }
        return locale.getLanguage();
    }

    @Override
    protected void loadLanguages() {
        GetRequest req = new GetRequest(getHttpAddress());
        _directions = getEngine().execute(req, new IHttpResponseParser<String[]>() {

            @Override
            public String[] parse(String response) {
                SortedSet<String> directions = new TreeSet<String>();

                Matcher matcher = DIRECTIONS_START.matcher(response);
                // With no select tag nothing is parsed and an empty array is returned.
                if (matcher.find(0) == true) {
                    int start = matcher.end();

                    matcher = DIRECTIONS_END.matcher(response);
                    // If no closing tag follows, scanning runs to the end of the response.
                    int end = matcher.find(start) ? matcher.start()
                            : response.length();

                    matcher = DIRECTIONS.matcher(response);
                    // Each search resumes after the previous match, and a match starting past the
                    // closing tag ends the loop; group 2 is the value with its optional quotes
                    // stripped.
                    while (matcher.find(start) && matcher.start() < end) {
                        directions.add(matcher.group(2));

                        start = matcher.end();
                    }
                }

                return directions.toArray(new String[directions.size()]);
            }
        });
    }
}
