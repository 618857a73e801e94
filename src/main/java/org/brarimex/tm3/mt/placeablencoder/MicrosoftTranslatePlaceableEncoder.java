/*
 * Encodes placeables as numbered <br id='n'> tokens for Microsoft Translator and restores them
 * afterwards, using the base lookup map, counter and spacing logic. The base whitespace scans
 * treat a tab, the first character of MICROSOFT_SPECIAL_CASE, like a space, so tabs next to a
 * token also go into the prefix and suffix maps. Decoding does no space trimming before
 * substitution. Public setters let a caller replace the prefix and suffix maps that decoding
 * reads.
 */
package org.brarimex.tm3.mt.placeablencoder;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;

public class MicrosoftTranslatePlaceableEncoder extends AbstractPlaceableEncoder {

    private Map<String, String> _prefixMap;

    private Map<String, String> _suffixMap = new HashMap<String, String>(8);

    public MicrosoftTranslatePlaceableEncoder() {

        _prefixMap = new HashMap<String, String>(8);
    }

    @Override
    public String decodePlaceables(String targetText) {

        if (StringUtils.isEmpty(targetText)) {

            return targetText;
        }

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

            // An id not in the lookup map yields an empty placeable.
            String placeable = StringUtils.defaultString(getLookupMap().get(id));

            StringBuffer temporary = new StringBuffer();

            temporary.append(preffix);
            temporary.append(placeable);
            temporary.append(suffix);

            // getEncodedValue re-reads the maps and joins prefix, placeable and suffix;
            // quoteReplacement keeps $ and \ literal.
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
        int index = 0;

        while (matcher.find()) {

            // Ids continue from the instance counter across calls, so entries from earlier
            // segments stay in the maps and are not overwritten.
            index = getAndIncrementIndex();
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
    public Map<String, String> getPrefixMap() {

        return _prefixMap;
    }

    @Override
    public Map<String, String> getSuffixMap() {

        return _suffixMap;
    }

    public void setPrefixMap(Map<String, String> prefixMap) {

        _prefixMap = prefixMap;
    }

    public void setSuffixMap(Map<String, String> suffixMap) {

        _suffixMap = suffixMap;
    }
}
