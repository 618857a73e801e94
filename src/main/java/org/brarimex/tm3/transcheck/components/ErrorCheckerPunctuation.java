/*
 * Checks a translated segment's punctuation against its source, using a configurable map from each
 * source punctuation mark to its expected target equivalent. checkSegment first asks the base
 * checker whether the segment may be checked and reads the switches and the map from the config.
 * It then runs each private helper on the tag-free source and target text and turns every
 * non-empty result into a SegmentError, in a fixed order. The helpers share no state and signal
 * "nothing found" with null, an empty string or an empty list. getPossibleConfigurations describes
 * the settings and their defaults under the public CONFIG_ keys.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.utils.Text;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.transcheck.ConfigurationTypesEnum;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.TransCheckComponent;
import org.brarimex.tm3.transcheck.TransCheckConfig;

/**
 * PunctuationCheck
 * 
 */
public class ErrorCheckerPunctuation extends BaseErrorChecker implements TransCheckComponent {

  /**
   * Display label for the punctuation map setting in getPossibleConfigurations; the next constant
   * labels the double punctuation switch.
   */
  private static final String PUNCTUATION_MAP = "Punctuation Map";
  private static final String DOUBLE_PUNCTUATION_CHECK = "Double Punctuation Check";
  private static final String SKIP_CONTEXT_MATCHES = Messages.getString("ErrorCheckerPunctuation.0");
  private static final String SKIP_EXACT_MATCH = Messages.getString("ErrorCheckerPunctuation.1");

  private static final String PUNCTUATION_CHECK_DISPLAY_NAME = Messages.getString("ErrorCheckerPunctuation.2");
  private static final String PUNCTUATION_CHECK_DESCRIPTION = Messages.getString("ErrorCheckerPunctuation.3");
  /**
   * Each pair of constants below is passed together to addError in checkSegment. The second
   * constant of each pair is a format pattern that receives the offending punctuation as its
   * argument.
   */
  protected static final String TARGET_MISSING_BRACKETS_FROM_SOURCE = Messages.getString("ErrorCheckerPunctuation.4");
  protected static final String S_EQUIVALENTS_NOT_IN_TARGET = Messages.getString("ErrorCheckerPunctuation.5");
  protected static final String S_EQUIVALENTS_MISSING_IN_TARGET = Messages.getString("ErrorCheckerPunctuation.6");
  protected static final String TARGET_MISSING_QUOTES_FROM_SOURCE = Messages.getString("ErrorCheckerPunctuation.7");
  protected static final String TARGET_HAS_PUNCT_THAT_DOESNT_EXIST_AT_END_OF_SRC =
      Messages.getString("ErrorCheckerPunctuation.8");
  protected static final String S_NOT_AT_THE_END_OF_SOURCE = Messages.getString("ErrorCheckerPunctuation.9");
  protected static final String TARGET_MISSING_PUNCT_THAT_EXISTS_AT_END_OF_SRC =
      Messages.getString("ErrorCheckerPunctuation.10");
  protected static final String S_NOT_AT_THE_END_OF_TARGET = Messages.getString("ErrorCheckerPunctuation.11");
  protected static final String TARGET_MISSING_PUNCT_THAT_EXISTS_AT_START_OF_SRC =
      Messages.getString("ErrorCheckerPunctuation.12");
  protected static final String S_NOT_AT_THE_START_OF_TARGET = Messages.getString("ErrorCheckerPunctuation.13");
  protected static final String TARGET_CONTAINS_SPACE_BEFORE_PUNCTUATION =
      Messages.getString("ErrorCheckerPunctuation.14");
  protected static final String S_HAS_SPACE_BEFORE_IT = Messages.getString("ErrorCheckerPunctuation.15");
  protected static final String TARGET_CONTAINS_2_OR_MORE_SAME_PUNCT_IN_A_ROW =
      Messages.getString("ErrorCheckerPunctuation.16");
  protected static final String MORE_THAN_ONE_DUPLICATED_IN_TARGET = Messages.getString("ErrorCheckerPunctuation.17");

