/*
 * Builds the dotted keys of five "tm.prioritization." groups, each made of one prefix constant
 * plus fixed suffixes. The concatenations use only constants, so Java folds each result into a
 * compile-time constant that is fixed when this class is compiled and copied into every class that
 * uses it.
 */
package org.brarimex.tm3.api.configuration.leverage;

public class LeveragePriorityConstants {

  public static final String CONFIG_LEVERAGE_ATTR_PREFIX = "tm.prioritization.leverageAttr";

  /**
   * Each derived key is its prefix plus a suffix; this one, for example, is
   * "tm.prioritization.leverageAttr.value".
   */
  public static final String CONFIG_LEVERAGE_ATTR_VALUE = CONFIG_LEVERAGE_ATTR_PREFIX + ".value";

  public static final String CONFIG_LEVERAGE_ATTR_NAME = CONFIG_LEVERAGE_ATTR_PREFIX + ".name";

  public static final String CONFIG_LEVERAGE_ATTR_PRIORITY = CONFIG_LEVERAGE_ATTR_PREFIX + ".priority";

  /**
   * The two user groups have only name and priority keys, while the attribute group above also has
   * a value key.
   */
  public static final String CONFIG_CREATIONUSER_PREFIX = "tm.prioritization.creationUser";

  public static final String CONFIG_CREATIONUSER_NAME = CONFIG_CREATIONUSER_PREFIX + ".name";

  public static final String CONFIG_CREATIONUSER_PRIORITY = CONFIG_CREATIONUSER_PREFIX + ".priority";

  public static final String CONFIG_MODIFICATIONUSER_PREFIX = "tm.prioritization.modificationUser";

  public static final String CONFIG_MODIFICATIONUSER_NAME = CONFIG_MODIFICATIONUSER_PREFIX + ".name";

  public static final String CONFIG_MODIFICATIONUSER_PRIORITY = CONFIG_MODIFICATIONUSER_PREFIX + ".priority";

  /**
   * The two date groups share five suffixes: startValue, startInclusive, endValue, endInclusive
   * and priority. For example, CONFIG_CREATIONDATE_ENDINCLUSIVE is
   * "tm.prioritization.creationDate.endInclusive".
   */
  public static final String CONFIG_CREATIONDATE_PREFIX = "tm.prioritization.creationDate";

  public static final String CONFIG_CREATIONDATE_STARTVALUE = CONFIG_CREATIONDATE_PREFIX + ".startValue";

  public static final String CONFIG_CREATIONDATE_STARTINCLUSIVE = CONFIG_CREATIONDATE_PREFIX + ".startInclusive";

  public static final String CONFIG_CREATIONDATE_ENDVALUE = CONFIG_CREATIONDATE_PREFIX + ".endValue";

  public static final String CONFIG_CREATIONDATE_ENDINCLUSIVE = CONFIG_CREATIONDATE_PREFIX + ".endInclusive";

  public static final String CONFIG_CREATIONDATE_PRIORITY = CONFIG_CREATIONDATE_PREFIX + ".priority";

  /**
   * This group uses the same five suffixes as the creation date group; only the prefix differs.
   */
  public static final String CONFIG_MODIFICATIONDATE_PREFIX = "tm.prioritization.modificationDate";

  public static final String CONFIG_MODIFICATIONDATE_STARTVALUE = CONFIG_MODIFICATIONDATE_PREFIX + ".startValue";

  public static final String CONFIG_MODIFICATIONDATE_STARTINCLUSIVE = CONFIG_MODIFICATIONDATE_PREFIX + ".startInclusive";

  public static final String CONFIG_MODIFICATIONDATE_ENDVALUE = CONFIG_MODIFICATIONDATE_PREFIX + ".endValue";

  public static final String CONFIG_MODIFICATIONDATE_ENDINCLUSIVE = CONFIG_MODIFICATIONDATE_PREFIX + ".endInclusive";

  public static final String CONFIG_MODIFICATIONDATE_PRIORITY = CONFIG_MODIFICATIONDATE_PREFIX + ".priority";
}
