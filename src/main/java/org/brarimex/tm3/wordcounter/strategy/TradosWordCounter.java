/*
 * Counts words and characters for a segment by joining its text, plus the equivalent text of tags
 * that have one, into one string and passing it to a counter chosen from the locale: one word per
 * letter or digit for Far East locales, ICU word boundaries for Thai, and a letter and digit run
 * state machine otherwise. The wordcounter.korean.countAsChar setting can send Korean text to the
 * western counter instead. When built with a token list, a SegmentTokenizer first classifies the
 * text, and text whose token types are non-empty and share none with the list is dropped; without
 * one, text in which WFC_NUMBER finds a match is dropped. Dropped text leaves every counter
 * unchanged, and the numeric, alphanumeric and non-word getters always return zero.
 */
package org.brarimex.tm3.wordcounter.strategy;

import com.ibm.icu.text.BreakIterator;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.configuration.tokenization.TokenizationConfigurationParser;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.Text;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.tm3.leveragesupport.SegmentTokenizer;
import org.brarimex.tm3.leveragesupport.tokenizer.SegmentTokenizerImpl;
import org.brarimex.tm3.wordcounter.WordCounterStrategy;

public class TradosWordCounter implements WordCounterStrategy {

    /**
     * Reused for every segment; cleared at the start of countSegment.
     */
    private StringBuilder _builder;

    /**
     * Default true; it only matters for Korean locales, where false routes text to the western
     * counter instead of one word per character.
     */
    private boolean _koreanCountAsChar = true;

    /**
     * Set only by the token-list constructor and only for a non-null list; its presence switches
     * every counter from the numeric-sentence skip to token-type filtering.
     */
    private SegmentTokenizer _segmentTokenizer;

    /**
     * Token types of the last text tokenized; left null without a tokenizer and not cleared by
     * reset.
     */
    private List<String> _segmentTokens;

    /**
     * Token types that allow a tokenized text to be counted.
     */
    private List<String> _tokens;

    private int charCount;

    private int farEastCharCount;

    private boolean isFarEastLocale;

    private boolean isThaiLocale;

    private Locale locale;

    private static Pattern numberPattern = Text.WFC_NUMBER;

    private int tagCount;

    /**
     * Created only for Thai locales, the only case in which countText reaches countTextThai.
     */
    private BreakIterator thaiBreakIterator;

    private int wordCount;

    public TradosWordCounter(Locale locale, Configuration config) {
        this.locale = locale;
        if (locale != null) {
            isFarEastLocale = locale.isFarEast();
            isThaiLocale = locale.isThai();
        }

        setConfiguration(config);

        //
        // Init Thai BreakIterator if needed
        //
        if (isThaiLocale && thaiBreakIterator == null) {
            // locale is non-null here because isThaiLocale is only set from it.
            thaiBreakIterator = BreakIterator.getWordInstance(locale.getJdkLocale());
        }

        // Char strategy
        _builder = new StringBuilder();
        // Reads the Korean switch, passing the field's current value of true as the default.
        _koreanCountAsChar = ConfigurationHelper.getBooleanValue(config, "wordcounter.korean.countAsChar",
                _koreanCountAsChar);
    }

    public TradosWordCounter(Locale locale, Configuration config, List<String> tokens){
        this(locale, config);
        // With a null token list no tokenizer is built and the instance behaves like one made with
        // the two-argument constructor.
        _tokens = tokens;

        if (Objects.nonNull(tokens)) {
            _segmentTokenizer = new SegmentTokenizerImpl(locale,
                    TokenizationConfigurationParser.getConfiguration(config));
        }
    }

    @Override
    public void count(List<TextHolder> segment) {
        reset();
        countSegment(segment);
    }

    @Override
    public void countText(String text) {
        if (isFarEastLocale) {
            // locale is non-null here since isFarEastLocale can only be true when it was set from
            // a locale.
            if (locale.isKorean() && !_koreanCountAsChar) {
                countTextWestern(text);
            } else {
                countTextAsian(text);
            }
        } else if (isThaiLocale) {
            countTextThai(text);
        } else {
            countTextWestern(text);
        }
    }

    @Override
    public int getCharCount() {
        return charCount;
    }

    @Override
    public int getFarEastCharCount() {
        return farEastCharCount;
    }

    @Override
    public int getNonWordCount() {
        return 0;
    }

    @Override
    public int getTagCount() {
        return tagCount;
    }

    @Override
    public List<String> getTokenTypes() {
        return _segmentTokens;
    }

    @Override
    public String getType() {
        return "trados";
    }

    @Override
    public int getWordAlphaNumericCount() {
        return 0;
    }

    @Override
    public int getWordCount() {
        return wordCount;
    }

    @Override
    public int getWordNumericCount() {
        return 0;
    }

    @Override
    public void reset() {
        wordCount = 0;
        charCount = 0;
        farEastCharCount = 0;
        tagCount = 0;
    }

    @Override
    public void setConfiguration(Configuration config) {
    }

    private void countSegment(List<TextHolder> segment) {
        _builder.setLength(0);

        for (TextHolder obj : segment) {

            if (obj instanceof TypedPlaceable) {
                TypedPlaceable tag = (TypedPlaceable) obj;

                // A tag adds its equivalent text, if any, to the counted string and is counted as
                // a tag either way; a null or empty equivalent adds nothing.
                if (StringUtils.isNotEmpty(tag.getEquivText())) {
                    _builder.append(tag.getEquivText());
                }

                tagCount++;
             } else {
                _builder.append(obj.getText());
            }
        }

        // The segment is counted as one string, so text around a tag without equivalent text joins
        // up: "foo", a tag, then "bar" gives the single word "foobar".
        countText(_builder.toString());
    }

