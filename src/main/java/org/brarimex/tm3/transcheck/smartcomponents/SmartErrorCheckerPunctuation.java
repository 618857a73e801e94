/*
 * Flags punctuation that differs between a translated segment's source and target. checkSegment
 * first applies the skip options through the base class, then runs the end-of-segment check
 * against a locale-pair punctuation map, then the mid-segment checks for math symbols, brackets
 * and quotes. Each failed check appends a SegmentError, tagged with s_check and the caller's
 * severity, to one shared result list. Before quotes are compared, locale-specific apostrophe
 * patterns are stripped so that elisions, contractions and Swiss digit separators are not taken
 * for quote marks.
 */
package org.brarimex.tm3.transcheck.smartcomponents;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Stack;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.transcheck.ConfigurationTypesEnum;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.TransCheckComponent;
import org.brarimex.tm3.transcheck.TransCheckConfig;
import org.brarimex.tm3.transcheck.components.BaseErrorChecker;
import org.brarimex.tm3.transcheck.generic.Constants;

public class SmartErrorCheckerPunctuation extends BaseErrorChecker
    implements TransCheckComponent {

  // Error messages.
  protected static final String BAD_SOURCE_PUNCTUATION = Messages
      .getString("TransCheckValidator.1");

  protected static final String SOURCE_MISSING_PUNCTUATION = Messages
      .getString("TransCheckValidator.2");

  /**
   * Formatted with the end mark found and the opening mark the Spanish target lacks, for example
   * "!" and "¡".
   */
  protected static final String SPANISH_TARGET_MISSING_START_PUNCTUATION =
      Messages.getString("TransCheckValidator.3");

  protected static final String SPANISH_TARGET_MISSING_END_PUNCTUATION =
      Messages.getString("TransCheckValidator.4");

  /**
   * Check type attached to every error this class reports; its type() string is also the component
   * name.
   */
  public static final ValidationCheckType s_check =
      ValidationCheckType.CHECKSMARTPUNCTUATION;

  /**
   * Option keys offered by getPossibleConfigurations; checkSegment reads the matching values
   * through TransCheckConfig accessors, not through these keys.
   */
  public static final String CONFIG_SKIP_UNEDITED_EXACTS =
      "transcheck.smartpunctuation.skip.uneditedexactmatches";
  public static final String CONFIG_SKIP_UNEDITED_CONTEXTS =
      "transcheck.smartpunctuation.skip.uneditedcontextmatches";

  /**
   * Matches an elided article or pronoun plus its apostrophe so the whole prefix is removed, e.g.
   * "l'homme" becomes "homme" and "qu'il" becomes "il".
   */
  static final Pattern s_frenchApostrophes = Pattern
      .compile("\\b(qu|[cdjlmnst])['\u2019]\\b", Pattern.CASE_INSENSITIVE);

  /**
   * Same idea for Italian elisions, e.g. "dell'arte" becomes "arte".
   */
  static final Pattern s_italianApostrophes = Pattern.compile(
      "\\b(gl|un|agl|all|coll|dagl|dall|degl|dell|negl|nell|pell|sugl|sull|[cdlmnstv])['\u2019]\\b",
      Pattern.CASE_INSENSITIVE);

  /**
   * Removes "O'" prefixes, plural possessive "s'" not followed by a word character, and the
   * endings 'd, 's, 't; e.g. "don't" becomes "don" and "dogs' bowl" becomes "dog bowl".
   */
  static final Pattern s_englishApostrophes = Pattern.compile("\\bO['\u2019]\\b|(?<=\\w)s['\u2019]\\B|['\u2019][dst]\\b",
		  Pattern.CASE_INSENSITIVE);
  
  /**
   * Only the straight apostrophe between two digits, so "1'000" becomes "1000".
   */
  static final Pattern s_swissNumberApostrophes = Pattern.compile("(?<=\\d)'(?=\\d)",
	      Pattern.CASE_INSENSITIVE);

  @Override
  public List<SegmentError> checkSegment(ValidationResultType severity, XliffSegment segment,
      TransCheckConfig config) {
    List<SegmentError> result = new ArrayList<>();

    // "skip unedited exact/context matches" configs
    boolean skipUneditedExacts = config.isSmartpunctuationCheckExludeExactMatches();
    boolean skipUneditedContexts = config.isSmartpunctuationCheckExludeContextMatches();
    // Returns an empty list when the base class rules out the segment, for example an unedited
    // exact or context match when the matching option is set.
    if (!super.canCheckSegment(segment, skipUneditedExacts, skipUneditedContexts)) {
      return result;
    }

    String sourceNoTags = segment.getSource().getAcceptedChangesTextWithWhite();
    String targetNoTags = segment.getTarget() != null ? segment.getTarget().getAcceptedChangesTextWithWhite() : null;

    // Also covers a missing target, which is mapped to null just above.
    if (StringUtils.isBlank(targetNoTags)) {
      return result;
    }

    Locale sourceLocale = segment.getSourceLocale();
    Locale targetLocale = segment.getTargetLocale();

    // Source-to-target end punctuation pairs for this locale pair; an empty map turns off the end
    // check but not the mid-segment checks.
    Map<String, String> punctuationMap =
        Constants.getPunctuationMap(sourceLocale, targetLocale);

    checkPunctuationAtEnd(sourceNoTags, targetNoTags, sourceLocale, targetLocale,
        punctuationMap, result, severity);

    checkPunctuationInTheMiddle(sourceNoTags, targetNoTags, sourceLocale, targetLocale,
        result, severity);

    return result;
  }

  @Override
  public String getDescription() {
    return Messages.getString("TransCheckComponentDescription.1");
  }

  @Override
  public String getDisplayName() {
    return Messages.getString("TransCheckComponent.1");
  }

  @Override
  public String getName() {
    return s_check.type();
  }

  /**
   * Both options are booleans that default to false; the LinkedHashMap keeps them in insertion
   * order for display.
   */
  @Override
  public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
    LinkedHashMap<String, ConfigurationValueHolder> result =
        new LinkedHashMap<>();

    // "skip unedited exact/context matches" configs
    result.put(CONFIG_SKIP_UNEDITED_EXACTS, new ConfigurationValueHolder(
        ConfigurationTypesEnum.BOOLEAN, Messages.getString("TransCheckCommonOption.1"), false));
    result.put(CONFIG_SKIP_UNEDITED_CONTEXTS, new ConfigurationValueHolder(
        ConfigurationTypesEnum.BOOLEAN, Messages.getString("TransCheckCommonOption.2"), false));
    return result;
  }

  /**
   * Only for western source and target locales. The brackets are compared as ordered sequences, so
   * "(a) [b]" against "[b] (a)" gives "()[]" against "[]()" and fails even though the counts
   * match.
   */
  private void checkBraces(String source, String target, Locale sourceLocale,
      Locale targetLocale, List<SegmentError> result, ValidationResultType severity) {
    if (!sourceLocale.isWesternLocale() || !targetLocale.isWesternLocale()) {
      return;
    }
    
    String punct = "()[]{}"; 
    String srcPunct = extractSequence(source, punct);
    String trgPunct = extractSequence(target, punct);
    if (!StringUtils.equals(srcPunct, trgPunct)) {
      
      addError(result, s_check, severity,
            String.format(Messages.getString("TransCheckValidator.11"), punct),
            Messages.getString("TransCheckExplanation.3"));    
      return;
    }
  }

  /**
   * Same ordered-sequence comparison as checkBraces, over <, >, ≤ and ≥.
   */
  private void checkMathSymbols(String source, String target, Locale sourceLocale,
      Locale targetLocale, List<SegmentError> result, ValidationResultType severity) {
    if (!sourceLocale.isWesternLocale() || !targetLocale.isWesternLocale()) {
      return;
    }
    
    String punct = "<>\u2264\u2265"; 
    String srcPunct = extractSequence(source, punct);
    String trgPunct = extractSequence(target, punct);
    if (!StringUtils.equals(srcPunct, trgPunct)) {
      
      addError(result, s_check, severity,
            String.format(Messages.getString("TransCheckValidator.10"), punct),
            Messages.getString("TransCheckExplanation.3"));    
      return;
    }
  }

  /**
   * Adds at most one map-based error, plus up to two Spanish errors. Only the first character of
   * each map key and value is compared.
   */
  private void checkPunctuationAtEnd(String source, String target,
      Locale sourceLocale, Locale targetLocale,
      Map<String, String> punctuationMap, List<SegmentError> result, ValidationResultType severity) {
    if (StringUtils.isBlank(source) || StringUtils.isBlank(target)
        || MapUtils.isEmpty(punctuationMap)) {
      return;
    }

    char sourceLastChar = getLastChar(source);
    char targetFirstChar = getFirstChar(target);
    char targetLastChar = getLastChar(target);

    boolean trgsrcPunctFound = false;
    // When the target's last character begins some map value but the source does not end with that
    // entry's key, the error is reported and the loop stops. For example, if the map held "." to
    // "." and "?" to "?", then source "Hello." with target "Hola?" fails on the "?" entry.
    for (Iterator<Entry<String, String>> it =
        punctuationMap.entrySet().iterator(); it.hasNext();) {
      Entry<String, String> entry = it.next();

      String srcPunct = entry.getKey();
      String trgPunct = entry.getValue();
      if (trgPunct.charAt(0) == targetLastChar) {
        trgsrcPunctFound = true;
      }
      if (trgPunct.charAt(0) == targetLastChar
          && srcPunct.charAt(0) != sourceLastChar) {
        addError(result, s_check, severity,
            String.format(SOURCE_MISSING_PUNCTUATION, trgPunct, srcPunct),
            Messages.getString("TransCheckExplanation.1"));
        break;
      }
    }

    // Check that the punctuation in the source is present in the target as
    // well.
    // If it's not then we raise a warning.
    if (!trgsrcPunctFound) {
      // Reached only when the target ends with no mapped punctuation, so any key that matches the
      // source's last character is reported with its expected target mark.
      for (Iterator<Entry<String, String>> it =
          punctuationMap.entrySet().iterator(); it.hasNext();) {
        Entry<String, String> entry = it.next();

        String srcPunct = entry.getKey();
        String trgPunct = entry.getValue();
        if (srcPunct.charAt(0) == sourceLastChar
            && trgPunct.charAt(0) != targetLastChar) {
          addError(result, s_check, severity,
              String.format(BAD_SOURCE_PUNCTUATION, srcPunct, trgPunct),
              Messages.getString("TransCheckExplanation.1"));
          break;
        }
      }
    }

    // Spanish targets need matching inverted marks. These tests run whatever the map loops found,
    // so one segment can collect several errors.
    if (targetLocale.isSpanish()) {
      if (targetLastChar == '!' && targetFirstChar != '¡') {
        addError(result, s_check, severity, String.format(
            SPANISH_TARGET_MISSING_START_PUNCTUATION, "!", "¡"),
            Messages.getString("TransCheckExplanation.2"));
      }
      else if (targetLastChar == '?') {

        // For a closing '?', an '¿' anywhere in the target is enough, unlike '!', which needs '¡'
        // as the first character.
        int index = target.indexOf('¿');

        if (index < 0) {
          addError(result, s_check, severity, String.format(
              SPANISH_TARGET_MISSING_START_PUNCTUATION, "?", "¿"),
              Messages.getString("TransCheckExplanation.2"));
        }
      }

      // Checked on its own from the tests above, so "¡Hola?" gets both a missing-start and a
      // missing-end error.
      if (targetFirstChar == '¡' && targetLastChar != '!') {
        addError(result, s_check, severity, String.format(
            SPANISH_TARGET_MISSING_END_PUNCTUATION, "¡", "!"),
            Messages.getString("TransCheckExplanation.1"));
      } else if (targetFirstChar == '¿' && targetLastChar != '?') {
        addError(result, s_check, severity, String.format(
            SPANISH_TARGET_MISSING_END_PUNCTUATION, "¿", "?"),
            Messages.getString("TransCheckExplanation.1"));
      }
    }
  }

  /**
   * Blank text skips all three checks. They run in a fixed order, and each can add one error
   * independently.
   */
  private void checkPunctuationInTheMiddle(String source, String target,
      Locale sourceLocale, Locale targetLocale, List<SegmentError> result,
      ValidationResultType severity) {
    if (StringUtils.isBlank(source) || StringUtils.isBlank(target)) {
      return;
    }

    checkMathSymbols(source, target, sourceLocale, targetLocale, result, severity);
    checkBraces(source, target, sourceLocale, targetLocale, result, severity);
    checkQuotes(source, target, sourceLocale, targetLocale, result, severity);
  }

  /**
   * Reports at most one error: either the target lost every quote pair the source had, or the
   * target's own quotes do not nest and pair correctly. Non-western locales are skipped.
   */
  private void checkQuotes(String source, String target, Locale sourceLocale,
      Locale targetLocale, List<SegmentError> result, ValidationResultType severity) {
    if (!sourceLocale.isWesternLocale() || !targetLocale.isWesternLocale()) {
      return;
    }

    // Source and target are cleaned by their own locale rules before any quote characters are
    // extracted.
    if (sourceLocale.isFrench()) {
      source = removeFrenchApostrophes(source);
    } else if (sourceLocale.isItalian()) {
      source = removeitalianApostrophes(source);
    } else if (sourceLocale.isEnglish()) {
      source = removeEnglishApostrophes(source);
    }
    // Applied in addition to the language rule for any Swiss country code, compared without regard
    // to case.
    if ("ch".equalsIgnoreCase(sourceLocale.getCountry())) {
        source = removeSwissNumberApostrophes(source);
    }
    
    if (targetLocale.isFrench()) {
      target = removeFrenchApostrophes(target);
    } else if (targetLocale.isItalian()) {
      target = removeitalianApostrophes(target);
    } else if (targetLocale.isEnglish()) {
      target = removeEnglishApostrophes(target);
    }
    if ("ch".equalsIgnoreCase(targetLocale.getCountry())) {
    	target = removeSwissNumberApostrophes(target);
    }
    
    String punct = "'`\"‘’‹›«»‟”„“"; 
    String srcPunct = extractSequence(source, punct);
    String trgPunct = extractSequence(target, punct);
    
    // Identical ordered sequences pass at once, including when neither side has quotes.
    if ((StringUtils.isEmpty(srcPunct) && StringUtils.isEmpty(trgPunct))
        || StringUtils.equals(srcPunct, trgPunct)) {
      return;
    }
    
    int srcPairs = getPairedQuoteCount(srcPunct);
    int trgPairs = getPairedQuoteCount(trgPunct);
    // Straight quotes never pair, so source “a” against target "a" counts 1 pair against 0 and
    // fails here.
    if (srcPairs >= 1 && trgPairs == 0) {
      addError(result, s_check, severity,
            String.format(Messages.getString("TransCheckValidator.12"), punct),
            Messages.getString("TransCheckExplanation.3"));
      return;
    }    
    
    // Walks the target's quotes as a stack. Characters that are neither initial nor final, such as
    // straight quotes, are skipped. A closer with no opener, a closer that does not pair with the
    // top opener, or an opener left over at the end each produce the error.
    Stack<Character> stack = new Stack<>();
    int max = trgPunct.length();
    for (int i = 0; i < max; i++) {
      char quote = trgPunct.charAt(i);
      // “ is normally an opener, but right after „ it closes instead, so German „Hallo“ pushes „
      // and then pops it.
      if (isInitialQuote(quote) && !closesGermanQuote(stack, quote)) {
        // it's an initial quote
        // push it on the stack
        stack.push(quote);
      }
      else if (isFinalQuote(quote) || closesGermanQuote(stack, quote)) {
        // it's a final quote
        if (stack.isEmpty()) {
          // no initial quote before it - this is an error
          addError(result, s_check, severity,
                String.format(Messages.getString("TransCheckValidator.13"), punct),
                Messages.getString("TransCheckExplanation.3"));      
          return;
        }
        
        // check if previous quote is its pair
        char firstQuote = stack.peek();
        if (!isQuotePair(firstQuote, quote)) {
          addError(result, s_check, severity,
                String.format(Messages.getString("TransCheckValidator.13"), punct),
                Messages.getString("TransCheckExplanation.3"));      
          return;          
        }
        
        // remove from stack
        stack.pop();
      }
    }
    
    if (!stack.isEmpty()) {
      // some quotes were unmatched  - this is an error
      addError(result, s_check, severity,
            String.format(Messages.getString("TransCheckValidator.13"), punct),
            Messages.getString("TransCheckExplanation.3"));      
      return;
    }    
  }

  /**
   * Keeps every character of segment that appears in chars, in its original order, e.g. "a(b)c"
   * with "()[]{}" gives "()".
   */
  private String extractSequence(String segment, String chars) {
    StringBuffer result = new StringBuffer();
    int max = segment.length();
    for (int i=0; i<max; i++) {
      char ch = segment.charAt(i);
      if (chars.indexOf(ch) >= 0) {
        result.append(ch);
      }
    }
    return result.toString();
  }

  /**
   * Same stack walk as checkQuotes, but unmatched or mismatched closers are ignored. Only
   * completed pairs are counted, so "“a" gives 0 and "“a”" gives 1.
   */
  private int getPairedQuoteCount(String s) {
    int count = 0;
    Stack<Character> stack = new Stack<>();
    int max = s.length();
    for (int i = 0; i < max; i++) {
      char quote = s.charAt(i);
      if (isInitialQuote(quote) && !closesGermanQuote(stack, quote)) {
        stack.push(quote);
      } else if (isFinalQuote(quote) || closesGermanQuote(stack, quote)) {
        if (!stack.isEmpty()) {
          char lastQuote = stack.peek();
          if (isQuotePair(lastQuote, quote)) {
            stack.pop();
            count++;
          }
        }
      }
    }

    // Openers left unclosed are simply not counted.
    if (!stack.isEmpty()) {
      // ignore this error here
    }

    return count;
  }

  /**
   * Uses the Unicode category, so », ›, ” and ’ qualify.
   */
  private boolean isFinalQuote(char ch) {
    int type = Character.getType(ch);
    if (type == Character.FINAL_QUOTE_PUNCTUATION) {
      return true;
    } 
    return false;
  }

  /**
   * `, ‚ and „ are listed by hand because Character.getType does not give them
   * INITIAL_QUOTE_PUNCTUATION; the rest, such as “, ‘, « and ‹, come from the category test.
   */
  private boolean isInitialQuote(char ch) {
    if (ch == '`') {
      return true;
    }
    if (ch == '‚') {
      return true;
    }
    if (ch == '„') {
      return true;
    }
    int type = Character.getType(ch);
    if (type == Character.INITIAL_QUOTE_PUNCTUATION) {
      return true;
    } 
    return false;
  }

  /**
   * „ is accepted with either ” or “, and both ` and ‘ close with ’.
   */
  private boolean isQuotePair(char ch1, char ch2) {
    if (ch1 == '`' && ch2 == '’') {
      return true;
    }
    if (ch1 == '‘' && ch2 == '’') {
      return true;
    }
    if (ch1 == '‹' && ch2 == '›') {
      return true;
    }
    if (ch1 == '«' && ch2 == '»') {
      return true;
    }
    if (ch1 == '‟' && ch2 == '”') {
      return true;
    }
    if (ch1 == '“' && ch2 == '”') {
      return true;
    }
    if (ch1 == '„' && ch2 == '”') {
      return true;
    }
    if (ch1 == '„' && ch2 == '“') {
      return true;
    }
    return false;
  }

  /**
   * True only for “ when the innermost open quote is „, which makes “ a closer in that position.
   */
  private boolean closesGermanQuote(Stack<Character> stack, char quote) {
    return quote == '“' && !stack.isEmpty() && stack.peek() == '„';
  }

  /**
   * Each remove method deletes every match of its pattern and leaves the rest of the text as it
   * is.
   */
  private String removeEnglishApostrophes(String segment) {
    return s_englishApostrophes.matcher(segment).replaceAll("");
  }

  private String removeFrenchApostrophes(String segment) {
    return s_frenchApostrophes.matcher(segment).replaceAll("");
  }

  private String removeitalianApostrophes(String segment) {
    return s_italianApostrophes.matcher(segment).replaceAll("");
  }

  private String removeSwissNumberApostrophes(String segment) {
    return s_swissNumberApostrophes.matcher(segment).replaceAll("");
  }

}
