package org.brarimex.foundation3.configuration;

import java.net.URL;
import java.util.Iterator;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/** System defaults from a class-path properties file or a given Configuration. */
public class SystemConfigurable {

	private final Configuration _systemConfiguration;

	/**
	 * Loads the defaults from the class-path resource; a missing or unreadable resource throws.
	 */
	public SystemConfigurable(String resource) {
		URL url = getClass().getClassLoader().getResource(resource);
		if (url == null) {
			throw new RuntimeException("system configuration `" + resource + "' not found on the class path");
		}
		try {
			_systemConfiguration = new PropertiesConfiguration(url);
		} catch (ConfigurationException e) {
			throw new RuntimeException("cannot read system configuration `" + resource + "'", e);
		}
	}

	/**
	 * Uses the given configuration as defaults; null means no defaults.
	 */
	public SystemConfigurable(Configuration systemConfiguration) {
		_systemConfiguration = systemConfiguration != null ? systemConfiguration : new BaseConfiguration();
	}

	public Configuration getSystemConfiguration() {
		return _systemConfiguration;
	}

	/** A new configuration: the system keys with the user keys over them. */
	public Configuration mergeConfigs(Configuration userConfig) {
		BaseConfiguration result = new BaseConfiguration();
		// Values are already split into lists, so they are copied without splitting them again.
		result.setDelimiterParsingDisabled(true);
		copy(_systemConfiguration, result);
		if (userConfig != null) {
			copy(userConfig, result);
		}
		result.setDelimiterParsingDisabled(false);
		return result;
	}

	@SuppressWarnings("unchecked")
	private static void copy(Configuration source, Configuration target) {
		for (Iterator<String> keys = source.getKeys(); keys.hasNext();) {
			String key = keys.next();
			target.setProperty(key, source.getProperty(key));
		}
	}
}
