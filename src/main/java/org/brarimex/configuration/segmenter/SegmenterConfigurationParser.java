/*
 * Converts segmenter and break-iterator settings between a flat key/value Configuration and a
 * SegmenterConfiguration object, in both directions. Reading starts from a fresh
 * SegmenterConfiguration and passes each of its current scalar values as the fallback for the
 * matching key. It then scans every key for the followers, breakingFollowers and abbreviations
 * families, which are stored per locale as "prefix.locale" or under the bare prefix. Writing
 * stores booleans as strings and maps entries back under the same key shapes, so that a persisted
 * object can be read back with the same keys.
 */
package org.brarimex.configuration.segmenter;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.configuration.Messages;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.exception.InvalidArgumentException;
import org.brarimex.tm3.api.configuration.segmenter.SegmenterConfiguration;

public class SegmenterConfigurationParser {

  /**
   * Separator between a map prefix and its locale code, used both when parsing and when building
   * keys.
   */
  private static final char   DOT     = '.';

  /**
   * Map key for the entry stored under the bare prefix with no locale suffix.
   */
  private static final String DEFAULT = "default";

  /**
   * Builds a SegmenterConfiguration from the given configuration; validation failures in map keys
   * surface as InvalidArgumentException.
   */
  public static SegmenterConfiguration createSegmenterConfiguration(Configuration configuration) {
    SegmenterConfiguration conf = new SegmenterConfiguration();
    conf.setDefaultStrategy(ConfigurationHelper.getStringValue(configuration, "segmenter.default.strategy", conf.getDefaultStrategy()));
    conf.setDefaultSimplifier(ConfigurationHelper.getStringValue(configuration, "segmenter.default.simplifier", conf
        .getDefaultSimplifier()));
    conf.setDefaultBrSegmenter(ConfigurationHelper.getBooleanValue(configuration, "segmenter.default.brsegmenter", conf
        .isDefaultBrSegmenter()));
    conf.setParagraphSegmenter(ConfigurationHelper.getBooleanValue(configuration, "segmenter.default.paragraphsegmenter", conf
        .isParagraphSegmenter()));
    conf.setFirstSegmentOnly(ConfigurationHelper.getBooleanValue(configuration, "segmenter.firstSegmentOnly", conf
        .isFirstSegmentOnly()));
    conf.setNormalizeWhitespace(ConfigurationHelper.getBooleanValue(configuration, "segmenter.normalizewhitespace", conf
        .isNormalizeWhitespace()));
    // The array-valued settings here and below are read directly, with no fallback to the object's
    // existing value.
    conf.setNormalizeWhitespaceExceptions(configuration.getStringArray("segmenter.normalizewhitespace.exceptions"));
    conf.setForceResegmentation(ConfigurationHelper.getBooleanValue(configuration, "segmenter.forceresegmentation", conf
        .isForceResegmentation()));
    conf.setTradosRule1Enabled(ConfigurationHelper.getBooleanValue(configuration, "segmenter.strategy.trados.rule1enabled", conf
        .isTradosRule1Enabled()));
    conf.setTradosRule2Enabled(ConfigurationHelper.getBooleanValue(configuration, "segmenter.strategy.trados.rule2enabled", conf
        .isTradosRule2Enabled()));
    conf.setTradosRule3Enabled(ConfigurationHelper.getBooleanValue(configuration, "segmenter.strategy.trados.rule3enabled", conf
        .isTradosRule3Enabled()));
    conf.setProhibitAutomaticConfiguration(ConfigurationHelper.getBooleanValue(configuration, "segmenter.prohibit.automatic.configuration", conf
        .isProhibitAutomaticConfiguration()));
    conf.setAlwaysBrakeOnColon(ConfigurationHelper.getBooleanValue(configuration, "segmenter.alwaysBreakOnColon", conf
        .isAlwaysBrakeOnColon()));
    conf.setSimplifyStrict(ConfigurationHelper.getBooleanValue(configuration, "segmenter.simplifier.trados.strict", conf
        .isSimplifyStrict()));
    conf.setSimplifyNoesp(ConfigurationHelper.getBooleanValue(configuration, "segmenter.simplifier.trados.noesp", conf
        .isSimplifyNoesp()));
    conf.setBreakIteratorSentenceStrategy(ConfigurationHelper.getStringValue(configuration,
                                                         "breakiterator.strategy.sentence.default",
                                                         conf.getBreakIteratorSentenceStrategy()));
    conf.setBreakIteratorWordStrategy(ConfigurationHelper.getStringValue(configuration,
                                                     "breakiterator.strategy.word.default",
                                                     conf.getBreakIteratorWordStrategy()));
    conf.setTradosIteratorDebug(ConfigurationHelper.getBooleanValue(configuration, "breakiterator.strategy.sentence.trados.debug",
                                                conf.isTradosIteratorDebug()));
    conf.setTradosIteratorEsps(configuration.getStringArray("breakiterator.strategy.sentence.trados.esps"));
    conf.setBreakIteratorSentenceStrategySrxRules(ConfigurationHelper.getStringValue(configuration,
                                                                 "breakiterator.strategy.sentence.srx.rules",
                                                                 conf.getBreakIteratorSentenceStrategySrxRules()));

    // Keys are matched case-sensitively, so "breakingFollowers" never also matches the "followers"
    // prefix. A key such as "followersX" still enters addEntryToMap and is rejected there because
    // it has no dot and differs from the bare prefix.
    Iterator<String> keys = configuration.getKeys();
    while (keys.hasNext()) {
      String key = keys.next();
      if (key.startsWith("followers")) {
        addEntryToMap(key, "followers", configuration, conf);
      }
      if (key.startsWith("breakingFollowers")) {
        addEntryToMap(key, "breakingFollowers", configuration, conf);
      }
      if (key.startsWith("abbreviations")) {
        addEntryToMap(key, "abbreviations", configuration, conf);
      }
    }
    return conf;
  }

