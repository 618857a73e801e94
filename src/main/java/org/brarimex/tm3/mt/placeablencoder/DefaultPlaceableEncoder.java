/*
 * Replaces markup placeables and entities in a segment with numbered tokens of the form <br
 * id='n'>, keeping the originals in the inherited lookup map, and restores them after translation.
 * Encoding relies on the base class's token format and spacing logic and supplies only the prefix
 * and suffix maps that hold whitespace stripped from around each token. Decoding matches the base
 * TAG_PATTERN, reads the number from group 1 and substitutes prefix, placeable and suffix. The
 * same instance must do both steps.
 */
package org.brarimex.tm3.mt.placeablencoder;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;

public class DefaultPlaceableEncoder extends AbstractPlaceableEncoder {

    private Map<String, String> _prefixMap = new HashMap<String, String>(8);

    private Map<String, String> _suffixMap = new HashMap<String, String>(8);

    @Override
    public String decodePlaceables(String targetText) {

        if (StringUtils.isEmpty(targetText)) {

            return targetText;
        }

        Matcher tagMatcher = TAG_PATTERN.matcher(targetText);

        StringBuffer buffer = new StringBuffer();

        while (tagMatcher.find()) {

            // Group 1 is the token's digits, matching the String.valueOf keys written by
            // encodePlaceables.
            String id = tagMatcher.group(1);

            String preffix = StringUtils.EMPTY;

            if (getPrefixMap().containsKey(id)) {

                preffix = getPrefixMap().get(id);
            }

            String suffix = StringUtils.EMPTY;

            if (getSuffixMap().containsKey(id)) {

                suffix = getSuffixMap().get(id);
            }

            String placeable = StringUtils.defaultString(getLookupMap().get(id));

            StringBuffer temporary = new StringBuffer();

            temporary.append(preffix);
            temporary.append(placeable);
            temporary.append(suffix);

            // quoteReplacement stops a $ or \ inside the placeable from being read as a group
            // reference.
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

            // The counter belongs to the instance and is not restarted per call, so ids keep
            // rising over successive segments.
            int index = getAndIncrementIndex();
            String tag = String.format(TAG_FORMAT, index);

            matcher.appendReplacement(buffer, Matcher.quoteReplacement(tag));

            String placeable = matcher.group();
            String key = String.valueOf(index);

            getLookupMap().put(key, placeable);
        }

        matcher.appendTail(buffer);

        return setSpacesAroundTags(buffer);
    }

    @Override
    protected Map<String, String> getPrefixMap() {

        return _prefixMap;
    }

    @Override
    protected Map<String, String> getSuffixMap() {

        return _suffixMap;
    }
}
