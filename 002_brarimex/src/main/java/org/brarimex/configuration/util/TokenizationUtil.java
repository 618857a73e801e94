package org.brarimex.configuration.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.configuration.tokenization.TokenizationConfigurationParser;

public class TokenizationUtil {

	/**
	 * Maps the configured countable token names onto the names the tokenizer reports under config
	 * (enabled built-in tokens and the custom regexp tokens), without regard to case: "number"
	 * becomes "NUMBER". A name the tokenizer cannot report is logged and dropped. Null stays null.
	 */
	public static List<String> populateTokens(Configuration config, List<String> tokens) {
		if (tokens == null) {
			return null;
		}
		List<String> known = TokenizationConfigurationParser.getConfiguration(config).getTokens();
		List<String> result = new ArrayList<String>();
		for (String token : tokens) {
			String match = null;
			for (String name : known) {
				if (name.equalsIgnoreCase(token.trim())) {
					match = name;
				}
			}
			if (match == null) {
				ConfigurationHelper.logWrongProperty(token);
			} else if (!result.contains(match)) {
				result.add(match);
			}
		}
		return result;
	}
}
