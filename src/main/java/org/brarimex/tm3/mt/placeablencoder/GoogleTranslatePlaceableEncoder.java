/*
 * Encodes placeables as numbered <br id='n'> tokens for Google Translate and restores them in the
 * translated text, using the base class's lookup map, counter and spacing logic. When constructed
 * for the premium edition, decodePlaceables first trims one space on each side of every token, so
 * the whitespace restored from the prefix and suffix maps is not added twice. The prefix and
 * suffix maps have public getters and setters, so a caller can supply its own maps; decoding reads
 * whichever maps are set at that time.
 */
package org.brarimex.tm3.mt.placeablencoder;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;

public class GoogleTranslatePlaceableEncoder extends AbstractPlaceableEncoder {

    private static final String EMPTY = " ";

    private Map<String, String> _prefixMap;

    private Map<String, String> _suffixMap;

    /**
     * Decides whether decodePlaceables calls removeUnsesserySpaces before substituting tokens.
     */
    private boolean _premiumEdition;

    public GoogleTranslatePlaceableEncoder(boolean premiumEdition) {

        _premiumEdition = premiumEdition;

        _prefixMap = new HashMap<String, String>(8);

        _suffixMap = new HashMap<String, String>(8);
    }

    @Override
    public String decodePlaceables(String targetText) {

        if (StringUtils.isEmpty(targetText)) {

            return targetText;
        }

        if (_premiumEdition) {

            // Example: a <br id='0'> b becomes a<br id='0'>b, and the stored " " prefix and suffix
            // then give a <ph/> b.
            targetText = removeUnsesserySpaces(targetText);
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

            // A token id missing from the lookup map becomes an empty placeable, leaving only its
            // recorded spaces.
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

            // index is taken from the instance counter, so a later call continues numbering where
            // the last one stopped.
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

    /**
     * Replacing the map drops the prefixes already recorded for this instance's tokens unless the
     * new map holds them.
     */
    public void setPrefixMap(Map<String, String> prefixMap) {

        _prefixMap = prefixMap;
    }

    public void setSuffixMap(Map<String, String> suffixMap) {

        _suffixMap = suffixMap;
    }

    private String removeUnsesserySpaces(String targetText) {

        Matcher matcher = TAG_PATTERN.matcher(targetText);
        StringBuffer buffer = new StringBuffer();

        int index = 0, end = 0;

        while (matcher.find()) {

            int start = matcher.start();

            end = matcher.end();

            // Only the first pass sees an empty buffer, because each pass appends a non-empty
            // token; the text before it loses one trailing space.
            if (buffer.length() == 0) {

                String beforeTag = targetText.substring(0, start);

                if (beforeTag.endsWith(EMPTY)) {

                    beforeTag = beforeTag.substring(0, beforeTag.length() - 1);
                }

                buffer.append(beforeTag);

            } else {

                // Text between two tokens loses one leading and one trailing space, so " a "
                // becomes "a".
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

        // When no token matched, end is 0, the buffer stays empty and the input is returned as is.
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
}
