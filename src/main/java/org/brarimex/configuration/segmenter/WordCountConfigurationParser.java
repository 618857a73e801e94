/*
 * Reads the word counter settings from a flat Configuration into a WordCountConfiguration and
 * writes them back under the same four keys. On reading, each value falls back to the one already
 * held by a freshly constructed WordCountConfiguration.
 */
package org.brarimex.configuration.segmenter;

import org.apache.commons.configuration.Configuration;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.tm3.api.configuration.segmenter.WordCountConfiguration;

public class WordCountConfigurationParser {

  /**
   * Each call creates a new object, so a key that is missing keeps the constructor's own value.
   */
  public static WordCountConfiguration createWordCounterConfiguration(Configuration configuration) {
    WordCountConfiguration conf = new WordCountConfiguration();
    conf.setDefaultStrategy(ConfigurationHelper.getStringValue(configuration, "wordcounter.default.strategy", conf
        .getDefaultStrategy()));
    conf.setUseNewCjk(ConfigurationHelper.getBooleanValue(configuration, "wordcounter.cjk.new", conf.isUseNewCjk()));
    conf
        .setIcuStrategyCountNumerics(ConfigurationHelper.getBooleanValue(configuration,
                                                     "wordcounter.strategy.icu.countNumerics",
                                                     conf.isIcuStrategyCountNumerics()));
    conf
        .setIcuStrategyCountDashedTokens(ConfigurationHelper.getBooleanValue(configuration,
                                                         "wordcounter.strategy.icu.countDashedTokens",
                                                         conf.isIcuStrategyCountDashedTokens()));
    return conf;
  }

  /**
   * Boolean flags are stored as their string form, "true" or "false", which matches what
   * getBooleanValue reads back.
   */
  public static void persistWordCounterConfiguration(Configuration configuration, WordCountConfiguration conf) {
    configuration.setProperty("wordcounter.default.strategy", conf.getDefaultStrategy());
    configuration.setProperty("wordcounter.cjk.new", String.valueOf(conf.isUseNewCjk()));
    configuration.setProperty("wordcounter.strategy.icu.countNumerics",
                              String.valueOf(conf.isIcuStrategyCountNumerics()));
    configuration.setProperty("wordcounter.strategy.icu.countDashedTokens",
                              String.valueOf(conf.isIcuStrategyCountDashedTokens()));
  }

}
