/*
 * Finds locale codes inside free text by matching candidates against the lowercased codes of all
 * available locales. Letters gather in a scratch buffer. Each non-letter character then lets
 * validateAfterSeparator decide whether the buffered text is emitted, kept pending to be joined to
 * a following part by '-', or made the new pending part. Both buffers are static and shared, so
 * extractLocales is synchronized and resets them before each parse.
 */
package org.brarimex.tm3.mt.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;

public class CustomMtLocaleExtractor {

    /**
     * Filled once in the static block; its length is taken from the same available-locale list.
     */
    private static final String[] _localeNames = new String[Locale.getAvailableLocales().length];

    private static final char LOCALE_SEPARATOR = '-';

    private static StringBuilder _builder;

    private static StringBuilder _tempBuilder;

    static {
        for (int i = 0; i < _localeNames.length; i++) {
            // Lowercased so that checkLocaleName, which lowercases its argument, matches
            // regardless of case.
            _localeNames[i] = Locale.getAvailableLocales()[i].getCode().toLowerCase();
        }
    }

    public static synchronized List<String> extractLocales(String value) {
        // Null or empty input yields an empty list.
        if (StringUtils.isEmpty(value)) {
            return List.of();
        }

        // A value that is itself a known code is returned unchanged, keeping its original case.
        if (checkLocaleName(value)) {
            return List.of(value);
        }

        // Values of one or two characters that are not known codes give an empty list.
        if (value.length() > 2) {
            initialize();
            return parseInternal(value.toCharArray());
        } else {
            return List.of();
        }
    }

    public static List<String> splitOnLocaleSeparator(String value) {
        // Requires the first '-' at index 2 or later; a value with no '-' gives -1 and is
        // rejected.
        if (value.indexOf(LOCALE_SEPARATOR) < 2) {
            return List.of();
        }

        String[] langs = value.split(String.valueOf(LOCALE_SEPARATOR));
        // Exactly two parts are needed: "en-us" gives [en, us], while "en-us-x" gives an empty
        // list.
        if (langs.length != 2) {
            return List.of();
        }

        return Arrays.asList(langs);
    }

    private static boolean checkLocaleName(String name) {
        return Arrays.binarySearch(getLocaleNames(), name.toLowerCase()) >= 0;
    }

    private static StringBuilder getBuilder() {
        return _builder;
    }

    private static String[] getLocaleNames() {
        return _localeNames;
    }

    private static StringBuilder getTempBuilder() {
        return _tempBuilder;
    }

    private static void initialize() {
        _builder = new StringBuilder();
        _tempBuilder = new StringBuilder();
    }

    private static List<String> parseInternal(char[] valueAsCharArray) {
        List<String> locales = new ArrayList<String>();
        String output = null;

        for (int i = 0; i < valueAsCharArray.length; i++) {

            // Any non-letter, such as ',', '_' or '-', ends the current letter run; e.g. if en and
            // fr are available codes, "en,fr" emits "en" at ',' and "fr" is found after the loop.
            if (!Character.isLetter(valueAsCharArray[i])) {
                output = validateAfterSeparator(valueAsCharArray[i]);

                if (StringUtils.isNotEmpty(output)) {
                    locales.add(output);
                }
            } else {
                getTempBuilder().append(valueAsCharArray[i]);
            }
        }

        // After the loop the pending part and the last letters are joined with '-' and tried as
        // one code; if that fails, each is tried on its own.
        output = getBuilder().toString();
        if (output.length() > 0 && getTempBuilder().length() > 0) {
            output = output.concat(String.valueOf(LOCALE_SEPARATOR));
        }

        output = output.concat(getTempBuilder().toString());

        if (checkLocaleName(output)) {
            locales.add(output);
        } else {
            List<String> languages = validateLanguages();

            if (languages.size() > 0) {
                locales.addAll(languages);
            }
        }

        return locales;
    }

    private static String validateAfterSeparator(char currentChar) {
        String value = getBuilder().length() > 0
                ? getBuilder().toString().concat(String.valueOf(LOCALE_SEPARATOR))
                .concat(getTempBuilder().toString())
                : getTempBuilder().toString();

        String result = StringUtils.EMPTY;
        // Not a known code: the previously pending text is returned as is and the current letters
        // become the new pending part.
        if (!checkLocaleName(value)) {
            result = getBuilder().toString();
            getBuilder().setLength(0);
            getBuilder().append(getTempBuilder().toString());
            getTempBuilder().setLength(0);

        } else if (checkLocaleName(value) && currentChar != LOCALE_SEPARATOR) {
            result = value;
            getTempBuilder().setLength(0);
            getBuilder().setLength(0);

        } else {
            if (getBuilder().length() > 0 && getTempBuilder().length() > 0) {
                getBuilder().append(LOCALE_SEPARATOR);
            }
            getBuilder().append(getTempBuilder().toString());
            getTempBuilder().setLength(0);
        }

        return result;
    }

    private static List<String> validateLanguages() {
        List<String> locales = new ArrayList<String>();

        if (checkLocaleName(getBuilder().toString())) {
            locales.add(getBuilder().toString());
        }

        if (checkLocaleName(getTempBuilder().toString())) {
            locales.add(getTempBuilder().toString());
        }

        return locales;
    }
}
