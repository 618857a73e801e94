/*
 * Builds WordCounter instances from a counter type, a locale and a user configuration merged with
 * the system configuration. It reads an optional token list, picks a strategy by type (falling
 * back to a configured default) and, for the Trados family, by locale. The chosen strategy is
 * wrapped in WordCounterImpl, and getWordCounterComponent wraps that counter in an analyzer
 * component.
 */
package org.brarimex.tm3.wordcounter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.configuration.util.TokenizationUtil;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.configuration.SystemConfigurable;
import org.brarimex.tm3.wordcounter.strategy.IcuWordCounter;
import org.brarimex.tm3.wordcounter.strategy.MsWordWordCounter;
import org.brarimex.tm3.wordcounter.strategy.PD16WordCounter;
import org.brarimex.tm3.wordcounter.strategy.SdlxWordCounter;
import org.brarimex.tm3.wordcounter.strategy.TradosWordCounter;
import org.brarimex.tm3.wordcounter.strategy.TradosWordCounterJA;
import org.brarimex.tm3.wordcounter.strategy.TradosWordCounterZH;
import org.brarimex.tm3.wordcounter.strategy.WordFastWordCounter;

public class WordCounterFactory extends SystemConfigurable {

	/**
	 * Passes the properties resource path to SystemConfigurable as the system configuration
	 * source.
	 */
	public WordCounterFactory() {
		super("properties/wordcounter/wordcounter.properties");
	}

	public WordCounterFactory(Configuration systemConfig) {
		super(systemConfig);
	}

	public WordCounter getWordCounter(String counterType, Locale locale, Configuration userConfig) {
		WordCounterStrategy strategy = null;

		// System properties are any supplied by wordcounter.properties, which
		// may be overridden by the user configuration.
		Configuration config = mergeConfigs(userConfig);

		// Stays null when the key is absent, and only the Trados-family strategies receive the
		// token list; the others take none.
		List<String> tokens = null;
		if (config.containsKey("wordcounter.token")) {
			tokens = ConfigurationHelper.getStringList(config, "wordcounter.token", new ArrayList<String>());
			tokens = TokenizationUtil.populateTokens(config, tokens);
		}

		// A null or empty type falls back to the configured default; if that is missing too, the
		// empty string reaches the final else and throws.
		if (StringUtils.isEmpty(counterType)) {
			counterType = ConfigurationHelper.getStringValue(config, "wordcounter.default.strategy", "");
		}

		// Both names choose the same family; Chinese is tested before Japanese, and any other
		// locale gets the general TradosWordCounter.
		if ("trados".equals(counterType) || "globallink".equals(counterType)) {
			if (locale.isChinese()) {
				strategy = new TradosWordCounterZH(locale, config, tokens);
			} else if (locale.isJapanese()) {
				strategy = new TradosWordCounterJA(locale, config, tokens);
			} else {
				strategy = new TradosWordCounter(locale, config, tokens);
			}
		} else if ("sdlx".equals(counterType)) {
			strategy = new SdlxWordCounter(locale, config);
		} else if ("wordfast".equals(counterType)) {
			strategy = new WordFastWordCounter(locale, config);
		} else if ("word".equals(counterType)) {
			strategy = new MsWordWordCounter(locale, config);
		} else if ("icu".equals(counterType)) {
			strategy = new IcuWordCounter(locale, config);
		} else if ("bwire".equals(counterType)) {
			strategy = new PD16WordCounter(locale, config);
		} else {
			// The type comparisons use equals, so they are case-sensitive: "Trados" or "SDLX" ends
			// up here.
			throw new RuntimeException(
					"unrecognized wordcounter strategy " + counterType + ", must be one of: globallink, sdlx, wordfast, word, icu, bwire");
		}

		return new WordCounterImpl(strategy);
	}

	/**
	 * Creates a new WordCounter on every call, so each component gets its own strategy instance.
	 */
	public WordCounterAnalyzerComponent getWordCounterComponent(String counterType, Locale locale, Configuration userConfig) {
		WordCounter wordCounter = getWordCounter(counterType, locale, userConfig);
		return new WordCounterAnalyzerComponent(wordCounter);
	}
}
