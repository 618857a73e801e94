/*
 * Recognizes plain numbers through NumberUtil: findEndRange gives the length of a number at the
 * start of the text, and getTokenTypes checks that the whole text is one number.
 */
package org.brarimex.tm3.leveragesupport.tokenizer.stream;

import java.util.List;

import org.brarimex.tm3.leveragesupport.util.NumberUtil;

public class NumberTokenStream implements TokenStream {

    private static final String NAME = "NUMBER";

    @Override
    public int findEndRange(final String text) {
        return NumberUtil.findEndOffset(text);
    }

    @Override
    public String getTokenName() {
        return NAME;
    }

    @Override
    public List<String> getTokenTypes(final String text) {
        if (NumberUtil.isNumber(text)) {
            return List.of(NAME);
        }

        return List.of();
    }
}
