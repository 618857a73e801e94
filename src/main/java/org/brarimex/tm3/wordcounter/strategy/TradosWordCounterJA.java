/*
 * Adds to the inherited totals: each character accepted by isKatakanaHalfWidthCharacter,
 * isCharacter or isJapaneseWord is a word by itself, while runs of digits and Latin letters form
 * single words. A run is counted when such a one-character word follows it, at white space or a
 * CJK punctuation symbol, or at the end of the text; other characters neither start nor end a run.
 * countText applies no number or token filtering and does not reset the totals.
 */
package org.brarimex.tm3.wordcounter.strategy;

import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.Text;

public class TradosWordCounterJA extends AbstractTradosWordCounter {

    public TradosWordCounterJA(Locale locale, Configuration config) {
        // The locale is not passed on here, unlike in the three-argument form.
        super(config);
    }

    public TradosWordCounterJA(Locale locale, Configuration config, List<String> tokens){
        super(locale, config, tokens);
    }

    @Override
    public void countText(String text) {
        boolean isWord = false;

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            boolean isFarEast = Text.isFarEastChar(ch);

            if (isFarEast) {
                farEastCharCount++;
            }

            if (!isWhiteSpace(ch)) {
                charCount++;
            }

            if (isKatakanaHalfWidthCharacter(ch) || isCharacter(ch) || isJapaneseWord(ch)) {
                if (isWord) {
                    wordCount++;
                    isWord = false;
                }

                wordCount++;
            } else if (Character.isDigit(ch) || isLatinLetter(ch)) {
                isWord = true; // set this only when word characters
            } else if (isWord && (isWhiteSpace(ch) || CJK_PUNCTUATIONS_AND_SYMBOLS.contains(ch))) {
                wordCount++;
                isWord = false;
            }
        }

        if (isWord) {
            wordCount++;
        }
    }

    // Full-width Latin letters and digits
    private boolean isFullWidthCharacter(final int c) {
        return (c >= 0xFF21 && c <= 0xFF3A) || (c >= 0xFF41 && c <= 0xFF5A) || (c >= 0xFF10 && c <= 0xFF19);
    }

    private boolean isJapaneseWord(final int c) {
        // A character in any of these inclusive ranges is a word on its own, so "12" followed by
        // U+3300 gives 2 words.
        return isFullWidthCharacter(c) ||
               (c >= 0x3300 && c <= 0x33FF) ||
               (c >= 0x2460 && c <= 0x24FF) ||
               (c >= 0x2150 && c <= 0x218F);
    }
}
