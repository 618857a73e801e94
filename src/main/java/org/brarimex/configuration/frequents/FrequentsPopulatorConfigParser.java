/*
 * Builds a FrequentsPopulatorConfiguration from five boolean keys: whitespace handling and whether
 * context, exact, locked and segment-history matches are populated. Each key is read through
 * ConfigurationHelper and falls back to the value of a freshly created instance.
 */
package org.brarimex.configuration.frequents;

import org.apache.commons.configuration.Configuration;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.tm3.api.configuration.frequents.FrequentsPopulatorConstants;
import org.brarimex.tm3.api.configuration.frequents.populator.FrequentsPopulatorConfiguration;

/**
 * Reads the "frequents.populator.*" switches; an absent key keeps the class default.
 */
public class FrequentsPopulatorConfigParser {

	public static FrequentsPopulatorConfiguration parse(Configuration config) {
		// The getters of this new instance supply every fallback, so the defaults are defined in
		// FrequentsPopulatorConfiguration, not here.
		FrequentsPopulatorConfiguration result = new FrequentsPopulatorConfiguration();
		result.setIgnoreWhitespace(ConfigurationHelper.getBooleanValue(config,
				FrequentsPopulatorConstants.CONFIG_FREQUENTS_IGNOREWHITESPACE, result.isIgnoreWhitespace()));
		result.setPopulateContextMatch(ConfigurationHelper.getBooleanValue(config,
				FrequentsPopulatorConstants.CONFIG_FREQUENTS_POPULATE_CONTEXT, result.isPopulateContextMatch()));
		result.setPopulateExactMatch(ConfigurationHelper.getBooleanValue(config,
				FrequentsPopulatorConstants.CONFIG_FREQUENTS_POPULATE_EXACT, result.isPopulateExactMatch()));
		result.setPopulateLockedSegment(ConfigurationHelper.getBooleanValue(config,
				FrequentsPopulatorConstants.CONFIG_FREQUENTS_POPULATE_LOCKED, result.isPopulateLockedSegment()));
		result.setPopulateSegmentHistory(ConfigurationHelper.getBooleanValue(config,
				FrequentsPopulatorConstants.CONFIG_FREQUENTS_POPULATE_SEGMENT_HISTORY, result.isPopulateSegmentHistory()));
		return result;
	}
}
