/*
 * Holds the option values shown in the extraction report and pairs each option with a type method.
 * Each option starts at a constant default, which the constructor sets. A type method reports
 * DEFAULT while the value still equals that default and CUSTOM once it differs. The report page
 * reads the plain getters for its Values column and the type methods for its Custom/Default
 * column, so one setter call changes both cells. Boolean options default to false, so any true
 * value reports CUSTOM, and text options are compared by exact, case-sensitive equality.
 */
package org.brarimex.tm3.frequents.report.extraction;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.frequents.report.AbstractConfigurationOptions;
import org.brarimex.tm3.frequents.utils.ConfigurationOptionType;

public class ExtractionConfigurationOptions extends AbstractConfigurationOptions {

  /**
   * Every boolean default here is false, which lets the boolean type methods test only whether the
   * flag is set rather than compare against these constants.
   */
  private static final boolean EXCLUDE_CONTEXT_MATCHES = Boolean.FALSE;

  private static final boolean EXCLUDE_EXACT_MATCHES = Boolean.FALSE;

  private static final boolean EXCLUDE_LOCKED_SEGMENTS = Boolean.FALSE;

  /**
   * getFrequencyThresholdType uses this value as its reference, so changing it also moves the
   * DEFAULT/CUSTOM boundary.
   */
  private static final int FREQUENCY_THRESHOLD = 1;

  /**
   * getFuzzyScoreThresholdType compares against its own "off" literal rather than this constant,
   * so the two have to change together.
   */
  private static final String FUZZY_SCORE_THRESHOLD = "off";

  private static final String MAX_SEGMENTS_PER_OUTPUT = "500";

  private static final String MAX_WORDS_PER_OUTPUT = "-1";

  private static final boolean ONE_OUTPUT_PER_INPUT = Boolean.FALSE;

  /**
   * getOutputFileBasenameType compares against its own "repetitions" literal, so this default and
   * that literal have to change together.
   */
  private static final String OUTPUT_FILE_BASENAME = "repetitions";

  private static final boolean SORT_ALPHABETICALLY = Boolean.FALSE;

  private static final String TM_USED_TO_IGNORE_REPETITIONS = StringUtils.EMPTY;

  private boolean _excludeContextMatches;

  private boolean _excludeExactMatches;

  private boolean _excludeLockedSegments;

  private int _frequencyThreshold;

  private String _fuzzyScoreThreshold;

  /**
   * Kept as text, so the type check compares characters, not numbers: "0500" reports CUSTOM even
   * though it reads as the same count.
   */
  private String _maxSegmentsPerOutput;

  private String _maxWordsPerOutput;

  private boolean _oneOutputPerInput;

  private String _outputFileBasename;

  private boolean _sortAlphabetically;

  private String _tmUsedToIgnoreRepetitions;

  /**
   * Every field is copied from its default, so a fresh instance reports DEFAULT from every type
   * method declared in this class.
   */
  public ExtractionConfigurationOptions() {
    super();

    _excludeContextMatches = EXCLUDE_CONTEXT_MATCHES;
    _excludeExactMatches = EXCLUDE_EXACT_MATCHES;
    _excludeLockedSegments = EXCLUDE_LOCKED_SEGMENTS;
    _frequencyThreshold = FREQUENCY_THRESHOLD;
    _fuzzyScoreThreshold = FUZZY_SCORE_THRESHOLD;
    _maxSegmentsPerOutput = MAX_SEGMENTS_PER_OUTPUT;
    _maxWordsPerOutput = MAX_WORDS_PER_OUTPUT;
    _oneOutputPerInput = ONE_OUTPUT_PER_INPUT;
    _outputFileBasename = OUTPUT_FILE_BASENAME;
    _sortAlphabetically = SORT_ALPHABETICALLY;
    _tmUsedToIgnoreRepetitions = TM_USED_TO_IGNORE_REPETITIONS;
  }

  /**
   * Only the flag is tested: false is DEFAULT and true is CUSTOM. The other boolean type methods
   * below follow the same rule.
   */
  public ConfigurationOptionType getExcludeContextMatchesType() {
    if (!isExcludeContextMatches()) {
      return ConfigurationOptionType.DEFAULT;
    }
    return ConfigurationOptionType.CUSTOM;
  }

  public ConfigurationOptionType getExcludeExactMatchesType() {
    if (!isExcludeExactMatches()) {
      return ConfigurationOptionType.DEFAULT;
    }
    return ConfigurationOptionType.CUSTOM;
  }

  public ConfigurationOptionType getExcludeLockedSegmentsType() {
    if (!isExcludeLockedSegments()) {
      return ConfigurationOptionType.DEFAULT;
    }
    return ConfigurationOptionType.CUSTOM;
  }

  public int getFrequencyThreshold() {
    return _frequencyThreshold;
  }

  /**
   * Numeric comparison with the constant: 1 reports DEFAULT, while 0 or 2 reports CUSTOM.
   */
  public ConfigurationOptionType getFrequencyThresholdType() {
    if (getFrequencyThreshold() == FREQUENCY_THRESHOLD) {
      return ConfigurationOptionType.DEFAULT;
    }
    return ConfigurationOptionType.CUSTOM;
  }

  public String getFuzzyScoreThreshold() {
    return _fuzzyScoreThreshold;
  }

