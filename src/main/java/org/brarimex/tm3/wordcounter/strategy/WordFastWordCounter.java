package org.brarimex.tm3.wordcounter.strategy;

import com.ibm.icu.text.BreakIterator;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.Text;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.tm3.wordcounter.WordCounterStrategy;

/**
 * Designed to emulate wordfast word count strategy. The text of a segment is
 * examined character by character.
 * <p>
 * <b>Text Tokenizer</b> - In western locales a word is a run of letters and
 * digits; a '/' or a '-' between two digits does not end the word. In far-east
 * locales every letter or digit is counted as a word. Some languages do not use
 * whitespace to delimit words (eg., Thai). For these locales a break iterator
 * will be consulted to identify word boundaries. Leading and trailing
 * whitespace of a segment is not counted as characters; whitespace is
 * identified by {@link Character#isSpaceChar(char)}.
 * </p>
 *
 * @see <code><a href="http://www.unicode.org/Public/3.0-Update/PropList-3.0.0d1.txt">Unicode Whitespace Characters</a></code>
 */

public class WordFastWordCounter implements WordCounterStrategy {

    /**
     * \p{javaSpaceChar} matches what Character.isSpaceChar accepts (spaces including NBSP), not tabs or line breaks.
     */
    private static Pattern s_leadingWhite = Pattern.compile("^\\p{javaSpaceChar}+", Pattern.DOTALL);

    private static Pattern s_trailingWhite = Pattern.compile("\\p{javaSpaceChar}+$", Pattern.DOTALL);

    /**
     * Any whitespace, tabs and line breaks included: a join with none of it gets an inserted space.
     */
    private static Pattern s_leadingAnyWhite = Pattern.compile("^[\\s\\p{javaSpaceChar}]", Pattern.DOTALL);

    private static Pattern s_trailingAnyWhite = Pattern.compile("[\\s\\p{javaSpaceChar}]$", Pattern.DOTALL);

    private Locale locale;

    /** Flag for far-east locale. */
    private boolean isFarEastLocale;

    /** Flag for Thai locale. */
    private boolean isThaiLocale;

    private BreakIterator thaiBreakIterator;

    // data members
    /** Current calculated word count. */
    private int wordCount;

    /** Current calculated character count. */
    private int charCount;

    /** Current calculated far east character count. */
    private int farEastCharCount;

    /** Current calculated tag count. */
    private int tagCount;

    private StringBuilder _builder;

    public WordFastWordCounter(Locale locale, Configuration config) {
        this.locale = locale;
        if (locale != null) {
            isFarEastLocale = locale.isFarEast();
            isThaiLocale = locale.isThai();
        }
        setConfiguration(config);
        // isThaiLocale is set only from a non-null locale, so getJdkLocale() is reached only when
        // a locale exists.
        if (isThaiLocale && (thaiBreakIterator == null)) {
            thaiBreakIterator = BreakIterator.getWordInstance(locale.getJdkLocale());
        }
        // The builder is reused by every count() call, so one instance counts one segment at a
        // time.
        _builder = new StringBuilder();
    }

    @Override
    public void setConfiguration(Configuration config) {
    }

    @Override
    public String getType() {
        return "wordfast";
    }