  /**
   * Separator used to join the quote and bracket lists into one message string.
   */
  private static final String COMMA_WITH_SPACE = ", ";

  /**
   * Keys of the map returned by getPossibleConfigurations; checkSegment itself reads the values
   * through TransCheckConfig getters.
   */
  public static final String CONFIG_SKIP_UNEDITED_EXACTS = "transcheck.punctuation.skip.uneditedexactmatches"; //$NON-NLS-N$
  public static final String CONFIG_SKIP_UNEDITED_CONTEXTS = "transcheck.punctuation.skip.uneditedcontextmatches"; //$NON-NLS-N$
  public static final String CONFIG_CHECK_DOUBLE_PUNCTUATION = "transcheck.punctuation.check.doublepunctuation"; //$NON-NLS-N$
  public static final String CONFIG_PUNCTUATIONMAP = "transcheck.punctuation.punctuationmap"; //$NON-NLS-N$

  /**
   * Tags every error this checker adds and supplies getName.
   */
  public static final ValidationCheckType CHECK_TYPE = ValidationCheckType.CHECKPUNCTUATION;

  @Override
  public List<SegmentError> checkSegment(ValidationResultType severity, XliffSegment segment,
      TransCheckConfig config) {
    List<SegmentError> result = new ArrayList<>();

    // These skip flags must be read before canCheckSegment, which decides from them whether
    // unedited exact or context matches are checked at all.
    boolean skipUneditedExacts = config.isPunctuationCheckExludeExactMatches();
    boolean skipUneditedContexts = config.isPunctuationCheckExludeContextMatches();

    // A segment that may not be checked yields an empty list, never null.
    if (!super.canCheckSegment(segment, skipUneditedExacts, skipUneditedContexts)) {
      return result;
    }

    boolean checkDoublePunctuation = config.isPunctuationCheckDoublePunctuation();
    Map<String, String> punctuationMap = config.getPunctuationCheckPunctuationMap();
    // With no map configured nothing is checked, not even doubled punctuation, although that check
    // does not use the map.
    if (MapUtils.isEmpty(punctuationMap)) {
      return result;
    }

    String sourceNoTags = segment.getSource().getAcceptedChangesTextWithWhite();
    // A missing target becomes null, and every helper returns null or an empty result for a blank
    // target, so such a segment produces no errors.
    String targetNoTags =
        segment.getTarget() != null ? segment.getTarget().getAcceptedChangesTextWithWhite() : null;

    String error;

    if (checkDoublePunctuation) {
      List<String> errors = checkDoubledPunctuation(targetNoTags);
      if (CollectionUtils.isNotEmpty(errors)) {
        // Each doubled character gets its own error, unlike quotes and brackets below, which are
        // joined into a single error.
        for (int i = 0, max = errors.size(); i < max; i++) {
          addError(result, CHECK_TYPE, severity, String.format(MORE_THAN_ONE_DUPLICATED_IN_TARGET, errors.get(i)),
              TARGET_CONTAINS_2_OR_MORE_SAME_PUNCT_IN_A_ROW);
        }
      }
    }

    // The string helpers return null or "" when they find nothing; isNotBlank treats both as "no
    // error".
    error = checkSpaceBeforePunctuation(sourceNoTags, targetNoTags, punctuationMap);
    if (StringUtils.isNotBlank(error)) {
      addError(result, CHECK_TYPE, severity, String.format(S_HAS_SPACE_BEFORE_IT, error),
          TARGET_CONTAINS_SPACE_BEFORE_PUNCTUATION);
    }

    error = checkPunctuationAtStart(sourceNoTags, targetNoTags, punctuationMap);
    if (StringUtils.isNotBlank(error)) {
      addError(result, CHECK_TYPE, severity, String.format(S_NOT_AT_THE_START_OF_TARGET, error),
          TARGET_MISSING_PUNCT_THAT_EXISTS_AT_START_OF_SRC);
    }

    // The two end checks run in both directions, so one mismatch can raise two errors. With map
    // entries "."→"." and "?"→"?", source "Done?" and target "Fertig." give "?" here and "." in
    // the next check.
    error = checkPunctuationAtEndST(sourceNoTags, targetNoTags, punctuationMap);
    if (StringUtils.isNotBlank(error)) {
      addError(result, CHECK_TYPE, severity, String.format(S_NOT_AT_THE_END_OF_TARGET, error),
          TARGET_MISSING_PUNCT_THAT_EXISTS_AT_END_OF_SRC);
    }

    error = checkPunctuationAtEndTS(sourceNoTags, targetNoTags, punctuationMap);
    if (StringUtils.isNotBlank(error)) {
      addError(result, CHECK_TYPE, severity, String.format(S_NOT_AT_THE_END_OF_SOURCE, error),
          TARGET_HAS_PUNCT_THAT_DOESNT_EXIST_AT_END_OF_SRC);
    }

    List<String> errors = checkMissingQuotes(sourceNoTags, targetNoTags, punctuationMap);
    if (CollectionUtils.isNotEmpty(errors)) {
      // The joined list goes into the message, and the same list is passed to Highlights.
      addError(result, CHECK_TYPE, severity, String.format(S_EQUIVALENTS_MISSING_IN_TARGET,
          StringUtils.join(errors, COMMA_WITH_SPACE)), TARGET_MISSING_QUOTES_FROM_SOURCE,
          new SegmentError.Highlights(false, errors, null));
    }

    errors = checkMissingBrackets(sourceNoTags, targetNoTags, punctuationMap);
    if (CollectionUtils.isNotEmpty(errors)) {
      addError(result, CHECK_TYPE, severity, String.format(S_EQUIVALENTS_NOT_IN_TARGET,
          StringUtils.join(errors, COMMA_WITH_SPACE)), TARGET_MISSING_BRACKETS_FROM_SOURCE,
          new SegmentError.Highlights(false, errors, null));
    }

    return result;
  }