  /**
   * Null or empty fails the first check and reports CUSTOM. "OFF" also reports CUSTOM because
   * equals is case-sensitive, so only the exact text "off" is DEFAULT.
   */
  public ConfigurationOptionType getFuzzyScoreThresholdType() {
    if (StringUtils.isNotEmpty(getFuzzyScoreThreshold()) && getFuzzyScoreThreshold().equals("off")) {
      return ConfigurationOptionType.DEFAULT;
    }
    return ConfigurationOptionType.CUSTOM;
  }

  public String getMaxSegmentsPerOutput() {
    return _maxSegmentsPerOutput;
  }

  public ConfigurationOptionType getMaxSegmentsPerOutputType() {
    // The comparison is exact text, so " 500" or null shows as CUSTOM.
    if (StringUtils.isNotEmpty(getMaxSegmentsPerOutput()) && getMaxSegmentsPerOutput().equals(MAX_SEGMENTS_PER_OUTPUT)) {
      return ConfigurationOptionType.DEFAULT;
    }
    return ConfigurationOptionType.CUSTOM;
  }

  public String getMaxWordsPerOutput() {
    return _maxWordsPerOutput;
  }

  public ConfigurationOptionType getMaxWordsPerOutputType() {
    // Null or empty shows as CUSTOM.
    if (StringUtils.isNotEmpty(getMaxWordsPerOutput()) && getMaxWordsPerOutput().equals(MAX_WORDS_PER_OUTPUT)) {
      return ConfigurationOptionType.DEFAULT;
    }
    return ConfigurationOptionType.CUSTOM;
  }

  public ConfigurationOptionType getOneOutputPerInputType() {
    if (!isOneOutputPerInput()) {
      return ConfigurationOptionType.DEFAULT;
    }
    return ConfigurationOptionType.CUSTOM;
  }

  public String getOutputFileBasename() {
    return _outputFileBasename;
  }

  /**
   * As with the fuzzy check, only the exact text "repetitions" is DEFAULT; null, empty or
   * "Repetitions" reports CUSTOM.
   */
  public ConfigurationOptionType getOutputFileBasenameType() {
    if (StringUtils.isNotEmpty(getOutputFileBasename()) && getOutputFileBasename().equals("repetitions")) {
      return ConfigurationOptionType.DEFAULT;
    }
    return ConfigurationOptionType.CUSTOM;
  }

  public ConfigurationOptionType getSortAlphabeticallyType() {
    if (!isSortAlphabetically()) {
      return ConfigurationOptionType.DEFAULT;
    }
    return ConfigurationOptionType.CUSTOM;
  }

  /**
   * Maps a null field to the empty string, so the report table never receives null here, including
   * after setConfig stores the null that hidePassword returns for unmatched text.
   */
  public String getTmUsedToIgnoreRepetitions() {
    if (StringUtils.isEmpty(_tmUsedToIgnoreRepetitions)) {
      return StringUtils.EMPTY;
    }
    return _tmUsedToIgnoreRepetitions;
  }

  /**
   * Because the getter already turns null into empty, a null or empty value reports DEFAULT, and
   * any other text, masked login or display name alike, reports CUSTOM.
   */
  public ConfigurationOptionType getTmUsedToIgnoreRepetitionsType() {
    if (StringUtils.isEmpty(getTmUsedToIgnoreRepetitions()) || getTmUsedToIgnoreRepetitions().equals(StringUtils.EMPTY)) {
      return ConfigurationOptionType.DEFAULT;
    }
    return ConfigurationOptionType.CUSTOM;
  }

  public boolean isExcludeContextMatches() {
    return _excludeContextMatches;
  }

  public boolean isExcludeExactMatches() {
    return _excludeExactMatches;
  }

  public boolean isExcludeLockedSegments() {
    return _excludeLockedSegments;
  }

  public boolean isOneOutputPerInput() {
    return _oneOutputPerInput;
  }

  public boolean isSortAlphabetically() {
    return _sortAlphabetically;
  }

  public void setExcludeContextMatches(boolean excludeContextMatches) {
    _excludeContextMatches = excludeContextMatches;
  }

  public void setExcludeExactMatches(boolean excludeExactMatches) {
    _excludeExactMatches = excludeExactMatches;
  }

  public void setExcludeLockedSegments(boolean excludeLockedSegments) {
    _excludeLockedSegments = excludeLockedSegments;
  }

  /**
   * Sets the value read by getFrequencyThreshold and compared in getFrequencyThresholdType.
   */
  public void setFrequentsThreshold(int frequentsThreshold) {
    _frequencyThreshold = frequentsThreshold;
  }

  public void setFuzzyScoreThreshold(String fuzzyScoreThreshold) {
    _fuzzyScoreThreshold = fuzzyScoreThreshold;
  }

  public void setMaxSegmentsPerOutput(String maxSegmentsPerOutput) {
    _maxSegmentsPerOutput = maxSegmentsPerOutput;
  }

  public void setMaxWordsPerOutput(String maxWordsPerOutput) {
    _maxWordsPerOutput = maxWordsPerOutput;
  }

  public void setOneOutputPerInput(boolean oneOutputPerInput) {
    _oneOutputPerInput = oneOutputPerInput;
  }

  public void setOutputFileBasename(String outputFileBasename) {
    _outputFileBasename = outputFileBasename;
  }

  public void setSortAlphabetically(boolean sortAlphabetically) {
    _sortAlphabetically = sortAlphabetically;
  }

  /**
   * Stores the value as given, null included; getTmUsedToIgnoreRepetitions does the null handling
   * on the way out.
   */
  public void setTmUsedToIgnoreRepetitions(String tmUsedToIgnoreRepetitions) {
    _tmUsedToIgnoreRepetitions = tmUsedToIgnoreRepetitions;
  }
}
