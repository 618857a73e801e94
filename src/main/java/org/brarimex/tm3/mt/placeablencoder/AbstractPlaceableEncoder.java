package org.brarimex.tm3.mt.placeablencoder;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Swaps placeables for numbered tokens before translation and puts them back afterwards. The
 * whitespace on each side of a token is cut out of the text and kept in the prefix and suffix
 * maps, so decoding restores it together with the placeable. Decoding can restore only what this
 * instance recorded or was given.
 */
public abstract class AbstractPlaceableEncoder {

    /**
     * Alternatives are tried in order at each position. First comes a paired tag with its content,
     * ended by the first closing tag of the same name, so the inner text becomes part of the
     * token. Then come a self-closing tag and a numeric or named character reference. Last comes
     * an opener of these names with no closing tag, taken up to the nearest "/>". DOTALL lets a
     * match span line breaks.
     */
    protected static final Pattern PLACEABLE_PATTERN = Pattern.compile(
            "<(bpt|ept|it|ph|g|ut|ex|bx)(>|[^>]*?[^/]>)(.*?)</(\\1)>|" + "<(bx|ex|it|ph|x|ut)[^>]*?/>|" + "\\&#[0-9]+;|"
                    + "\\&[a-zA-Z]+;|" + "<(bpt|ept|it|ph|g|ut|ex|bx)(.*?)(/>)",
            Pattern.DOTALL);

    protected static final String TAG_FORMAT = "<br id='%d'>";

