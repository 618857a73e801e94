/*
 * Swaps inline markup and character entities in a segment for numbered quoted tokens such as "x0_"
 * before text goes to DeepL, and swaps them back in the translation. encodePlaceables stores each
 * matched placeable in the inherited lookup map under its number, then setSpacesAroundTags moves
 * the whitespace next to each token into the prefix and suffix maps. decodePlaceables first drops
 * single spaces the engine puts around tokens, then replaces each token with prefix, original
 * placeable and suffix. Encoding and decoding must run on the same instance, since the counter and
 * all three maps live on it.
 */
package org.brarimex.tm3.mt.placeablencoder;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class DeeplPlaceableEncoder extends AbstractPlaceableEncoder {

    /**
     * Hides the base TAG_FORMAT, so encodePlaceables here emits quoted tokens like "x3_" instead
     * of <br id='3'>.
     */
    private static final String TAG_FORMAT = "\"x%d_\"";

    /**
     * Also hides the base pattern; it allows whitespace inside the quotes and either case of x,
     * and captures the number as group 1.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("\"[\\s]*x(\\d+)_[\\s]*\"",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * A single space; removeUnnecessarySpaces trims at most one of these on each side of a token.
     */
    private static final String EMPTY = " ";

    private Map<String, String> _prefixMap = new HashMap<String, String>(8);

    private Map<String, String> _suffixMap = new HashMap<String, String>(8);

    @Override
    public String decodePlaceables(String targetText) {

        if (StringUtils.isEmpty(targetText)) {

            return targetText;
        }

        // Runs before lookup so spaces the engine added around tokens are not doubled by the
        // recorded prefix and suffix. Example: Hello "x0_" world becomes Hello"x0_"world, which
        // then decodes to Hello <ph>x</ph> world using the stored " " prefix and suffix.
        targetText = removeUnnecessarySpaces(targetText);

        Matcher tagMatcher = TAG_PATTERN.matcher(targetText);

        StringBuffer buffer = new StringBuffer();

        while (tagMatcher.find()) {

            String id = tagMatcher.group(1);

            String preffix = StringUtils.EMPTY;

            if (getPrefixMap().containsKey(id)) {

                preffix = getPrefixMap().get(id);
            }

            String suffix = StringUtils.EMPTY;

            if (getSuffixMap().containsKey(id)) {

                suffix = getSuffixMap().get(id);
            }

            // An id with no lookup entry, such as a token this instance never produced, yields an
            // empty placeable.
            String placeable = StringUtils.defaultString(getLookupMap().get(id));

            StringBuffer temporary = new StringBuffer();

            temporary.append(preffix);
            temporary.append(placeable);
            temporary.append(suffix);

            // getEncodedValue rebuilds prefix, placeable and suffix from the same maps;
            // quoteReplacement keeps any $ or \ in the placeable literal.
            tagMatcher.appendReplacement(buffer, Matcher.quoteReplacement(getEncodedValue(id)));
        }

        tagMatcher.appendTail(buffer);

        return buffer.toString();
    }

    @Override
    public String encodePlaceables(String sourceText) {

        if (StringUtils.isEmpty(sourceText)) {

            return sourceText;
        }

        Matcher matcher = PLACEABLE_PATTERN.matcher(sourceText);
        StringBuffer buffer = new StringBuffer();

        while (matcher.find()) {

            // Numbers come from the instance-wide counter, so a second call continues at the next
            // id rather than 0 and keys stay unique across segments.
            int index = getAndIncrementIndex();
            String tag = String.format(TAG_FORMAT, index);

            // appendReplacement copies the text since the previous match plus the token;
            // appendTail below adds the rest.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(tag));

            String placeable = matcher.group();
            String key = String.valueOf(index);

            getLookupMap().put(key, placeable);
        }

        matcher.appendTail(buffer);

        return setSpacesAroundTags(buffer);
    }

    private String removeUnnecessarySpaces(String targetText) {

        Matcher matcher = TAG_PATTERN.matcher(targetText);
        StringBuffer buffer = new StringBuffer();

        int index = 0, end = 0;

        while (matcher.find()) {

            int start = matcher.start();

            end = matcher.end();

            // An empty buffer means this is the first token, since every pass appends a non-empty
            // token; text before it loses only a trailing space.
            if (buffer.length() == 0) {

                String beforeTag = targetText.substring(0, start);

                if (beforeTag.endsWith(EMPTY)) {

                    beforeTag = beforeTag.substring(0, beforeTag.length() - 1);
                }

                buffer.append(beforeTag);

            } else {

                // Text between the previous token's end and this one loses one space at each end.
                String betweentags = targetText.substring(index, start);

                if (betweentags.endsWith(EMPTY)) {

                    betweentags = betweentags.substring(0, betweentags.length() - 1);
                }

                if (betweentags.startsWith(EMPTY)) {

                    betweentags = betweentags.substring(1);
                }

                buffer.append(betweentags);
            }

            String tag = targetText.substring(start, end);

            buffer.append(tag);

            index = end;
        }

        // end stays 0 when no token matched, so the tail step is skipped and the input is returned
        // unchanged below.
        if (end > 0) {

            String suffix = targetText.substring(end, targetText.length());

            if (suffix.startsWith(EMPTY)) {

                suffix = suffix.substring(1);
            }

            buffer.append(suffix);
        }

        if (buffer.length() == 0) {

            buffer.append(targetText);
        }

        return buffer.toString();
    }

    @Override
    protected Map<String, String> getPrefixMap() {

        return _prefixMap;
    }

    @Override
    protected Map<String, String> getSuffixMap() {

        return _suffixMap;
    }

    /**
     * Overridden because the base method's TAG_PATTERN resolves statically to the <br id> pattern
     * and would find no quoted tokens here; apart from that the steps are the same.
     */
    @Override
    protected String setSpacesAroundTags(StringBuffer buffer) {

        StringBuffer result = new StringBuffer();

        Matcher tagMatcher = TAG_PATTERN.matcher(buffer.toString());

        char[] bufferAsString = buffer.toString().toCharArray();

        int position = 0, startTagPosition = 0, endTagPosition = 0, index = 0;

        char[] betweenTags = null;

        boolean foundTag = false;

        while (tagMatcher.find()) {

            foundTag = true;

            startTagPosition = tagMatcher.start();

            // From the second token on, betweenTags holds the text since the previous token, so
            // addPrefix records no prefix when that text is only spaces or tabs, which were
            // already stored as the previous suffix.
            if (index > 0) {

                betweenTags = getBetweenTags(bufferAsString, endTagPosition, startTagPosition);
            }

            endTagPosition = tagMatcher.end();

            addPrefix(bufferAsString, position, startTagPosition, betweenTags, result, index);

            result.append(tagMatcher.group());

            position = addSuffix(endTagPosition, bufferAsString, index);

            index++;
        }

        // index now names the last token, so addLastSuffix stores trailing whitespace under that
        // id and appends the rest of the text.
        index--;

        if (endTagPosition < bufferAsString.length) {

            addLastSuffix(result, endTagPosition, bufferAsString, index);
        }

        return foundTag ? result.toString() : buffer.toString();
    }
}
