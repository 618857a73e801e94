/*
 * Pairs a regular expression with a replacement string and keeps a compiled DOTALL Pattern of the
 * expression, so a dot also matches line breaks.
 */
package org.brarimex.tm3.api.similarity;

import java.util.regex.Pattern;

public class FilenameRegex {

    private String _regex;

    private String _replacement;

    private Pattern _pattern;

    public FilenameRegex(String regex, String replacement) {
        _regex = regex;
        _replacement = replacement;
        _pattern = Pattern.compile(regex, Pattern.DOTALL);
    }

    public Pattern getPattern() {
        return _pattern;
    }

    public String getRegex() {
        return _regex;
    }

    public String getReplacement() {
        return _replacement;
    }

    /**
     * Recompiles the pattern so getPattern follows the new regex; an invalid expression throws
     * PatternSyntaxException.
     */
    public void setRegex(String regex) {
        _regex = regex;
        _pattern = Pattern.compile(regex, Pattern.DOTALL);
    }

    public void setReplacement(String replacement) {
        _replacement = replacement;
    }
}
