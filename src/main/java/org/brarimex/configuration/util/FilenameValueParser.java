package org.brarimex.configuration.util;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.configuration.attributes.FilenameValue;

public class FilenameValueParser {

	/**
	 * The FilenameValue named by value, matched without regard to case and with "-" taken for "_"
	 * ("path-original" gives PATH_ORIGINAL); a blank or unknown name gives defaultValue.
	 */
	public static FilenameValue getFilenameValue(String value, FilenameValue defaultValue) {
		if (StringUtils.isBlank(value)) {
			return defaultValue;
		}
		String name = value.trim().replace('-', '_');
		for (FilenameValue candidate : FilenameValue.values()) {
			if (candidate.name().equalsIgnoreCase(name)) {
				return candidate;
			}
		}
		ConfigurationHelper.logWrongProperty(value);
		return defaultValue;
	}
}
