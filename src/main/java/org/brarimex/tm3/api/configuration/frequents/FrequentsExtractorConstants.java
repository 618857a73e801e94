/*
 * String constants naming the frequents extractor's configuration keys: minimum fuzzy repetition
 * score, flags to ignore context matches, exact matches, locked segments and whitespace, the
 * threshold, uniqueness by context attributes, and holding the temporary TM in RAM.
 */
package org.brarimex.tm3.api.configuration.frequents;

public class FrequentsExtractorConstants {
  public static final String CONFIG_FREQUENTS_FUZZYREP_MINSCORE = "frequents.extractor.fuzzyrepminscore";

  public static final String CONFIG_FREQUENTS_IGNORECONTEXT = "frequents.extractor.ignorecontextmatch";

  public static final String CONFIG_FREQUENTS_IGNOREEXACTS = "frequents.extractor.ignoreexactmatch";

  public static final String CONFIG_FREQUENTS_IGNORELOCKED = "frequents.extractor.ignorelockedsegment";

  public static final String CONFIG_FREQUENTS_IGNOREWHITESPACE = "frequents.extractor.ignorewhitespace";

  public static final String CONFIG_FREQUENTS_THRESHOLD = "frequents.extractor.threshold";

  public static final String CONFIG_FREQUENTS_UNIQUE_BY_CONTEXT_ATTRIBUTES = "frequents.extractor.uniqueByContext";

  /**
   * Unlike the other keys here, this one sits outside the frequents.extractor. prefix.
   */
  public static final String CONFIG_FREQUENTS_TEMPTM_IN_RAM = "frequents.temptm.inram";

}
