/*
 * Builds SplitTxlfRules from the three split keys of a configuration. It falls back to null
 * locations and a two-entry limit when the configuration is null or a key is absent.
 */
package org.brarimex.tm3.xliff.tools.rules.converter;

import static org.brarimex.tm3.xliff.tools.rules.constants.SplitTxlfConfiguration.CUSTOM_LOCATION_PROPERTY;
import static org.brarimex.tm3.xliff.tools.rules.constants.SplitTxlfConfiguration.MAX_ENTRIES_PROPERTY;
import static org.brarimex.tm3.xliff.tools.rules.constants.SplitTxlfConfiguration.SUBFOLDER_NAME_PROPERTY;

import org.apache.commons.configuration.Configuration;
import org.brarimex.tm3.xliff.tools.rules.SplitTxlfRules;

public class SplitRulesConverter extends RulesConverter<SplitTxlfRules> {

	private static final String DEFAULT_CUSTOM_LOCATION_PROPERTY = null;

	private static final String DEFAULT_SUBFOLDER_NAME_PROPERTY = null;

	/**
	 * Without configuration, each split document may hold at most 2 TUs, following the meaning of
	 * the max-entries field in SplitTxlfRules.
	 */
	private static final int DEFAULT_MAX_ENTRIES_PROPERTY = 2;

	@Override
	protected SplitTxlfRules getDefaultRules() {
		return new SplitTxlfRules(DEFAULT_CUSTOM_LOCATION_PROPERTY, DEFAULT_SUBFOLDER_NAME_PROPERTY,
				DEFAULT_MAX_ENTRIES_PROPERTY);
	}

	@Override
	protected SplitTxlfRules handleConfigKeys(Configuration configuration) {
		String customLocation = configuration.getString(CUSTOM_LOCATION_PROPERTY,
				DEFAULT_CUSTOM_LOCATION_PROPERTY);
		String subfolderName = configuration.getString(SUBFOLDER_NAME_PROPERTY,
				DEFAULT_SUBFOLDER_NAME_PROPERTY);
		// getInt converts the stored value to an int; a value that is not numeric makes Commons
		// Configuration throw instead of using the default.
		int maxEntries = configuration.getInt(MAX_ENTRIES_PROPERTY,
				DEFAULT_MAX_ENTRIES_PROPERTY);

		return new SplitTxlfRules(customLocation, subfolderName, maxEntries);
	}

}