  /**
   * Writes every setting back under the same keys that createSegmenterConfiguration reads, so the
   * two methods round-trip.
   */
  public static void persistSegmenterConfiguration(Configuration configuration, SegmenterConfiguration conf) {
    configuration.setProperty("segmenter.default.strategy", conf.getDefaultStrategy());
    configuration.setProperty("segmenter.default.simplifier", conf.getDefaultSimplifier());
    configuration.setProperty("segmenter.default.brsegmenter", String.valueOf(conf.isDefaultBrSegmenter()));
    configuration.setProperty("segmenter.default.paragraphsegmenter", String.valueOf(conf.isParagraphSegmenter()));
    configuration.setProperty("segmenter.firstSegmentOnly", String.valueOf(conf.isFirstSegmentOnly()));
    configuration.setProperty("segmenter.normalizewhitespace",
                              String.valueOf(conf.isNormalizeWhitespace()));
    configuration.setProperty("segmenter.normalizewhitespace.exceptions",
                              conf.getNormalizeWhitespaceExceptions());
    configuration.setProperty("segmenter.forceresegmentation",
                              String.valueOf(conf.isForceResegmentation()));
    configuration.setProperty("segmenter.strategy.trados.rule1enabled",
                              String.valueOf(conf.isTradosRule1Enabled()));
    configuration.setProperty("segmenter.strategy.trados.rule2enabled",
                              String.valueOf(conf.isTradosRule2Enabled()));
    configuration.setProperty("segmenter.strategy.trados.rule3enabled",
                              String.valueOf(conf.isTradosRule3Enabled()));
    configuration.setProperty("segmenter.prohibit.automatic.configuration",
                              String.valueOf(conf.isProhibitAutomaticConfiguration()));
    configuration.setProperty("segmenter.alwaysBreakOnColon", String.valueOf(conf.isAlwaysBrakeOnColon()));
    configuration.setProperty("segmenter.simplifier.trados.strict", String.valueOf(conf.isSimplifyStrict()));
    configuration.setProperty("segmenter.simplifier.trados.noesp", String.valueOf(conf.isSimplifyNoesp()));
    configuration.setProperty("breakiterator.strategy.sentence.default",
                              conf.getBreakIteratorSentenceStrategy());
    configuration.setProperty("breakiterator.strategy.word.default",
                              conf.getBreakIteratorWordStrategy());
    configuration.setProperty("breakiterator.strategy.sentence.trados.debug",
                              String.valueOf(conf.isTradosIteratorDebug()));
    configuration.setProperty("breakiterator.strategy.sentence.trados.esps", conf.getTradosIteratorEsps());
    configuration.setProperty("breakiterator.strategy.sentence.srx.rules",
                              conf.getBreakIteratorSentenceStrategySrxRules());
    persistMap(configuration, conf.getFollowers(), "followers");
    persistMap(configuration, conf.getBreakingFollowers(), "breakingFollowers");
    persistMap(configuration, conf.getAbbreviations(), "abbreviations");
  }