  @Override
  public String getDescription() {
    return PUNCTUATION_CHECK_DESCRIPTION;
  }

  @Override
  public String getDisplayName() {
    return PUNCTUATION_CHECK_DISPLAY_NAME;
  }

  @Override
  public String getName() {
    return CHECK_TYPE.type();
  }

  @Override
  public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
    // use linked hash map to preserve order
    Map<String, ConfigurationValueHolder> result = new LinkedHashMap<>();

    // default punctuation map
    Map<String, String> defaultPunctuationMap = new LinkedHashMap<>();
    // Default map sends each of five marks to itself, so by default the target must reuse the
    // source's own mark.
    defaultPunctuationMap.put(".", ".");
    defaultPunctuationMap.put(",", ",");
    defaultPunctuationMap.put("?", "?");
    defaultPunctuationMap.put(":", ":");
    defaultPunctuationMap.put("!", "!");

    result.put(CONFIG_PUNCTUATIONMAP,
        new ConfigurationValueHolder(ConfigurationTypesEnum.PUNCTUATIONMAP, PUNCTUATION_MAP, null, //$NON-NLS-N$
            defaultPunctuationMap, true, true));

    // Double punctuation checking is on by default, and both skip switches below are off by
    // default.
    result.put(CONFIG_CHECK_DOUBLE_PUNCTUATION,
        new ConfigurationValueHolder(ConfigurationTypesEnum.SUBCHECK, DOUBLE_PUNCTUATION_CHECK, true));

