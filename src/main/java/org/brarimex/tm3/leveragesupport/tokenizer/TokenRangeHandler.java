/*
 * Finds typed token spans (offsets, text and type name) in a sentence that may contain markup tags
 * written with '<' and '>'. findRanges uses findTagStart and findTagEnd to split the sentence into
 * runs of text between tags. findRangesFromText then scans each run with every configured
 * recognizer and keeps the longest prefix match at each position. Each TokenRange's offsets point
 * into the whole sentence, not into the run. Each custom regex gets its own OneRegexTokenStream,
 * so every custom token reports its own name and match length.
 */
package org.brarimex.tm3.leveragesupport.tokenizer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.configuration.tokenization.TokenizationConfiguration;
import org.brarimex.tm3.leveragesupport.tokenizer.stream.CurrencyTokenStream;
import org.brarimex.tm3.leveragesupport.tokenizer.stream.DateTokenStream;
import org.brarimex.tm3.leveragesupport.tokenizer.stream.NumberTokenStream;
import org.brarimex.tm3.leveragesupport.tokenizer.stream.OneRegexTokenStream;
import org.brarimex.tm3.leveragesupport.tokenizer.stream.PercentageTokenStream;
import org.brarimex.tm3.leveragesupport.tokenizer.stream.TokenStream;

public class TokenRangeHandler {

    /**
     * Mutable span record in which start is inclusive and end is exclusive, so text equals
     * sentence.substring(start, end).
     */
    public static class TokenRange {
        int end;
        int start;
        String text;
        String tokenType;

        TokenRange() {

        }

        public int getEnd() {
            return end;
        }

        public int getStart() {
            return start;
        }

        public String getText() {
            return text;
        }

        public String getTokenType() {
            return tokenType;
        }

        public void setEnd(final int end) {
            this.end = end;
        }

        public void setStart(final int start) {
            this.start = start;
        }

        public void setText(final String text) {
            this.text = text;
        }

        public void setTokenType(final String tokenType) {
            this.tokenType = tokenType;
        }

        @Override
        public String toString() {
            return "TokenRange{" + "end=" + end + ", start=" + start + ", text='" + text + '\'' + ", tokenType='"
                    + tokenType + '\'' + '}';
        }
    }

    private static final char BEGIN_TAG = '<';
    private static final char END_TAG = '>';

    private static final char ESCAPE = '/';

    private static final Log LOGGER = LogFactory.getLog(TokenRangeHandler.class);

    /**
     * Built once by the constructor; its order decides which stream keeps an equal-length match in
     * findRangesFromText.
     */
    private List<TokenStream> tokenStream;

    public TokenRangeHandler(final Locale locale, final TokenizationConfiguration configuration) {
        initTokenStreamFromConfiguration(configuration, locale);
    }

    public List<TokenRange> findRanges(final String sentence) {
        final List<TokenRange> result = new ArrayList<>();

        int index = 0;
        while (index < sentence.length()) {
            final int start = index;
            // nextIndex is the next '<' at or after index, or the sentence length; when it equals
            // index, the run begins with a tag, which is skipped first.
            int nextIndex = findTagStart(index, sentence);
            if (nextIndex == index) {
                // Example "a </b> 5": the first pass reads "a " at 0 and stops at 2. The second
                // finds '<' at 2, findTagEnd returns 6, and the run " 5" is read from offset 6 to
                // the end.
                index = findTagEnd(index, sentence);
                nextIndex = findTagStart(index, sentence);

            }

            final String text = sentence.substring(index, nextIndex);
            // An empty run right after a skipped tag needs no scan, because index has already
            // moved past the tag.
            if (StringUtils.isEmpty(text)) {
                if (index == start) {
                    // unclosed tag: step over the '<' so the loop moves on
                    index++;
                }
                continue;
            }

            final List<TokenRange> ranges = findRangesFromText(text, index, sentence);
            result.addAll(ranges);

            index = nextIndex;
        }

        return result;
    }

    /**
     * At each position the longest positive match wins, and on equal length the stream added first
     * keeps it. After a match the index moves to the character right after the token, which is
     * then tried as the next token start.
     */
    private List<TokenRange> findRangesFromText(final String text, final int currentIndex, final String sentence) {
        final List<TokenRange> result = new ArrayList<>();
        int index = 0;
        while (index < text.length()) {
            final String sub = text.substring(index);
            int indexRange = 0;
            String type = null;

            for (final TokenStream stream : tokenStream) {
                final int temp = stream.findEndRange(sub);
                // A result of -1 or 0 never beats the starting 0, so a stream that does not match,
                // or that keeps the default findEndRange, yields no token.
                if (temp > indexRange) {
                    indexRange = temp;
                    type = stream.getTokenName();
                }
            }

            if (indexRange > 0) {
                final TokenRange range = new TokenRange();
                // Offsets move into sentence coordinates: with currentIndex 6, index 1 and a match
                // length of 1, the range covers 7 to 8.
                range.setEnd(currentIndex + index + indexRange);
                range.setStart(currentIndex + index);
                range.setText(sentence.substring(currentIndex + index, currentIndex + index + indexRange));
                range.setTokenType(type);
                result.add(range);
                index += indexRange;
                LOGGER.info(String.format("Token found %s, start %s, end %s, type  %s, in %s", range.getText(),
                        range.getStart(), range.getEnd(), range.tokenType, sentence));
            } else {
                // No recognizer matched at this position, so the next character is tried as a
                // token start.
                index++;
            }
        }

        return result;
    }

    /**
     * Returns the position just after the first '>' that follows a '/' placed directly after a '<'
     * or directly before a '>'. It searches from start to the end of the sentence and returns
     * start when no such '/' exists.
     */
    private int findTagEnd(int start, final String sentence) {

        final char[] array = sentence.toCharArray();
        // findRanges calls this only where sentence[start] is '<', so a '/' can only be found at i
        // > start, and array[i - 1] stays within the array.
        for (int i = start; i < array.length; i++) {
            if (array[i] == ESCAPE && (array[i - 1] == BEGIN_TAG || (i + 1 < array.length && array[i + 1] == END_TAG))) {
                for (int j = i; j < array.length; j++) {
                    if (array[j] == END_TAG) {
                        return j + 1;
                    }
                }
            }
        }

        return start;
    }

    /**
     * Returns the index of the first '<' at or after start, or the sentence length when there is
     * none; findRanges uses that length as the end of the last run.
     */
    private int findTagStart(final int start, final String sentence) {

        for (int i = start; i < sentence.length(); i++) {
            if (sentence.charAt(i) == BEGIN_TAG) {
                return i;
            }
        }

        return sentence.length();
    }

    /**
     * Streams are added as number, percentage, currency, date-time, then one per custom regex in
     * configuration order; this order settles equal-length matches.
     */
    private void initTokenStreamFromConfiguration(final TokenizationConfiguration configuration, final Locale locale) {
        tokenStream = new ArrayList<>();

        if (configuration.isNumberEnabled()) {
            tokenStream.add(new NumberTokenStream());
        }
        if (configuration.isPercentageEnabled()) {
            tokenStream.add(new PercentageTokenStream());
        }
        if (configuration.isCurrencyEnabled()) {
            tokenStream.add(new CurrencyTokenStream(locale));
        }
        if (configuration.isDatetimeEnabled()) {
            tokenStream.add(new DateTokenStream());
        }
        if (CollectionUtils.isNotEmpty(configuration.getRegexpCustomTokens())) {
            configuration.getRegexpCustomTokens()
                    .forEach(regexpCustomToken -> tokenStream.add(new OneRegexTokenStream(regexpCustomToken)));
        }
    }
}
