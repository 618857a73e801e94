/*
 * Holds the report's configuration values, each starting at a built-in default, and reports for
 * each one whether it is still that default. The *Type methods compare a field with its constant
 * and return DEFAULT on a match and CUSTOM otherwise. The setters accept any value, so a value set
 * back to its default reads as DEFAULT again.
 */
package org.brarimex.tm3.frequents.report;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.frequents.utils.ConfigurationOptionType;

public abstract class AbstractConfigurationOptions {
	
    protected static final String CONFIG_FILE = "frequents.properties";
    protected static final boolean IGNORE_WHITESPACES = false;
    protected static final String SOURCE_LANGUAGE = "en-US";
    protected static final String TARGET_LANGUAGE = "de-DE";

    protected String _configFile = CONFIG_FILE;
    protected boolean _ignoreWhitespaces = IGNORE_WHITESPACES;
    protected String _sourceLanguage = SOURCE_LANGUAGE;
    protected String _targetLanguage = TARGET_LANGUAGE;

    public String getConfigFile() {
	return _configFile;
    }

    public ConfigurationOptionType getConfigFileType() {
	// A null or empty config file name counts as CUSTOM; only an exact, case-sensitive match with
	// frequents.properties gives DEFAULT.
	if (StringUtils.isNotEmpty(getConfigFile()) && getConfigFile().equals(CONFIG_FILE)) {
	    return ConfigurationOptionType.DEFAULT;
	}
	return ConfigurationOptionType.CUSTOM;
    }

    public ConfigurationOptionType getIgnoreWhitespacesType() {
	// The default is false, so only true reports CUSTOM.
	if (isIgnoreWhitespaces() == IGNORE_WHITESPACES) {
	    return ConfigurationOptionType.DEFAULT;
	}
	return ConfigurationOptionType.CUSTOM;
    }

    public String getSourceLanguage() {
	return _sourceLanguage;
    }

    public ConfigurationOptionType getSourceLanguageType() {
	// The same rule as for the config file applies: en-US gives DEFAULT, while en-us, null or an
	// empty string give CUSTOM.
	if (StringUtils.isNotEmpty(getSourceLanguage()) && getSourceLanguage().equals(SOURCE_LANGUAGE)) {
	    return ConfigurationOptionType.DEFAULT;
	}
	return ConfigurationOptionType.CUSTOM;
    }

    public String getTargetLanguage() {
	return _targetLanguage;
    }

    public ConfigurationOptionType getTargetLanguageType() {
	if (StringUtils.isNotEmpty(getTargetLanguage()) && getTargetLanguage().equals(TARGET_LANGUAGE)) {
	    return ConfigurationOptionType.DEFAULT;
	}
	return ConfigurationOptionType.CUSTOM;
    }

    public boolean isIgnoreWhitespaces() {
	return _ignoreWhitespaces;
    }

    public void setConfigFile(String configFile) {
	_configFile = configFile;
    }

    public void setIgnoreWhitespaces(boolean ignoreWhitespaces) {
	_ignoreWhitespaces = ignoreWhitespaces;
    }

    public void setSourceLanguage(String sourceLanguage) {
	_sourceLanguage = sourceLanguage;
    }

    public void setTargetLanguage(String targetLanguage) {
	_targetLanguage = targetLanguage;
    }
}