    /**
     * Group 1 holds the id digits, which key the lookup, prefix and suffix maps. Because this
     * field is static, setSpacesAroundTags below always uses it, even in a subclass that declares
     * its own TAG_PATTERN. Such a subclass must override that method.
     */
    public static final Pattern TAG_PATTERN = Pattern.compile("<br\\sid[^>]*?(\\d+)[^>]*?>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Only the tab is used, through charAt(0). Character.isSpaceChar is false for a tab, so the
     * tab is tested separately wherever whitespace beside a token is measured.
     */
    protected static final String MICROSOFT_SPECIAL_CASE = "\t ";

    protected static final String DELETE_SUFFIX = "-1";

    /**
     * Used to restore original values of the placeables.
     */
    private Map<String, String> _lookupMap = new HashMap<String, String>(8);

    /**
     * This counter is never reset. A reused instance keeps counting, and its lookup map keeps
     * earlier entries.
     */
    private int _currentIndex = 0;

    protected AbstractPlaceableEncoder() {
    }

    /**
     * Replaces all placeables within source string with a tokens.
     * 
     * @param sourceText
     *            - The source string.
     * @return A processed text with a tokens.
     */
    public abstract String encodePlaceables(String sourceText);

    /**
     * Replaces all placeables within target string.
     * 
     * @param targetText
     *            - The target string.
     * @return A processed text.
     */
    public abstract String decodePlaceables(String targetText);

    /**
     * Adds last suffix.
     * 
     * @param result
     *            - The encoding text with a tokens.
     * @param endTagPosition
     *            - The end position of the last tag.
     * @param bufferAsString
     *            - The array of source characters with a tokens.
     * @param index
     *            - The index of the tag.
     */
    protected void addLastSuffix(StringBuffer result, int endTagPosition, char[] bufferAsString, int index) {

        // Stores the whitespace run after the last token as its suffix. Then copies everything
        // after that run to result; the run itself is left out.
        int position = endTagPosition;
        StringBuffer suffix = new StringBuffer();

        for (int i = endTagPosition; i < bufferAsString.length && (Character.isSpaceChar(bufferAsString[i])
                || bufferAsString[i] == MICROSOFT_SPECIAL_CASE.charAt(0)); i++) {

            position = i + 1;
            suffix.append(bufferAsString[i]);
        }

        if (position > endTagPosition) {

            getSuffixMap().put(String.valueOf(index), suffix.toString());
        }

        if (position < bufferAsString.length) {

            for (int i = position; i < bufferAsString.length; i++) {

                result.append(bufferAsString[i]);
            }
        }
    }

    /**
     * Adds preffix.
     * 
     * @param bufferAsString
     *            - The array of the source characters with a tokens.
     * @param position
     *            - The current position.
     * @param startTagPosition
     *            - The position of the current tag.
     * @param betweenTags
     *            - The characters between tags.
     * @param result
     *            - The encoding text with a tokens.
     * @param index
     *            - The index of the tag.
     */
    protected void addPrefix(char[] bufferAsString, int position, int startTagPosition, char[] betweenTags,
            StringBuffer result, int index) {

        // Copies text from position up to the token, leaving out the whitespace run just before
        // the token, which becomes the token's prefix. position is where the previous token's
        // suffix ended, so whitespace already stored as a suffix is never scanned again.
        int current = 0;
        StringBuffer prefix = new StringBuffer();

        // The scan runs backwards, so the run is collected in reverse and flipped before storing.
        // For example, tab then space before a token is read as space, tab and stored as tab,
        // space.
        for (int i = startTagPosition - 1; i >= position && (Character.isSpaceChar(bufferAsString[i])
                || bufferAsString[i] == MICROSOFT_SPECIAL_CASE.charAt(0)); i--) {

            prefix.append(bufferAsString[i]);
            current++;
        }

        // A gap made only of whitespace is kept once, as the previous token's suffix. For the
        // first token betweenTags is null, so its prefix is always recorded.
        if (current > 0 && shoudAddPreffix(betweenTags)) {

            getPrefixMap().put(String.valueOf(index), StringUtils.reverse(prefix.toString()));
        }

        if (position < (startTagPosition - current)) {

            for (int i = position; i < (startTagPosition - current); i++) {

                result.append(bufferAsString[i]);
            }
        }
    }

    /**
     * Adds suffix.
     * 
     * @param endTagPosition
     *            - The end position of the current tag.
     * @param bufferAsString
     *            - The array of source characters with a tokens.
     * @param index
     *            - The index of the tag.
     * @return The position next the tag.
     */
    protected int addSuffix(int endTagPosition, char[] bufferAsString, int index) {

        // Returns the index just past the whitespace after the token. The next addPrefix copies
        // from there, so this run is not repeated in the text.
        int position = endTagPosition;
        StringBuffer suffix = new StringBuffer();

        for (int i = endTagPosition; i < bufferAsString.length && (Character.isSpaceChar(bufferAsString[i])
                || bufferAsString[i] == MICROSOFT_SPECIAL_CASE.charAt(0)); i++) {

            position = i + 1;
            suffix.append(bufferAsString[i]);
        }

        if (position > endTagPosition) {

            getSuffixMap().put(String.valueOf(index), suffix.toString());
        }

        return position;
    }

    /**
     * Gets the characters between two tags.
     * 
     * @param bufferAsString
     *            - The array of the source string characters with a tokens.
     * @param start
     *            - The position from the beginning of the search.
     * @param end
     *            - The position where the search ends.
     * @return The characters between two tags.
     */
    protected char[] getBetweenTags(char[] bufferAsString, int start, int end) {

        // end must not be less than start, or the array size is negative. setSpacesAroundTags
        // always passes the previous token's end and the next token's start.
        char[] result = new char[end - start];

        for (int i = start, count = 0; i < end; i++, count++) {

            result[count] = bufferAsString[i];
        }

        return result;
    }

    /**
     * Verifies whether add prefix or not.
     * 
     * @param betweenTags
     *            - The characters between two tags.
     * @return The true value if add prefix; otherwise - false.
     */
    private boolean shoudAddPreffix(char[] betweenTags) {

        if (betweenTags == null || betweenTags.length == 0) {

            return true;
        }

        for (int i = 0; i < betweenTags.length; i++) {

            char c = betweenTags[i];

            if (!Character.isSpaceChar(c) && c != MICROSOFT_SPECIAL_CASE.charAt(0)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Gets the index of the current tag and increment it.
     * 
     * @return The index of the current tag.
     */
    protected int getAndIncrementIndex() {

        // Returns the value before incrementing, so the first token of a fresh instance is 0.
        return _currentIndex++;
    }

    /**
     * Gets the index of the current tag.
     * 
     * @return The index of the tag.
     */
    protected int getCurrentIndex() {

        return _currentIndex;
    }

    /**
     * Gets the encoded value.
     * 
     * @param index
     *            - The index of the tag.
     * @return An encoded string.
     */
    protected String getEncodedValue(String index) {

        // Rebuilds one token as prefix + original placeable + suffix. Missing parts are empty, so
        // an id that was never recorded is replaced by an empty string.
        String preffix = StringUtils.EMPTY;

        if (getPrefixMap().containsKey(index)) {

            preffix = getPrefixMap().get(index);
        }

        String suffix = StringUtils.EMPTY;

        if (getSuffixMap().containsKey(index)) {

            suffix = getSuffixMap().get(index);
        }

        String placeable = StringUtils.defaultString(getLookupMap().get(index));

        StringBuffer temporary = new StringBuffer();

        temporary.append(preffix);
        temporary.append(placeable);
        temporary.append(suffix);

        return temporary.toString();
    }

    /**
     * Gets the look up map.
     * 
     * @return The map of the placeables.
     */
    protected Map<String, String> getLookupMap() {

        return _lookupMap;
    }

    /**
     * Gets the preffix map.
     * 
     * @return The map of spaces before the tags.
     */
    protected abstract Map<String, String> getPrefixMap();

    /**
     * Gets the suffix map.
     * 
     * @return The map of spaces after the tags.
     */
    protected abstract Map<String, String> getSuffixMap();

    /**
     * Sets the look up map.
     * 
     * @param lookupMap
     *            - The map of the placeables.
     */
    protected void setLookupMap(Map<String, String> lookupMap) {

        _lookupMap = lookupMap;
    }

    /**
     * Sets space around the tags.
     * 
     * @param buffer
     *            - The buffer of the source string with a tokens.
     * @return The string with spaces.
     */
    protected String setSpacesAroundTags(StringBuffer buffer) {

        // Strips the whitespace beside every token and records it under the token's order in this
        // text, counted from 0. Example: "Hi <br id='0'> there" gives "Hi<br id='0'>there", with
        // prefix "0" -> " " and suffix "0" -> " ".
        StringBuffer result = new StringBuffer();

        Matcher tagMatcher = TAG_PATTERN.matcher(buffer.toString());

        char[] bufferAsString = buffer.toString().toCharArray();

        int position = 0, startTagPosition = 0, endTagPosition = 0, index = 0;

        char[] betweenTags = null;

        boolean foundTag = false;

        while (tagMatcher.find()) {

            foundTag = true;

            startTagPosition = tagMatcher.start();

            if (index > 0) {

                betweenTags = getBetweenTags(bufferAsString, endTagPosition, startTagPosition);
            }

            endTagPosition = tagMatcher.end();

            addPrefix(bufferAsString, position, startTagPosition, betweenTags, result, index);

            result.append(tagMatcher.group());

            position = addSuffix(endTagPosition, bufferAsString, index);

            index++;
        }

        // After the loop, index is one past the last token; this steps back to it. With no token
        // found it becomes -1, and the rebuilt text is discarded below.
        index--;

        // Without this step, the text after the last token's trailing whitespace would be lost.
        if (endTagPosition < bufferAsString.length) {

            addLastSuffix(result, endTagPosition, bufferAsString, index);
        }

        return foundTag ? result.toString() : buffer.toString();
    }
}
