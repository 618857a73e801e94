/*
 * Adds to the inherited totals, skipping the whole text when WFC_NUMBER finds a match anywhere in
 * it. Otherwise each character that passes the inherited checkChar test and is a letter or digit
 * adds one character and one word, so spaces and punctuation add to neither.
 */
package org.brarimex.tm3.wordcounter.strategy;

import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.Text;
import org.brarimex.tm3.wordcounter.WordCounterStrategy;

public class TradosWordCounterKO extends AbstractTradosWordCounter implements WordCounterStrategy {

    static private Pattern numberPattern = Text.WFC_NUMBER;

    public TradosWordCounterKO(Locale locale, Configuration config) {
        super(config);
    }

    @Override
    public void countText(String text) {
        if (numberPattern.matcher(text).find()) {
            return;
        }

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            if (Text.isFarEastChar(ch)) {
                farEastCharCount++;
            }

            if (checkChar(ch) && Character.isLetterOrDigit(ch)) {
                charCount++;
                wordCount++; // each char is a word
            }
        }
    }
}
