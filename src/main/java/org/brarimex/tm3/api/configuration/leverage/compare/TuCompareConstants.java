/*
 * Names the dotted comparison keys, all under "penalizer.common.". Two are the plain prefernewer
 * and preferprivate switches. The rest sit under "penalizer.common.prefer." and cover the leverage
 * attribute, creation and modification dates, creation and modification users, and crc.
 */
package org.brarimex.tm3.api.configuration.leverage.compare;

public class TuCompareConstants {

  public static final String CONFIG_PENALIZER_COMMON_PREFER_NEWER = "penalizer.common.prefernewer";

  public static final String CONFIG_PENALIZER_COMMON_PREFER_PRIVATE = "penalizer.common.preferprivate";

  /**
   * Although these constants end in PREFIX, each value is a complete key with no trailing dot. The
   * three leverageAttr keys pair name and value with fuzzythreshold, where
   * LeveragePriorityConstants uses priority instead.
   */
  public static final String TU_ATTRIBUTE_NAME_COMPARE_PREFIX = "penalizer.common.prefer.leverageAttr.name";

  public static final String TU_ATTRIBUTE_THRESHOLD_COMPARE_PREFIX = "penalizer.common.prefer.leverageAttr.fuzzythreshold";

  public static final String TU_ATTRIBUTE_VALUE_COMPARE_PREFIX = "penalizer.common.prefer.leverageAttr.value";

  /**
   * The date keys use the same startValue, startInclusive, endValue and endInclusive suffixes as
   * the prioritization date keys, but sit under "penalizer.common.prefer." and have no priority
   * key.
   */
  public static final String TU_CREATION_END_DATE_COMPARE_PREFIX = "penalizer.common.prefer.creationDate.endValue";

  public static final String TU_CREATION_INCLUDE_END_DATE_COMPARE_PREFIX = "penalizer.common.prefer.creationDate.endInclusive";

  public static final String TU_CREATION_INCLUDE_START_DATE_COMPARE_PREFIX = "penalizer.common.prefer.creationDate.startInclusive";

  public static final String TU_CREATION_START_DATE_COMPARE_PREFIX = "penalizer.common.prefer.creationDate.startValue";

  /**
   * The two user keys have only a name suffix.
   */
  public static final String TU_CREATION_USER_COMPARE_PREFIX = "penalizer.common.prefer.creationUser.name";

  public static final String TU_MODIFICATION_END_DATE_COMPARE_PREFIX = "penalizer.common.prefer.modificationDate.endValue";

  public static final String TU_MODIFICATION_INCLUDE_END_DATE_COMPARE_PREFIX = "penalizer.common.prefer.modificationDate.endInclusive";

  public static final String TU_MODIFICATION_INCLUDE_START_DATE_COMPARE_PREFIX = "penalizer.common.prefer.modificationDate.startInclusive";

  public static final String TU_MODIFICATION_START_DATE_COMPARE_PREFIX = "penalizer.common.prefer.modificationDate.startValue";

  public static final String TU_MODIFICATION_USER_COMPARE_PREFIX = "penalizer.common.prefer.modificationUser.name";

  public static final String TU_PREFER_CRC_PREFIX = "penalizer.common.prefer.crc";
}
