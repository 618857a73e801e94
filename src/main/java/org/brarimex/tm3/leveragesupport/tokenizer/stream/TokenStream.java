/*
 * Contract for a token recognizer; prefix matching defaults to -1 and an empty name.
 */
package org.brarimex.tm3.leveragesupport.tokenizer.stream;

import java.util.List;

public interface TokenStream {

    public default int findEndRange(final String sentence) {
        return -1;
    }

    public default String getTokenName() {
        return "";
    }

    List<String> getTokenTypes(String sentence);
}
