/*
 * Recognizes percentages, meaning a number followed directly by '%'.
 */
package org.brarimex.tm3.leveragesupport.tokenizer.stream;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.leveragesupport.util.NumberUtil;

public class PercentageTokenStream implements TokenStream {

    private static final String NAME = "PERCENTAGE";
    private static final String PERCENTAGE = "%";

    @Override
    public int findEndRange(String text) {
        final int numberEnd = NumberUtil.findEndOffset(text);
        // The '%' must come right after the number, with no space. If NumberUtil measures 2 for
        // "12%", the result is 3, which beats NumberTokenStream's 2 in TokenRangeHandler.
        if (numberEnd > 0 && numberEnd < text.length() && text.charAt(numberEnd) == PERCENTAGE.charAt(0)) {
            return numberEnd + 1;
        }
        return -1;
    }

    @Override
    public String getTokenName() {
        return NAME;
    }

    @Override
    public List<String> getTokenTypes(String text) {
        text = StringUtils.trim(text);
        // Only whitespace around the text is trimmed; everything before the '%' must pass
        // NumberUtil.isNumber.
        if (StringUtils.isNotEmpty(text) && text.endsWith(PERCENTAGE)) {
            text = text.substring(0, text.length() - 1);
            if (NumberUtil.isNumber(text)) {
                return List.of(NAME);
            }
        }

        return List.of();
    }
}
