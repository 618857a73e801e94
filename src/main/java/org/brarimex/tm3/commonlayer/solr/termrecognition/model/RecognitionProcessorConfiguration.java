/*
 * Mutable holder of the recognition type, matching flags and locale that the factory reads to
 * choose a post-processor type and its enabled tags.
 */
package org.brarimex.tm3.commonlayer.solr.termrecognition.model;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.termrecognition.RecognitionType;

/**
 * Settings used to build a term recognition processor.
 */
public class RecognitionProcessorConfiguration {

  private RecognitionType _type;
  private boolean _markCaseDiffFuzzy; // case sensitive fuzzy matches
  private boolean _substringEnable;
  private boolean _acronymRecognition;
  private Locale _locale;
  private boolean _fuzzy;

  /**
   * Leaves the type null, which the factory rejects, so setType must be called before use; every
   * flag starts false.
   */
  public RecognitionProcessorConfiguration() {
  }

  /**
   * Sets neither fuzzy nor locale, so they stay false and null unless set afterwards.
   */
  public RecognitionProcessorConfiguration(RecognitionType type, boolean markCaseDiffFuzzy, boolean substringEnable,
      boolean acronymHighlight) {
    _type = type;
    _markCaseDiffFuzzy = markCaseDiffFuzzy;
    _substringEnable = substringEnable;
    _acronymRecognition = acronymHighlight;
  }

  /**
   * Leaves the locale null. When fuzzy is on, the factory passes the locale to the stemming check,
   * so call setLocale too if the locale should decide between stemming and fuzzy tags.
   */
  public RecognitionProcessorConfiguration(RecognitionType type, boolean markCaseDiffFuzzy, boolean substringEnable,
      boolean acronymRecognition, boolean fuzzy) {
    _type = type;
    _markCaseDiffFuzzy = markCaseDiffFuzzy;
    _substringEnable = substringEnable;
    _acronymRecognition = acronymRecognition;
    _fuzzy = fuzzy;
  }

  /**
   * Leaves fuzzy false, so this form yields no stemming or fuzzy tags unless setFuzzy is called.
   */
  public RecognitionProcessorConfiguration(RecognitionType type, boolean markCaseDiffFuzzy, boolean substringEnable,
      boolean acronymRecognition, Locale locale) {
    _type = type;
    _markCaseDiffFuzzy = markCaseDiffFuzzy;
    _substringEnable = substringEnable;
    _acronymRecognition = acronymRecognition;
    _locale = locale;
  }

  public Locale getLocale() {
    return _locale;
  }

  public RecognitionType getType() {
    return _type;
  }

  public boolean isAcronymRecognition() {
    return _acronymRecognition;
  }

  public boolean isFuzzy() {
    return _fuzzy;
  }

  public boolean isMarkCaseDiffFuzzy() {
    return _markCaseDiffFuzzy;
  }

  public boolean isSubstringEnable() {
    return _substringEnable;
  }

  public void setAcronymRecognition(boolean terminologyRecognition) {
    _acronymRecognition = terminologyRecognition;
  }

  public void setFuzzy(boolean fuzzy) {
    _fuzzy = fuzzy;
  }

  public void setLocale(Locale locale) {
    _locale = locale;
  }

  public void setMarkCaseDiffFuzzy(boolean markCaseDiffFuzzy) {
    _markCaseDiffFuzzy = markCaseDiffFuzzy;
  }

  public void setSubstringEnable(boolean substringEnable) {
    _substringEnable = substringEnable;
  }

  public void setType(RecognitionType type) {
    _type = type;
  }

}
