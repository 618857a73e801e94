/*
 * Tests a segment against every configured custom regex and returns, in configuration order, the
 * names of all tokens whose pattern matches the whole segment. It keeps the default findEndRange
 * of -1, so it supplies whole-text types only.
 */
package org.brarimex.tm3.leveragesupport.tokenizer.stream;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.configuration.tokenization.RegexpCustomToken;

public class RegexTokenStream implements TokenStream {

    /**
     * Shares indexes with _regexpCustomTokens, so a pattern that matches at index i reports the
     * name of token i.
     */
    private List<Pattern> _patterns = new ArrayList<>();
    private List<RegexpCustomToken> _regexpCustomTokens;
    private List<String> _types;

    public RegexTokenStream(final List<RegexpCustomToken> regexpCustomTokens) {
        _regexpCustomTokens = regexpCustomTokens;

        for (final RegexpCustomToken token : regexpCustomTokens) {
            _patterns.add(Pattern.compile(token.getRegex()));
        }

        _types = new ArrayList<>();
    }

    @Override
    public List<String> getTokenTypes(final String segment) {
        // The same list object is cleared and returned on every call, so a caller must copy the
        // result before calling again.
        _types.clear();

        if (StringUtils.isEmpty(segment)) {
            return _types;
        }

        if (CollectionUtils.isNotEmpty(getPatterns())) {
            for (int i = 0; i < getPatterns().size(); i++) {
                if (getPatterns().get(i).matcher(segment).matches()) {
                    final String type = getRegexpCustomTokens().get(i).getName();
                    _types.add(type);
                }
            }
        }

        return _types;
    }

    private List<Pattern> getPatterns() {
        return _patterns;
    }

    private List<RegexpCustomToken> getRegexpCustomTokens() {
        return _regexpCustomTokens;
    }
}
