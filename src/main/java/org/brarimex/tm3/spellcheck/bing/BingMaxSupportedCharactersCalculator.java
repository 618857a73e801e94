package org.brarimex.tm3.spellcheck.bing;

import java.util.Arrays;
import java.util.List;

import org.brarimex.foundation.locale.Locale;

public class BingMaxSupportedCharactersCalculator {

    private static final int MAX_CHARACTERS_PROOF_MODE = 4096;

    private static final int SUPPORTET_MARKETS_MAX_CHARACTERS = 130;

    private static final int UNSUPPORTET_MARKETS_MAX_CHARACTERS = 65;

    /**
     * The list is rebuilt on every call and is matched against the language part of the code only.
     */
    private List<String> initializeListOfSupportedMarkets() {
        return Arrays.asList(new String[] { "en", "de", "es", "fr", "pl", "pt", "sv", "ru", "nl", "nb", "it", "zh",
                                            "ko" });
    }

    /**
     * Provides particular maximum length for text depending on the locale
     * code.
     * 
     * @param locale
     *            - locale code
     * 
     * @return - maximum length of text
     */
    private int provideMaxTextLengthForParticularLanguage(String locale) {
        List<String> marketCodes = initializeListOfSupportedMarkets();

        Locale localeObj = Locale.makeLocale(locale);
        String language = localeObj.getLanguage();
        // Any region of a listed language qualifies, so "de-AT" gives 130. Turkish qualifies only
        // as "tr-TR", compared without case, so other Turkish codes get 65.
        if (marketCodes.contains(language) || locale.equalsIgnoreCase("tr-TR")) {
            return SUPPORTET_MARKETS_MAX_CHARACTERS;
        } else {
            return UNSUPPORTET_MARKETS_MAX_CHARACTERS;
        }
    }

    /**
     * Provides maximum text length for Bing Spellcheck: 130 for "supported
     * markets" and 65 for "unsupported markets" in spell mode, 4096 in proof
     * mode.
     * 
     * @param localeCode
     *            - locale
     * @param mode
     *            - spellcheck mode
     * 
     * @return - max text length
     */
    protected int provideMaxTextLength(String localeCode, BingSpellMode mode) {
        switch (mode) {
        case PROOF:
            return MAX_CHARACTERS_PROOF_MODE;

        case SPELL:
            return provideMaxTextLengthForParticularLanguage(localeCode);

        // Reached only for a mode other than PROOF or SPELL. A null mode throws
        // NullPointerException at the switch.
        default:
            return UNSUPPORTET_MARKETS_MAX_CHARACTERS;
        }
    }
}
