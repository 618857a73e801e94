/*
 * Builds a TokenizationConfiguration from a commons Configuration. Four boolean keys switch the
 * built-in number, percentage, currency and datetime tokens, and each key under the custom regexp
 * prefix adds a named regular-expression token. The enabled names are collected in getTokens():
 * built-ins first in a fixed order, then custom tokens in the order the configuration yields their
 * keys. TokenizationUtil matches user token names against this list.
 */
package org.brarimex.configuration.tokenization;

import java.util.Iterator;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.tm3.api.configuration.tokenization.RegexpCustomToken;
import org.brarimex.tm3.api.configuration.tokenization.TokenizationConfiguration;
import org.brarimex.tm3.api.configuration.tokenization.TokenizationConstants;

/** Reads the built-in token switches and the "token.custom.regexp.NAME" custom tokens. */
public class TokenizationConfigurationParser {

	@SuppressWarnings("unchecked")
	public static TokenizationConfiguration getConfiguration(Configuration config) {
		// A fresh configuration supplies the fallback for each switch, so a missing key keeps the
		// class default rather than turning into false.
		TokenizationConfiguration result = new TokenizationConfiguration();
		result.setNumberEnabled(ConfigurationHelper.getBooleanValue(config, TokenizationConstants.TOKEN_DEFAULT_NUMBER,
				result.isNumberEnabled()));
		result.setPercentageEnabled(ConfigurationHelper.getBooleanValue(config,
				TokenizationConstants.TOKEN_DEFAULT_PERCENTAGE, result.isPercentageEnabled()));
		result.setCurrencyEnabled(ConfigurationHelper.getBooleanValue(config, TokenizationConstants.TOKEN_DEFAULT_CURRENCY,
				result.isCurrencyEnabled()));
		result.setDatetimeEnabled(ConfigurationHelper.getBooleanValue(config, TokenizationConstants.TOKEN_DEFAULT_DATETIME,
				result.isDatetimeEnabled()));
		addIf(result, result.isNumberEnabled(), TokenizationConstants.NUMBER_TOKEN);
		addIf(result, result.isPercentageEnabled(), TokenizationConstants.PERCENTAGE_TOKEN);
		addIf(result, result.isCurrencyEnabled(), TokenizationConstants.CURRENCY_TOKEN);
		addIf(result, result.isDatetimeEnabled(), TokenizationConstants.DATETIME_TOKEN);

		String prefix = TokenizationConstants.TOKEN_CUSTOM_REGEXP;
		// removeEnd drops a trailing '.' because getKeys(prefix) returns the keys that continue
		// the prefix after a dot, plus a key equal to the prefix itself. That last key has no name
		// after the full prefix and is skipped below.
		for (Iterator<String> keys = config.getKeys(StringUtils.removeEnd(prefix, ".")); keys.hasNext();) {
			String key = keys.next();
			String name = StringUtils.substringAfter(key, prefix);
			String regexp = ConfigurationHelper.getStringValue(config, key, null);
			if (StringUtils.isEmpty(name) || StringUtils.isEmpty(regexp)) {
				continue;
			}
			// The index is the number of tokens accepted so far plus one, so custom tokens are
			// numbered 1, 2, 3 with no gaps for skipped keys.
			result.getRegexpCustomTokens().add(new RegexpCustomToken(name, regexp, result.getRegexpCustomTokens().size() + 1));
			result.getTokens().add(name);
		}
		return result;
	}

	private static void addIf(TokenizationConfiguration config, boolean enabled, String token) {
		if (enabled) {
			config.getTokens().add(token);
		}
	}
}
