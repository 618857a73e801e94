/*
 * Builds MergeTxlfRules from a configuration by reading four keys. With no configuration, or with
 * a key absent, the strings default to null and create-new-merged defaults to false.
 */
package org.brarimex.tm3.xliff.tools.rules.converter;

import static org.brarimex.tm3.xliff.tools.rules.constants.MergeTxlfConfiguration.CREATE_NEW_MERGED_PROPERTY;
import static org.brarimex.tm3.xliff.tools.rules.constants.MergeTxlfConfiguration.CUSTOM_LOCATION_PROPERTY;
import static org.brarimex.tm3.xliff.tools.rules.constants.MergeTxlfConfiguration.MASTER_FILES_DIRECTORY_PROPERTY;
import static org.brarimex.tm3.xliff.tools.rules.constants.MergeTxlfConfiguration.SUBFOLDER_NAME_PROPERTY;

import org.apache.commons.configuration.Configuration;
import org.brarimex.tm3.xliff.tools.rules.MergeTxlfRules;

public class MergeRulesConverter extends RulesConverter<MergeTxlfRules> {

	/**
	 * A null default leaves the custom location unset in the resulting rules, which MergeTxlfRules
	 * describes as meaning no custom directory.
	 */
	private static final String DEFAULT_CUSTOM_LOCATION_PROPERTY = null;

	private static final String DEFAULT_SUBFOLDER_NAME_PROPERTY = null;

	private static final boolean DEFAULT_CREATE_NEW_MERGED_PROPERTY = false;

	private static final String DEFAULT_MASTER_FILES_DIRECTORY_PROPERTY = null;

	@Override
	protected MergeTxlfRules getDefaultRules() {
		// The literal false has the same value as DEFAULT_CREATE_NEW_MERGED_PROPERTY, so a null
		// configuration and an empty one give equal rules; changing that constant does not change
		// this path.
		return new MergeTxlfRules(DEFAULT_CUSTOM_LOCATION_PROPERTY, DEFAULT_SUBFOLDER_NAME_PROPERTY, false,
				DEFAULT_MASTER_FILES_DIRECTORY_PROPERTY);
	}

	@Override
	protected MergeTxlfRules handleConfigKeys(Configuration configuration) {
		// Each getter falls back to its own default only when its key is missing, so the four
		// values are read independently of one another.
		String customLocation = configuration.getString(CUSTOM_LOCATION_PROPERTY,
				DEFAULT_CUSTOM_LOCATION_PROPERTY);
		String subfolderName = configuration.getString(SUBFOLDER_NAME_PROPERTY,
				DEFAULT_SUBFOLDER_NAME_PROPERTY);
		boolean createNewMerged = configuration.getBoolean(CREATE_NEW_MERGED_PROPERTY,
				DEFAULT_CREATE_NEW_MERGED_PROPERTY);
		String masterDirectory = configuration.getString(MASTER_FILES_DIRECTORY_PROPERTY,
				DEFAULT_MASTER_FILES_DIRECTORY_PROPERTY);

		return new MergeTxlfRules(customLocation, subfolderName, createNewMerged, masterDirectory);
	}

}
