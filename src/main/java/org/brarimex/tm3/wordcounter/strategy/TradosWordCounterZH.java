/*
 * Adds to the inherited totals the same way as TradosWordCounterJA but without its extra ranges:
 * only characters accepted by isKatakanaHalfWidthCharacter or isCharacter count as words on their
 * own, while runs of digits and Latin letters form single words ended by white space, a CJK
 * punctuation symbol or the end of the text.
 */
package org.brarimex.tm3.wordcounter.strategy;

import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.Text;
import org.brarimex.tm3.wordcounter.WordCounterStrategy;

public class TradosWordCounterZH extends AbstractTradosWordCounter implements WordCounterStrategy {

    public TradosWordCounterZH(Locale locale, Configuration config) {
        super(config);
    }

    public TradosWordCounterZH(Locale locale, Configuration config, List<String> tokens){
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

            // "12", then a character accepted here, then "34" gives 3 words: the open run is
            // counted first, then the character itself, then the last run after the loop.
            if (isKatakanaHalfWidthCharacter(ch) || isCharacter(ch)) {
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
}