  /**
   * Returns the text after the last dot, e.g. "abbreviations.en_US" gives "en_US" and "a.b.c"
   * gives "c", or null when the key has no dot. A trailing dot leaves an empty code and throws,
   * and a code that Locale.makeLocale rejects also throws.
   */
  private static String extractLocale(String key) {
    char[] chars = key.toCharArray();
    String localeCode = null;
    if (key.contains(Character.toString(DOT))) {
      for (int i = 0; i < chars.length; i++) {
        char temp = chars[i];
        if (temp == DOT) {
          localeCode = key.substring(++i);
        }
      }
      if (StringUtils.isEmpty(localeCode)) {
        throw new InvalidArgumentException(String.format(Messages.getString("SegmenterConfigurationParser.0"), key));
      }
      checkIsValidLocaleCode(localeCode, key);
    }
    return localeCode;
  }

  /**
   * Only called when the key has no dot; it accepts the key only if it is exactly the bare prefix.
   */
  private static void checkNoLocaleKeyForMap(String key, String property) {
    if (!key.equals(property)) {
      throw new InvalidArgumentException(String.format(Messages.getString("SegmenterConfigurationParser.0"), key));
    }
  }

  /**
   * Any exception from Locale.makeLocale is turned into InvalidArgumentException carrying the full
   * key, not the extracted code; the created locale is discarded.
   */
  private static void checkIsValidLocaleCode(String localeCode, String key) {
    try {
      Locale.makeLocale(localeCode);
    } catch (Exception ex) {
      throw new InvalidArgumentException(String.format(Messages.getString("SegmenterConfigurationParser.1"), key));
    }
  }

  /**
   * Writes each map entry under "prefix.locale", e.g. prefix "followers" and locale "de" give
   * "followers.de". The DEFAULT entry is the exception.
   */
  private static void persistMap(Configuration configuration, Map<String, String[]> map, String prefix) {
    for (Map.Entry<String, String[]> entry : map.entrySet()) {
      if (entry.getKey().equals(DEFAULT)) {
        // the default entry is stored under the bare prefix, as read back by addEntryToMap
        configuration.setProperty(prefix, entry.getValue());
      } else {
        String key = createConfKey(prefix, entry.getKey());
        configuration.setProperty(key, entry.getValue());
      }

    }
  }

  /**
   * The locale is extracted and validated before the switch, so a malformed key throws even for a
   * property not handled below. With put, a later key mapping to the same locale overwrites an
   * earlier one, e.g. "abbreviations.x.de" and "abbreviations.de" both land under "de".
   */
  private static void addEntryToMap(String key, String property, Configuration configuration,
                                    SegmenterConfiguration conf) {
    String locale = extractLocale(key);
    switch (property) {
    case "followers":
      if (Objects.nonNull(locale)) {
        conf.getFollowers().put(locale, configuration.getStringArray(key));
      } else {
        checkNoLocaleKeyForMap(key, property);
        conf.getFollowers().put(DEFAULT, configuration.getStringArray(key));
      }
      break;
    case "breakingFollowers":
      if (Objects.nonNull(locale)) {
        conf.getBreakingFollowers().put(locale, configuration.getStringArray(key));
      } else {
        checkNoLocaleKeyForMap(key, property);
        conf.getBreakingFollowers().put(DEFAULT, configuration.getStringArray(key));
      }
      break;
    case "abbreviations":
      if (Objects.nonNull(locale)) {
        conf.getAbbreviations().put(locale, configuration.getStringArray(key));
      } else {
        checkNoLocaleKeyForMap(key, property);
        conf.getAbbreviations().put(DEFAULT, configuration.getStringArray(key));
      }
      break;
    }
  }

  /**
   * Inverse of extractLocale for a single-dot key, e.g. ("breakingFollowers", "fr") gives
   * "breakingFollowers.fr".
   */
  private static String createConfKey(String prefix, String locale) {
    return prefix.concat(Character.toString(DOT)).concat(locale);
  }

}
