/*
 * Normalizes a user's list of token names against the tokens the tokenization configuration
 * enables, keeping the configured spelling and the user's order.
 */
package org.brarimex.configuration.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.configuration.tokenization.TokenizationConfigurationParser;

public class TokenizationUtil {

	/** Maps token names, ignoring case, to the names the tokenizer reports; unknown ones are logged and dropped. */
	public static List<String> populateTokens(Configuration config, List<String> tokens) {
		if (tokens == null) {
			return null;
		}
		List<String> known = TokenizationConfigurationParser.getConfiguration(config).getTokens();
		List<String> result = new ArrayList<String>();
		for (String token : tokens) {
			String match = null;
			for (String name : known) {
				// The loop does not stop at a hit, so the last case-insensitive match wins; blanks
				// around the user's name are ignored.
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
