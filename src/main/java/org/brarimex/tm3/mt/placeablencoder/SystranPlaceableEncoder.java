/*
 * Encodes placeables as numbered <br id='n'> tokens for Systran and restores them in the
 * translation, using the base lookup map, counter and spacing logic with this class's prefix and
 * suffix maps. Before tokens are resolved, decodePlaceables removes the first occurrence of the
 * Content-Type meta line held in HTML_TAG, so that line does not stay in the decoded text.
 * Encoding and decoding must use the same instance.
 */
package org.brarimex.tm3.mt.placeablencoder;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;

public class SystranPlaceableEncoder extends AbstractPlaceableEncoder {

    /**
     * Used as a regex by replaceFirst; it holds no metacharacters, so it matches only this exact
     * text, including the surrounding newlines.
     */
    private static final String HTML_TAG = "\n" + "<meta http-equiv=\"Content-Type\" content=\"text/html; "
            + "charset=UTF-8\">\n";

    private static final String EMPTY = "";

    private Map<String, String> _prefixMap;

    private Map<String, String> _suffixMap = new HashMap<String, String>(8);

    public SystranPlaceableEncoder() {

        _prefixMap = new HashMap<String, String>(8);
    }

    @Override
    public String decodePlaceables(String targetText) {

        if (StringUtils.isEmpty(targetText)) {

            return targetText;
        }

        // Only the first occurrence is removed, and a variant with other spacing or attribute
        // order is left in place.
        targetText = removeHtmlTag(targetText);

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

            // A missing id gives an empty placeable.
            String placeable = StringUtils.defaultString(getLookupMap().get(id));

            StringBuffer temporary = new StringBuffer();

            temporary.append(preffix);
            temporary.append(placeable);
            temporary.append(suffix);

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

            // Ids are drawn from the per-instance counter, so numbering continues across calls.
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

    private String removeHtmlTag(String targetText) {

        return targetText.replaceFirst(HTML_TAG, EMPTY);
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
