/*
 * String constants naming the frequents populator's configuration keys, all under
 * frequents.populator.
 */
package org.brarimex.tm3.api.configuration.frequents;

public class FrequentsPopulatorConstants {

  /**
   * Same constant name as the extractor's whitespace key but a different property, so the class
   * qualifier decides which key is used.
   */
  public static final String CONFIG_FREQUENTS_IGNOREWHITESPACE = "frequents.populator.ignorewhitespace";

  public static final String CONFIG_FREQUENTS_POPULATE_CONTEXT = "frequents.populator.populatecontextmatch";

  public static final String CONFIG_FREQUENTS_POPULATE_LOCKED = "frequents.populator.populatelockedsegment";

  public static final String CONFIG_FREQUENTS_POPULATE_EXACT = "frequents.populator.populateexactmatch";

  public static final String CONFIG_FREQUENTS_POPULATE_SEGMENT_HISTORY = "frequents.populator.populatesegmenthistory";

}