    @Override
    public int getCharCount() {
        return charCount;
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
    public int getWordAlphaNumericCount() {
        return 0;
    }

    @Override
    public int getNonWordCount() {
        return 0;
    }

    @Override
    public int getFarEastCharCount() {
        return farEastCharCount;
    }

    @Override
    public int getTagCount() {
        return tagCount;
    }

    /**
     * Clears all counts.
     */
    @Override
    public void reset() {
        wordCount = 0;
        charCount = 0;
        farEastCharCount = 0;
        tagCount = 0;
    }

    /**
     * First, it performs a reset to clear previous count for wordcount,
     * charcount, far east character count and tag count.
     */
    @Override
    public void count(List<TextHolder> segment) {
        // countText() alone does not reset, so direct calls to it add to the previous totals.
        reset();
        countSegment(segment);
    }

    /**
     * Enumerates each TextHolder in <code>segment</code>, counting
     * TypedPlaceables as tags, and concatenating the contents of the separate
     * parts of a possibly multi-part text before counting it.
     */
    private void countSegment(List<TextHolder> segment) {
        TextHolder firstTextNode = null;
        TextHolder lastTextNode = null;
        _builder.setLength(0);
        for (TextHolder tholder : segment) {
            if (tholder instanceof TypedPlaceable) {
                TypedPlaceable tag = (TypedPlaceable) tholder;

                // the equivalent text of a tag is counted as text
                if (StringUtils.isNotEmpty(tag.getEquivText())) {
                    _builder.append(tag.getEquivText());
                }
                // A tag counts once even without equivalent text. Its text is joined with no
                // separator and takes no part in the boundary adjustments.
                tagCount++;
                continue;
            }

            if (firstTextNode == null) {
                firstTextNode = tholder;
            }

            _builder.append(tholder.getText());

            // if the boundary has trailing and leading whitespace then it
            // will compensate for the whitespace character in the prior part;
            // if the boundary has neither, then there will be an inserted
            // white space to account for between parts
            if (lastTextNode != null
                    && s_trailingWhite.matcher(lastTextNode.getText()).find()
                    && s_leadingWhite.matcher(tholder.getText()).find()) {
                // Whitespace on both sides of the join: "Hello " + " world" gives "Hello  world".
                // The western count collapses the two spaces into one char (11), and one more is
                // taken off here, giving 10.
                charCount--;
            } else if (lastTextNode != null
                    && !s_trailingAnyWhite.matcher(lastTextNode.getText()).find()
                    && !s_leadingAnyWhite.matcher(tholder.getText()).find()) {
                // Whitespace on neither side: "Hello" + "world" gives "Helloworld" (10 chars), and
                // one is added for the missing space, giving 11. Only charCount is adjusted; such
                // a join still counts as one word.
                charCount++;
            }

            lastTextNode = tholder;
        }

        countText(_builder.toString());

        // The western count counts one char for a leading whitespace run and one for a trailing
        // run; these two steps take them off. For example, "  Hi " counts 4, less 2 gives 2.
        if (firstTextNode != null && s_leadingWhite.matcher(firstTextNode.getText()).find()) {
            charCount--;
        }

        if (lastTextNode != null && s_trailingWhite.matcher(lastTextNode.getText()).find()) {
            charCount--;
        }
    }

    /**
     * Counts <code>text</code> with the far-east, Thai or western rules,
     * depending on the locale.
     */
    @Override
    public void countText(String text) {
        if (isFarEastLocale) {
            countTextAsian(text);
        } else if (isThaiLocale) {
            countTextThai(text);
        } else {
            countTextWestern(text);
        }
    }

    // Counts the words, characters and far east characters in the text
    private void countTextWestern(String text) {
        boolean isWord = false;
        char ch;
        char prevChar = (char) -1;
        int max = text.length();
        for (int i = 0; i < max; ++i) {
            ch = text.charAt(i);
            if (Text.isFarEastChar(ch)) {
                ++farEastCharCount;
            }
            if (!Character.isSpaceChar(ch) || !Character.isSpaceChar(prevChar)) {
                ++charCount;
            }
            if (isWord) {
                // && binds tighter than ||, so a '-' continues a word only between two digits,
                // while any '/' continues it. "12-34" and "and/or" are one word each, and "a-b" is
                // two.
                if (!(Character.isLetterOrDigit(ch) || (ch == '-' && Character.isDigit(prevChar))
                        && (ch == '-' && Character.isDigit(nextChar(text, i))) || ch == '/')) {
                    isWord = false;
                    ++wordCount;
                }
            } else if (Character.isLetterOrDigit(ch)) {
                isWord = true;
            }
            prevChar = ch;
        }
        if (isWord) {
            ++wordCount;
        }
    }

    private void countTextAsian(String text) {
        char ch;
        char prevChar = (char) - 1;
        int max = text.length();
        for (int i = 0; i < max; ++i) {
            ch = text.charAt(i);
            if (Text.isFarEastChar(ch)) {
                ++farEastCharCount;
            }
            // Only whitespace and letters or digits are counted here; punctuation and symbols add
            // to no count, unlike the western rule.
            if (Character.isSpaceChar(ch)) {
                // A space counts only when the preceding char is not a space, so a run of spaces
                // counts once.
                if (prevChar != -1 && !Character.isSpaceChar(prevChar)) {
                    ++charCount;
                }
            } else if (Character.isLetterOrDigit(ch)) {
                charCount++;
                wordCount++; // They count a word as a char in Asian languages
            }
            prevChar = ch;
        }
    }

    private void countTextThai(String text) {
        int oldPos;
        int pos;
        thaiBreakIterator.setText(text);
        // After setText the iterator is on the first boundary; each next() gives the end of the
        // following piece.
        pos = oldPos = thaiBreakIterator.current();
        while ((pos = thaiBreakIterator.next()) != BreakIterator.DONE) {
            String word = text.substring(oldPos, pos);
            // A piece counts as a word only when it starts with a letter or digit, so whitespace
            // and punctuation pieces add no word.
            if (word.length() > 0 && Character.isLetterOrDigit(word.charAt(0))) {
                wordCount++;
            }

            char ch;
            // prevChar restarts for each piece, so runs of spaces are collapsed only inside one
            // piece.
            char prevChar = (char) -1;
            int max = word.length();
            for (int i = 0; i < max; ++i) {
                ch = word.charAt(i);
                if (Text.isFarEastChar(ch)) {
                    ++farEastCharCount;
                }
                if (Character.isSpaceChar(ch)) {
                    if (prevChar != -1 && !Character.isSpaceChar(prevChar)) {
                        ++charCount;
                    }
                } else if (Character.isLetterOrDigit(ch)) {
                    charCount++;
                }
                prevChar = ch;
            }
            oldPos = pos;
        }
    }

    private char nextChar(String text, int index) {
        char ch = (char) - 1;
        if (text.length() > index + 1) {
            ch = text.charAt(index + 1);
        }
        return ch;
    }
}
