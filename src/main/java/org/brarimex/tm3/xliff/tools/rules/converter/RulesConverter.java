/*
 * Turns an optional configuration into a rules object: convert returns the subclass's defaults for
 * a null configuration and otherwise hands key parsing to the subclass.
 */
package org.brarimex.tm3.xliff.tools.rules.converter;

import org.apache.commons.configuration.Configuration;
import org.brarimex.tm3.xliff.tools.rules.Rules;

public abstract class RulesConverter<T extends Rules> {

	public T convert(Configuration configuration) {
		T rules;

		if (configuration == null) {
			rules = getDefaultRules();
		} else {
			rules = handleConfigKeys(configuration);
		}

		return rules;

	}

	protected abstract T getDefaultRules();

	protected abstract T handleConfigKeys(Configuration configuration);

}
