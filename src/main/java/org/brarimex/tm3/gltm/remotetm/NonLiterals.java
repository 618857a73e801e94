package org.brarimex.tm3.gltm.remotetm;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.tm3.util.wordfast.WordFastCodec;

public class NonLiterals {
  private static Pattern s_ampersands = Pattern.compile("&'[a-fA-F0-9][a-fA-F0-9]?;",
      Pattern.DOTALL);

  // Constant list of characters to use in matching
  private static final String _cDashes = ""
      + "\u00AD\u2010\u2011\u2012\u2013\u2014\u2015";
  private static final Pattern _cDashesPattern = Pattern.compile("[" + _cDashes
      + "]");

  private static final String _cQuotes = ""
      + "\u2018\u2019\u201A\u201B\u201C\u201D\u201E\u201F" + "\u00AB\u00BB";
  private static final Pattern _cQuotesPattern = Pattern.compile("[" + _cQuotes
      + "]");

  private static final Pattern _cQuotes2Pattern = Pattern.compile("[\u201A\u201B\u201C\u201D\u201E\u201F\u00AB\u00BB]");
  
  private static final String _cApostrophes = "\u2019`\u00B4";
  private static final Pattern _cApostrophesPattern = Pattern.compile("["
      + _cApostrophes + "]");

  private static final String _cSpecialCharacters = _cDashes + _cQuotes
      + _cApostrophes;
  private static final Pattern _cSpecialCharactersPattern = Pattern
      .compile("[" + _cSpecialCharacters + "]");

  private static final String _cPunctuation = '-' + "{}().,;!?:_=&+|<>@$#*%~^/"
      + "[]" + "\\" + '\'' + '"';
  private static final Pattern _cPunctuationPattern = Pattern.compile("[-{}()"
      + ".,;!?:_=&+|<>@$#*%~^/" + "\\[\\]\\\\" + '\'' + '"' + "]");

  private static final String _cCJKPunctuation = "\u3002\u302a\u302b"
	      + "\u302c\u302d\u302e\u302f\u2026";
	private static final Pattern _cCJKPunctuationPattern = Pattern
	      .compile("[" + _cCJKPunctuation + "]");  
  
  private static final String _cWhiteSpaces = "\t\n\u000B\f\r\u00A0";
  private static final Pattern _cWhiteSpacesPattern = Pattern
      .compile("[" + _cWhiteSpaces + "]");


  private NonLiterals() {
  }

  public static String reducePonctuation(String segment) {
    return _cPunctuationPattern.matcher(segment).replaceAll("");
  }

  public static String reduceDashQuotesApostrophes(String segment) {
    String result = _cDashesPattern.matcher(segment).replaceAll("-");
    // without a left single quote, single curly quotes are left to the
    // apostrophe replacement
    if (segment.indexOf('\u2018') == -1) {
      result = _cQuotes2Pattern.matcher(result).replaceAll(
          "\"");      
    } else {
      result = _cQuotesPattern.matcher(result).replaceAll(
          "\"");
    }
    result = _cApostrophesPattern.matcher(result).replaceAll("'");
    return result;
  }

  // replaces Wordfast entities with Unicode characters
  public static String transformEntityToUnicode(String segment) {
    // if segment doesn't contain "&" then there are no entities
    if (segment.indexOf('&') == -1) {
      return segment;
    }

    StringBuffer result = new StringBuffer();
    HashMap<String, String> wordfastEntities = WordFastCodec
        .getWordfastEntityMap();

    Matcher matcher = s_ampersands.matcher(segment);
    int pos = 0;
    while (matcher.find(pos)) {
      // append previous section of segment
      result.append(segment.substring(pos, matcher.start()));
      String match = matcher.group();

      // unrecognized entities are kept as they are
      String replacement = wordfastEntities.get(match
          .toUpperCase(Locale.ROOT));
      result.append(replacement != null ? replacement : match);

      pos = matcher.end();
    }
    result.append(segment.substring(pos));
    return result.toString();
  }

  // character lists and the corresponding regex patterns
  public static String getSpecialCharacters() {
    return _cSpecialCharacters;
  }

  public static Pattern getSpecialCharactersPattern() {
    return _cSpecialCharactersPattern;
  }

  public static String getPunctuation() {
    return _cPunctuation;
  }

  public static Pattern getPunctuationPattern() {
    return _cPunctuationPattern;
  }

  public static String getAllDashes() {
    return _cDashes;
  }

  public static Pattern getAllDashesPattern() {
    return _cDashesPattern;
  }

  public static String getAllQuotes() {
    return _cQuotes;
  }

  public static Pattern getAllQuotesPattern() {
    return _cQuotesPattern;
  }

  public static String getAllApostrophe() {
    return _cApostrophes;
  }

  public static Pattern getAllApostrophesPattern() {
    return _cApostrophesPattern;
  }

  public static String getCJKPunctuation() {
    return _cCJKPunctuation;
  }

  public static Pattern getCJKPunctuationPattern() {
    return _cCJKPunctuationPattern;
  }

  public static String getWhiteSpaces() {
    return _cWhiteSpaces;
  }

  public static Pattern getWhiteSpacesPattern() {
    return _cWhiteSpacesPattern;
  }
}