    result.put(CONFIG_SKIP_UNEDITED_EXACTS,
        new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, SKIP_EXACT_MATCH, false));

    result.put(CONFIG_SKIP_UNEDITED_CONTEXTS,
        new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, SKIP_CONTEXT_MATCHES, false));

    return result;
  }

  /**
   * Scans left to right for a character accepted by Text.isPunctuation that is followed by the
   * same character. Each hit is recorded once; the LinkedHashSet keeps first-seen order.
   */
  private ArrayList<String> checkDoubledPunctuation(String targetNoTags) {

    if (StringUtils.isBlank(targetNoTags)) {
      return null;
    }

    HashSet<String> result = new LinkedHashSet<>();

    for (int i = 0, max = targetNoTags.length(); i < max; i++) {
      char ch = targetNoTags.charAt(i);
      // The i < max - 1 guard keeps charAt(i + 1) inside the string when the last character is
      // punctuation.
      if (Text.isPunctuation(ch) && i < (max - 1)) {
        char nextCh = targetNoTags.charAt(i + 1);
        if ((ch == nextCh)) {
          result.add(String.valueOf(ch));
          // Skipping the partner character means a run of three is reported once. Example: in
          // "Wait!!! Really??", "!" is found at the first pair, the scan resumes at the third "!"
          // (followed by a space), and the result is ["!", "?"], provided Text accepts both.
          i += 1;
        }
      }
    }

    return new ArrayList<String>(result);
  }

  /**
   * Returns the source brackets that the target lacks, or null when nothing is missing or the
   * target is empty.
   */
  private List<String> checkMissingBrackets(String source, String target, Map<String, String> punctuationMap) {
    if (StringUtils.isEmpty(target)) {
      return null;
    }

    List<String> srcBrackets = getBrackets(source);
    List<String> trgBrackets = getBrackets(target);

    // subtract removes one occurrence per target element, so counts matter. Example: source
    // "(a)(b)" against target "(a) b" leaves ["(", ")"].
    Collection<String> diff = CollectionUtils.subtract(srcBrackets, trgBrackets);

    // A bracket is forgiven when its mapped equivalent occurs anywhere in the target. An unmapped
    // bracket yields null from get, which the list never contains, so it stays reported.
    diff.removeIf(bracket -> trgBrackets.contains(punctuationMap.get(bracket)));

    if (CollectionUtils.isNotEmpty(diff)) {
      // Only the unmatched brackets are returned, as a new list.
      return new ArrayList<>(diff);
    }

    return null;
  }

  /**
   * Works like checkMissingBrackets, but over quote characters as collected by getQuotes.
   */
  private List<String> checkMissingQuotes(String source, String target, Map<String, String> punctuationMap) {
    if (StringUtils.isEmpty(target)) {
      return null;
    }

    List<String> srcQuotes = getQuotes(source);
    List<String> trgQuotes = getQuotes(target);
    Collection<String> diff = CollectionUtils.subtract(srcQuotes, trgQuotes);
    diff.removeIf(quote -> trgQuotes.contains(punctuationMap.get(quote)));
    if (CollectionUtils.isNotEmpty(diff)) {
      return new ArrayList<>(diff);
    }

    return null;
  }

  /**
   * Entries are tried in map iteration order, and the first one whose key starts with the source's
   * last character, while its value does not start with the target's last character, returns that
   * value. Only the first character of each key and value is compared, so both must be non-empty.
   * Example: source "Hello." and target "Hallo" return ".".
   */
  private String checkPunctuationAtEndST(String source, String target, Map<String, String> punctuationMap) {
    if (StringUtils.isBlank(source) || StringUtils.isBlank(target) || MapUtils.isEmpty(punctuationMap)) {
      return null;
    }

    char sourceLastChar = getLastChar(source);
    char targetLastChar = getLastChar(target);

    for (Map.Entry<String, String> mapEntry : punctuationMap.entrySet()) {
      final String validationKey = mapEntry.getKey();
      final String validationValue = mapEntry.getValue();

      if ((validationKey.charAt(0) == sourceLastChar) && (validationValue.charAt(0) != targetLastChar)) {
        return validationValue;
      }
    }

    return null;
  }

  /**
   * Reported by checkSegment as target punctuation absent from the end of the source; the first
   * matching entry in map order wins.
   */
  private String checkPunctuationAtEndTS(String source, String target, Map<String, String> punctuationMap) {
    if (StringUtils.isBlank(source) || StringUtils.isBlank(target) || MapUtils.isEmpty(punctuationMap)) {
      return null;
    }

    char sourceLastChar = getLastChar(source);
    char targetLastChar = getLastChar(target);

    for (Map.Entry<String, String> mapEntry : punctuationMap.entrySet()) {
      final String validationKey = mapEntry.getKey();
      final String validationValue = mapEntry.getValue();

      // This is the reverse of the end check above: the value is matched against the target's last
      // character and the key against the source's. Example: source "Done" and target "Fertig!"
      // return "!".
      if ((validationValue.charAt(0) == targetLastChar) && (validationKey.charAt(0) != sourceLastChar)) {
        return validationValue;
      }
    }

    return null;
  }

  /**
   * Same test as checkPunctuationAtEndST, applied to the first characters. Example: a map entry
   * "¿"→"¿" with source "¿Qué?" and a target not starting with "¿" returns "¿".
   */
  private String checkPunctuationAtStart(String source, String target, Map<String, String> punctuationMap) {
    if (StringUtils.isBlank(source) || StringUtils.isBlank(target) || MapUtils.isEmpty(punctuationMap)) {
      return null;
    }

    char sourceFirstChar = getFirstChar(source);
    char targetFirstChar = getFirstChar(target);

    for (Map.Entry<String, String> mapEntry : punctuationMap.entrySet()) {
      final String validationKey = mapEntry.getKey();
      final String validationValue = mapEntry.getValue();

      if ((validationKey.charAt(0) == sourceFirstChar) && (validationValue.charAt(0) != targetFirstChar)) {
        return validationValue;
      }
    }

    return null;
  }

  /**
   * Concatenates, without separators, every mapped value that the target has right after
   * whitespace while the source has neither that value nor its key after whitespace. Example:
   * target "Oui ?" against source "Yes?" gives "?". An empty string means no hit.
   */
  private String checkSpaceBeforePunctuation(String source, String target, Map<String, String> punctuationMap) {
    if (StringUtils.isBlank(target) || null == punctuationMap) {
      return null;
    }

    Pattern pattern;
    StringBuffer result = new StringBuffer();

    for (Iterator<Map.Entry<String, String>> it = punctuationMap.entrySet().iterator(); it
        .hasNext();) {
      Map.Entry<String, String> mapEntry = it.next();

      // Pattern.quote keeps marks such as "?" or "." from acting as regex operators.
      String targetRegexp = "\\s" + Pattern.quote(mapEntry.getValue());
      pattern = Pattern.compile(targetRegexp);
      if (pattern.matcher(target).find() && !pattern.matcher(source).find()) {
        String sourceRegexp = "\\s" + Pattern.quote(mapEntry.getKey());
        pattern = Pattern.compile(sourceRegexp);
        if (!pattern.matcher(source).find()) {
          result.append(mapEntry.getValue());
        }
      }
    }

    return result.toString();
  }

  /**
   * Collects every occurrence of the listed ASCII and fullwidth bracket characters, in order and
   * with duplicates, so subtract can compare counts.
   */
  private List<String> getBrackets(String segment) {
    List<String> result = new ArrayList<>();
    for (int i = 0, max = segment.length(); i < max; i++) {
      char ch = segment.charAt(i);
      if (StringUtils.indexOf("()[]{}\uff3b\uff3d\uff5b\uff5d\uff62\uff63", ch) >= 0) {
        result.add(String.valueOf(ch));
      }
    }

    return result;
  }

  /**
   * Collects every occurrence of the listed quote characters, in order and with duplicates.
   */
  private List<String> getQuotes(String segment) {
    List<String> result = new ArrayList<>();
    for (int i = 0, max = segment.length(); i < max; i++) {
      char ch = segment.charAt(i);
      if (StringUtils.indexOf(
          "\"\u00ab\u00bb\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\u2039\u203a\u301e\u301f\uff02", ch) >= 0) {
        // a quote between two letters is an apostrophe, not a quote
        if ((i > 0) && (i < (max - 1)) && (Character.isAlphabetic(segment.charAt(i - 1)))
            && Character.isAlphabetic(segment.charAt(i + 1))) {
          // A quote between two letters, as in "don’t", is skipped. A quote at the first or last
          // position is always kept, because the neighbour test needs a character on each side.
          continue;
        }
        result.add(String.valueOf(ch));
      }
    }

    return result;
  }
}