    private void countTextAsian(String text) {
        // With a tokenizer, text with no token types is still counted, only text whose types share
        // none with the configured tokens is dropped, and the number pattern is never checked.
        if (Objects.nonNull(getSegmentTokenizer())) {
            _segmentTokens = getSegmentTokenizer().getTokenTypes(text);
            // If segment is tagged and do not contain filtered tags dont count it
            if (_segmentTokens.size() > 0 &&
                !CollectionUtils.containsAny(getTokens(), _segmentTokens)) {
                return;
            }
        } else if (Objects.isNull(getSegmentTokenizer()) && numberPattern.matcher(text).find()) {
            //
            // Skip numeric sentences
            //
            return;
        }

        for (int i = 0, max = text.length(); i < max; i++) {
            char ch = text.charAt(i);

            if (Text.isFarEastChar(ch)) {
                farEastCharCount++;
            }

            // Only letters and digits count, each as one character and one word, so spaces and
            // punctuation add to neither total.
            if (!Character.isSpaceChar(ch) && ch != '\u00a0' && Character.isLetterOrDigit(ch)) {
                charCount++;
                wordCount++; // each char is a word
            }
        }
    }

    private void countTextThai(String text) {
        if (Objects.nonNull(getSegmentTokenizer())) {
            _segmentTokens = getSegmentTokenizer().getTokenTypes(text);
            // If segment is tagged and do not contain filtered tags dont count it
            if (_segmentTokens.size() > 0 &&
                !CollectionUtils.containsAny(getTokens(), _segmentTokens)) {
                return;
            }
        } else if (Objects.isNull(getSegmentTokenizer()) && numberPattern.matcher(text).find()) {
            //
            // Skip numeric sentences
            //
            return;
        }

        String word;
        int pos;
        // After setText the iterator is on the first boundary, so each next() gives the end of the
        // span starting at oldPos; boundaries 0, 3, 4, 9 yield spans [0,3), [3,4) and [4,9).
        thaiBreakIterator.setText(text);
        int oldPos = thaiBreakIterator.current();
        int max;

        for (pos = thaiBreakIterator.current(); (pos = thaiBreakIterator.next()) != BreakIterator.DONE; oldPos = pos) {
            word = text.substring(oldPos, pos);

            // Skip if start is not digit or letter
            if (word.length() > 0 && (Character.isLetterOrDigit(word.charAt(0)))) {
                // A span of spaces or punctuation starts with neither a letter nor a digit, so it
                // adds no word.
                wordCount++;
            }

            max = word.length();
            for (int i = 0; i < max; i++) {
                char ch = word.charAt(i);

                if (Text.isFarEastChar(ch)) {
                    farEastCharCount++;
                }

                if (!Character.isSpaceChar(ch) && ch != '\u00a0' && Character.isLetterOrDigit(ch)) {
                    charCount++;
                }
            }
        }
    }

    private void countTextWestern(String text) {
        boolean isWord = false;
        boolean isNumber = false;

        if (Objects.nonNull(getSegmentTokenizer())) {
            _segmentTokens = getSegmentTokenizer().getTokenTypes(text);

            // If segment is tagged and do not contain filtered tags dont count it
            if (_segmentTokens.size() > 0 &&
                !CollectionUtils.containsAny(getTokens(), _segmentTokens)) {
                return;
            }
        } else if (Objects.isNull(getSegmentTokenizer()) && numberPattern.matcher(text).find()) {
            //
            // Skip numeric sentences
            //
            return;
        }

        for (int i = 0, max = text.length(); i < max; i++) {
            char ch = text.charAt(i);
            // Lets combining marks continue a word, so an "e" followed by a combining accent stays
            // one word.
            int chartype = Character.getType(ch);

            if (Text.isFarEastChar(ch)) {
                farEastCharCount++;
            }
            if (!Character.isSpaceChar(ch) && ch != '\u00a0') {
                charCount++;
            }
            //
            // Within a word
            //
            if (isWord) {
                if (!Character.isLetterOrDigit(ch) &&
                    ch != '/' &&
                    ch != '_' &&
                    ch != '.' &&
                    ch != ':' &&
                    ch != '@' &&
                    chartype != Character.COMBINING_SPACING_MARK &&
                    chartype != Character.NON_SPACING_MARK) {

                    wordCount++;
                    isWord = false;
                }
            } else if (isNumber) {
                //
                // Within a number
                //
                if (!Character.isLetterOrDigit(ch) &&
                    ch != '/' &&
                    ch != '_' &&
                    ch != '-' &&
                    ch != ',' &&
                    ch != '.' &&
                    ch != ':') {

                    // Numbers continue through commas, periods, colons, hyphens and letters, so
                    // "1,000.50" counts once.
                    wordCount++;
                    isNumber = false;
                }
            } else {
                //
                // Outside of word or number, so see if we need to start one
                //
                if (Character.isLetter(ch)) {
                    isWord = true;
                } else if (Character.isDigit(ch)) {
                    isNumber = true;
                }
            }
        }

        //
        // Add final word if needed
        //
        if (isWord || isNumber) {
            // Counts a word or number still open at the end of the text.
            wordCount++;
        }
    }

    // ----------------------------------------------------------------------
    // Private Methods
    // ----------------------------------------------------------------------
    private SegmentTokenizer getSegmentTokenizer() {
        return _segmentTokenizer;
    }

    private List<String> getTokens() {
        return _tokens;
    }
}
