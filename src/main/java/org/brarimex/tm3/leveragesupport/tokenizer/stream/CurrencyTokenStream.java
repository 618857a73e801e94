/*
 * Recognizes monetary amounts: a number with a currency symbol directly before or after it. When
 * the locale has a country, the symbol comes from java.util.Currency and only that symbol is
 * accepted; otherwise any of four built-in one-character symbols is accepted. findEndRange
 * measures a match at the start of a text for TokenRangeHandler. getTokenTypes decides whether a
 * whole trimmed text is an amount after dropping braces and one sign. Number detection is left to
 * NumberUtil.
 */
package org.brarimex.tm3.leveragesupport.tokenizer.stream;

import java.util.Currency;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.leveragesupport.util.NumberUtil;

public class CurrencyTokenStream implements TokenStream {

    public static final String NAME = "CURRENCY";

    private static final String CLOSE_BRACES = ")";
    private static final String MINUS = "-";
    private static final String OPEN_BRACES = "(";
    private static final String PLUS = "+";

    /**
     * Each entry is a single character, which the fallback paths rely on when they strip or read
     * exactly one character.
     */
    private List<String> CURRENCIES = List.of("€", "$", "¥", "£");

    private String _symbol;

    /**
     * Currency.getInstance throws IllegalArgumentException when the country has no ISO 4217
     * currency, and getSymbol depends on the JVM default display locale, so the symbol can be
     * longer than one character.
     */
    public CurrencyTokenStream(final Locale locale) {
        if (StringUtils.isNotEmpty(locale.getCountry())) {
            final Currency c = Currency.getInstance(java.util.Locale.forLanguageTag(locale.getCode()));
            _symbol = c.getSymbol();
        }
    }

    @Override
    public int findEndRange(final String text) {

        // A locale symbol, when set, replaces the built-in list entirely; the two are not
        // combined.
        if (StringUtils.isNotEmpty(getSymbol())) {
            return findCustomSymbolEnd(text);
        } else {
            return findStandardSymbolEnd(text);
        }
    }

    @Override
    public String getTokenName() {
        return NAME;
    }

    @Override
    public List<String> getTokenTypes(String text) {
        boolean isCurrency = false;
        if (StringUtils.isNotEmpty(getSymbol())) {
            text = StringUtils.trim(text);
            text = clearSigns(text);
            if (StringUtils.isNotEmpty(text)) {
                // The locale path tries the symbol as a prefix first, while the fallback path
                // below tries a trailing symbol first.
                if (text.startsWith(getSymbol())) {
                    text = text.substring(getSymbol().length());
                    isCurrency = NumberUtil.isNumber(text);
                } else if (text.endsWith(getSymbol())) {
                    text = text.substring(0, text.length() - getSymbol().length());
                    isCurrency = NumberUtil.isNumber(text);
                }
            }
        } else {
            text = StringUtils.trim(text);
            text = clearSigns(text);
            if (hasCurrencySymbolAtEnd(text)) {
                // remove symbol
                text = text.substring(0, text.length() - 1);
                isCurrency = NumberUtil.isNumber(text);
            } else if (hasCurrencySymbolAtBegin(text)) {
                // remove symbol
                text = text.substring(1);
                isCurrency = NumberUtil.isNumber(text);
            }
        }
        if (isCurrency) {
            return List.of(NAME);
        }
        return List.of();
    }

    /**
     * Drops at most one '(' and one ')' at the ends, then one leading '+' or '-', then braces
     * again, so both "(-5€)" and "-(5€)" become "5€".
     */
    private String clearSigns(String text) {
        text = removeBraces(text);
        text = removeSigns(text);
        text = removeBraces(text);
        return text;
    }

    /**
     * With symbol "$", and if NumberUtil measures 2 for "12", both "$12" and "12$" give 3; a
     * number alone, or a symbol with no number after it, gives -1.
     */
    private int findCustomSymbolEnd(final String text) {
        boolean currencyFounded = false;
        String tempText = text;
        if (tempText.startsWith(getSymbol())) {
            currencyFounded = true;
            tempText = tempText.substring(getSymbol().length());
        }

        final int numberEnd = NumberUtil.findEndOffset(tempText);

        if (numberEnd > 0 && currencyFounded) {
            return numberEnd + getSymbol().length();
        }

        // The length check keeps the substring in range when the number runs to the end of the
        // text; the trailing symbol is compared ignoring case.
        if (numberEnd > 0 && numberEnd + getSymbol().length() <= tempText.length()) {
            final String tempSymbol = tempText.substring(numberEnd, numberEnd + getSymbol().length());
            if (tempSymbol.equalsIgnoreCase(getSymbol())) {
                return numberEnd + getSymbol().length();
            }
        }

        return -1;
    }

    /**
     * Handles the same two cases as findCustomSymbolEnd, but with the built-in symbols, so the
     * symbol always adds exactly 1 to the number's length.
     */
    private int findStandardSymbolEnd(final String text) {
        boolean currencyFounded = false;
        String tempText = text;

        if (hasCurrencySymbolAtBegin(tempText)) {
            currencyFounded = true;
            tempText = tempText.substring(1);
        }

        final int numberEnd = NumberUtil.findEndOffset(tempText);

        if (numberEnd > 0 && currencyFounded) {
            return numberEnd + 1;
        }

        if (numberEnd > 0 && numberEnd + 1 <= tempText.length()) {
            final String c = tempText.substring(numberEnd, numberEnd + 1);
            if (CURRENCIES.contains(c)) {
                return numberEnd + 1;
            }
        }

        return -1;
    }

    private String getSymbol() {
        return _symbol;
    }

    /**
     * True when the text starts with any built-in symbol; hasCurrencySymbolAtEnd makes the same
     * test on the end.
     */
    private boolean hasCurrencySymbolAtBegin(final String text) {
        for (final String symbol : CURRENCIES) {
            if (text.startsWith(symbol)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasCurrencySymbolAtEnd(final String text) {
        for (final String symbol : CURRENCIES) {
            if (text.endsWith(symbol)) {
                return true;
            }
        }
        return false;
    }

    private String removeBraces(String text) {
        if (text.startsWith(OPEN_BRACES)) {
            text = text.substring(1);
        }
        if (text.endsWith(CLOSE_BRACES)) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    private String removeSigns(String text) {
        if (text.startsWith(PLUS) || text.startsWith(MINUS)) {
            text = text.substring(1);
        }
        return text;
    }
}
