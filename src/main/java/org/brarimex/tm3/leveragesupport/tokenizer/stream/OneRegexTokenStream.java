package org.brarimex.tm3.leveragesupport.tokenizer.stream;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.tm3.api.configuration.tokenization.RegexpCustomToken;

public class OneRegexTokenStream implements TokenStream {

    private static final String REGEX_START = "^";

    private RegexpCustomToken _customToken;
    private Pattern pattern;

    /**
     * A pattern without a leading '^' gets one; findEndRange() uses lookingAt(), so a match must
     * begin at the start of the text and end() is the match length.
     */
    public OneRegexTokenStream(final RegexpCustomToken customToken) {
        _customToken = customToken;
        if (_customToken.getRegex().startsWith(REGEX_START)) {
            pattern = Pattern.compile(customToken.getRegex());
        } else {
            pattern = Pattern.compile(REGEX_START + customToken.getRegex());
        }
    }

    @Override
    public int findEndRange(final String text) {
        // A pattern that can match empty returns 0 here, which TokenRangeHandler treats as no
        // match.
        final Matcher matcher = pattern.matcher(text);
        if (matcher.lookingAt()) {
            return matcher.end();
        }
        return -1;
    }

    @Override
    public String getTokenName() {
        return _customToken.getName();
    }

    @Override
    public List<String> getTokenTypes(final String text) {

        // matches() requires the whole text, so the added anchor makes no difference here.
        if (pattern.matcher(text).matches()) {
            return List.of(_customToken.getName());
        }

        return List.of();
    }
}
