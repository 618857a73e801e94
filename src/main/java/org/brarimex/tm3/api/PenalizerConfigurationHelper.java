/*
 * Converts penalizer settings between Apache Commons Configuration keys and PenalizerConfiguration
 * objects. createPenalizerConfiguration starts from a default object and overwrites each field
 * from its key, passing the current value as fallback so absent keys keep their defaults. It then
 * parses the comma-separated attribute lists, the CRC check type, optional auto-correction
 * settings, the single-word list, the structured attribute configurations and the
 * original-filename helper keys. persistPenalizerConfiguration writes the same keys back, numbers
 * and flags as strings, and hands auto-corrector and structured attribute settings to their own
 * helpers. The two prefer methods read shared flags straight from a configuration with fixed
 * defaults.
 */
package org.brarimex.tm3.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.brarimex.tm3.api.configuration.penalizer.AutoCorrectorConfiguration;
import org.apache.commons.lang.StringUtils;

public class PenalizerConfigurationHelper {
	/**
	 * Both create and persist use these constants, so renaming one changes the key that is read
	 * and the key that is written.
	 */
	public static final String CONFIG_PENALIZER_ALIGN = "penalizer.tm.align";
	public static final String CONFIG_PENALIZER_ATTRIBUTE = "penalizer.tm.attribute";
	public static final String CONFIG_PENALIZER_ATTRIBUTES = "penalizer.tm.attributes";
	public static final String CONFIG_PENALIZER_AUTOCORRECT = "penalizer.autocorrection";
	public static final String CONFIG_PENALIZER_CASE = "penalizer.tu.case";
	public static final String CONFIG_PENALIZER_COMMON_PREFER_NEWER = "penalizer.common.prefernewer";
	public static final String CONFIG_PENALIZER_COMMON_PREFER_PRIVATE = "penalizer.common.preferprivate";
	public static final String CONFIG_PENALIZER_CRCCHECKTYPE = "penalizer.crccheck";
	public static final String CONFIG_PENALIZER_GOLDEN_TU = "penalizer.tm.golden";
	public static final String CONFIG_PENALIZER_KEY_ORIGFILENAME_REGEXP = "penalizer.originalfilenamehelper.regexp";
	public static final String CONFIG_PENALIZER_KEY_ORIGFILENAME_REPLACEMENT = "penalizer.originalfilenamehelper.replacement";
	public static final String CONFIG_PENALIZER_LOCAL_TM = "penalizer.tm.local";
	public static final String CONFIG_PENALIZER_MT = "penalizer.tm.mt";
	public static final String CONFIG_PENALIZER_MULTIPLE_TRANSLATIONS = "penalizer.tu.multiple.translations";
	public static final String CONFIG_PENALIZER_MULTITRANSINCONTEXTTUS = "penalizer.enableMultiTransInContextTUs";
	public static final String CONFIG_PENALIZER_NON_LITERAL = "penalizer.tu.nonliteral";
	public static final String CONFIG_PENALIZER_NON_LITERAL_MAX = "penalizer.tu.nonliteral.max";
	public static final String CONFIG_PENALIZER_NON_LITERAL_MIN = "penalizer.tu.nonliteral.min";
	public static final String CONFIG_PENALIZER_PRIVATE_TU = "penalizer.tu.private";
	public static final String CONFIG_PENALIZER_PRIVATECONTEXTTUS = "penalizer.enablePrivateContextTUs";
	public static final String CONFIG_PENALIZER_PUBLIC_TU = "penalizer.tu.public";
	public static final String CONFIG_PENALIZER_REMOTE_TM = "penalizer.tm.remote";
	public static final String CONFIG_PENALIZER_SECONDARY_TM = "penalizer.tm.secondarytm";
	public static final String CONFIG_PENALIZER_SINGLEWORD = "penalizer.tu.singleword";
	public static final String CONFIG_PENALIZER_SINGLEWORD_LIST = "penalizer.tu.singleword.words";
	public static final String CONFIG_PENALIZER_TAG = "penalizer.tu.tag";
	public static final String CONFIG_PENALIZER_TAG_MAX = "penalizer.tu.tag.max";
	public static final String CONFIG_PENALIZER_TAG_MIN = "penalizer.tu.tag.min";
	public static final String CONFIG_PENALIZER_WHITESPACE = "penalizer.tu.whitespace";
	public static final String CONFIG_PENALIZER_WHITESPACE_MAX = "penalizer.tu.whitespace.max";
	public static final String CONFIG_PENALIZER_WHITESPACE_MIN = "penalizer.tu.whitespace.min";

	/**
	 * A null config yields an object holding only the field defaults; no auto-corrector,
	 * structured attribute or filename helper configuration is built in that case.
	 */
	public static PenalizerConfiguration createPenalizerConfiguration(Configuration config) {
		PenalizerConfiguration result = new PenalizerConfiguration();

		if (null == config) {
			return result;
		}

		// Each read falls back to the object's current default, so an absent key keeps it; for
		// example, a missing penalizer.tu.case leaves the case value at 1. A present value that
		// cannot be converted makes Commons Configuration throw a ConversionException.
		result.setCaseValue(config.getInt(CONFIG_PENALIZER_CASE, result.getCaseValue()));
		result.setNonLiteralValue(config.getDouble(CONFIG_PENALIZER_NON_LITERAL, result.getNonLiteralValue()));
		result.setNonLiteralMinValue(config.getInt(CONFIG_PENALIZER_NON_LITERAL_MIN, result.getNonLiteralMinValue()));
		result.setNonLiteralMaxValue(config.getInt(CONFIG_PENALIZER_NON_LITERAL_MAX, result.getNonLiteralMaxValue()));
		result.setWhitespaceValue(config.getDouble(CONFIG_PENALIZER_WHITESPACE, result.getWhitespaceValue()));
		result.setWhitespaceMinValue(config.getInt(CONFIG_PENALIZER_WHITESPACE_MIN, result.getWhitespaceMinValue()));
		result.setWhitespaceMaxValue(config.getInt(CONFIG_PENALIZER_WHITESPACE_MAX, result.getWhitespaceMaxValue()));
		result.setTagValue(config.getDouble(CONFIG_PENALIZER_TAG, result.getTagValue()));
		result.setTagMinValue(config.getInt(CONFIG_PENALIZER_TAG_MIN, result.getTagMinValue()));
		result.setTagMaxValue(config.getInt(CONFIG_PENALIZER_TAG_MAX, result.getTagMaxValue()));
		result.setLocalTmValue(config.getInt(CONFIG_PENALIZER_LOCAL_TM, result.getLocalTmValue()));
		result.setRemoteTmValue(config.getInt(CONFIG_PENALIZER_REMOTE_TM, result.getRemoteTmValue()));
		result.setSecondaryTmValue(config.getInt(CONFIG_PENALIZER_SECONDARY_TM, result.getSecondaryTmValue()));
		result.setPrivateTuValue(config.getInt(CONFIG_PENALIZER_PRIVATE_TU, result.getPrivateTuValue()));
		result.setPublicTuValue(config.getInt(CONFIG_PENALIZER_PUBLIC_TU, result.getPublicTuValue()));
		result.setAlignValue(config.getInt(CONFIG_PENALIZER_ALIGN, result.getAlignValue()));
		result.setMtValue(config.getInt(CONFIG_PENALIZER_MT, result.getMtValue()));
		result.setMultipleTransValue(config.getInt(CONFIG_PENALIZER_MULTIPLE_TRANSLATIONS, result.getMultipleTransValue()));
		result.setAttributesValue(config.getInt(CONFIG_PENALIZER_ATTRIBUTE, result.getAttributesValue()));
		result.setSingleWordValue(config.getInt(CONFIG_PENALIZER_SINGLEWORD, result.getSingleWordValue()));
		result.setEnablePrivateContextTUs(config.getBoolean(CONFIG_PENALIZER_PRIVATECONTEXTTUS, result.isEnablePrivateContextTUs()));
		result.setEnableMultiTransInContextTUs(config.getBoolean(CONFIG_PENALIZER_MULTITRANSINCONTEXTTUS, result.isEnableMultiTransInContextTUs()));

		// When the array holds nothing usable (null, no values, or one empty value), the raw
		// string is split on commas instead, so "domain, project" gives two names either way.
		String[] ss = config.getStringArray(CONFIG_PENALIZER_ATTRIBUTES);

		if ((null == ss) || (ss.length == 0) || ((ss.length == 1) && (ss[0].length() == 0))) {
			String s = config.getString(CONFIG_PENALIZER_ATTRIBUTES, "");

			// An empty string split on a comma yields one empty element, which the blank check
			// below drops, leaving an empty set.
			ss = s.split(",");
		}

		Set<String> attributes = new HashSet<>();

		// Trims each piece and keeps only non-blank ones, and the set drops duplicates, so "a,
		// a,,b" gives {a, b}.
		for (String value : ss) {
			value = value.trim();

			if (StringUtils.isNotBlank(value))
				attributes.add(value);
		}

		// Fills only the deprecated string set; the structured attribute configurations are built
		// separately further down.
		result.setPenalizableAttributes(attributes);

		// Golden attributes are parsed exactly like the penalizable attributes above.
		ss = config.getStringArray(CONFIG_PENALIZER_GOLDEN_TU);

		if ((null == ss) || (ss.length == 0) || ((ss.length == 1) && (ss[0].length() == 0))) {
			String s = config.getString(CONFIG_PENALIZER_GOLDEN_TU, "");

			ss = s.split(",");
		}

		Set<String> goldenAttributes = new HashSet<>();

		for (String value : ss) {
			value = value.trim();

			if (StringUtils.isNotBlank(value))
				goldenAttributes.add(value);
		}
		result.setGoldenAttributes(goldenAttributes);

		// Only a non-blank value replaces the FULL default; an unrecognized value such as "ful"
		// makes getType throw, which aborts the whole creation.
		String temp = config.getString(CONFIG_PENALIZER_CRCCHECKTYPE, null);

		if (StringUtils.isNotBlank(temp)) {
			result.setCRCCheckType(PenalizerConfiguration.CRCCheckType.getType(temp));
		}

		// The auto-corrector configuration is built only when the flag is true, so
		// getAutoCorrectorConfig stays null otherwise.
		result.setEnableAutoCorrection(config.getBoolean(CONFIG_PENALIZER_AUTOCORRECT, result.isEnableAutoCorrection()));

		if (result.isEnableAutoCorrection()) {
			AutoCorrectorConfigurationHelper helper = new AutoCorrectorConfigurationHelper();

			AutoCorrectorConfiguration auto = helper.createSystemAutoCorrectorConfiguration(config);

			result.setAutoCorrectorConfig(auto);
		}

		// The word list may be stored either as a list or as a single value
		ss = config.getStringArray(CONFIG_PENALIZER_SINGLEWORD_LIST);

		// Uses the array when its first element is non-empty; Arrays.asList returns a fixed-size
		// list backed by that array, so adding to the stored list throws
		// UnsupportedOperationException.
		if ((null != ss) && (ss.length > 0) && (ss[0].length() > 0)) {
			List<String> words = Arrays.asList(ss);
			result.setSingleWordList(words);
		} else {
			// Otherwise a non-blank single value becomes a one-element immutable list; if neither
			// applies, the word list stays null.
			String value = config.getString(CONFIG_PENALIZER_SINGLEWORD_LIST, "");

			if (StringUtils.isNotBlank(value))
				result.setSingleWordList(Collections.singletonList(value));
		}

		// Both structured attribute configurations are built from the same source configuration as
		// everything above.
		result.setPenalizableAttributesConfiguration(PenalizerAttributeConfigurationHelper.createPenalizableAttributeConfiguration(config));
		result.setGoldenAttributesConfiguration(PenalizerAttributeConfigurationHelper.createGoldenAttributeConfiguration(config));

		// Copies every key under the regexp prefix and then every key under the replacement prefix
		// into a fresh in-memory configuration, keeping full key names, so the stored helper
		// configuration holds only those keys.
		Configuration fileHelpers = new BaseConfiguration();

		Iterator<String> keys = config.getKeys(CONFIG_PENALIZER_KEY_ORIGFILENAME_REGEXP);

		while (keys.hasNext()) {
			String key = keys.next();
			String value = config.getString(key);

			fileHelpers.setProperty(key, value);
		}

		keys = config.getKeys(CONFIG_PENALIZER_KEY_ORIGFILENAME_REPLACEMENT);

		while (keys.hasNext()) {
			String key = keys.next();
			String value = config.getString(key);

			fileHelpers.setProperty(key, value);
		}

		result.setOriginalFilenameHelperConfig(fileHelpers);
		return result;
	}

	/**
	 * Writes into the given configuration in place; numbers and flags go through String.valueOf,
	 * so a tag weight of 0.5 is written as "0.5", which getDouble parses back on the next create.
	 */
	public static void persistPenalizerConfiguration(Configuration config, PenalizerConfiguration conf) {
		config.setProperty(CONFIG_PENALIZER_ALIGN, String.valueOf(conf.getAlignValue()));
		config.setProperty(CONFIG_PENALIZER_ATTRIBUTE, String.valueOf(conf.getAttributesValue()));
		// The deprecated string sets are written as collections under the same keys that create
		// reads back with getStringArray.
		config.setProperty(CONFIG_PENALIZER_ATTRIBUTES, conf.getPenalizableAttributes());
		config.setProperty(CONFIG_PENALIZER_GOLDEN_TU, conf.getGoldenAttributes());
		config.setProperty(CONFIG_PENALIZER_CASE, String.valueOf(conf.getCaseValue()));

		config.setProperty(CONFIG_PENALIZER_LOCAL_TM, String.valueOf(conf.getLocalTmValue()));
		config.setProperty(CONFIG_PENALIZER_MT, String.valueOf(conf.getMtValue()));
		config.setProperty(CONFIG_PENALIZER_MULTIPLE_TRANSLATIONS, String.valueOf(conf.getMultipleTransValue()));
		config.setProperty(CONFIG_PENALIZER_NON_LITERAL, String.valueOf(conf.getNonLiteralValue()));
		config.setProperty(CONFIG_PENALIZER_NON_LITERAL_MAX, String.valueOf(conf.getNonLiteralMaxValue()));
		config.setProperty(CONFIG_PENALIZER_NON_LITERAL_MIN, String.valueOf(conf.getNonLiteralMinValue()));
		config.setProperty(CONFIG_PENALIZER_PRIVATE_TU, String.valueOf(conf.getPrivateTuValue()));
		config.setProperty(CONFIG_PENALIZER_PUBLIC_TU, String.valueOf(conf.getPublicTuValue()));
		config.setProperty(CONFIG_PENALIZER_REMOTE_TM, String.valueOf(conf.getRemoteTmValue()));
		config.setProperty(CONFIG_PENALIZER_SECONDARY_TM, String.valueOf(conf.getSecondaryTmValue()));
		config.setProperty(CONFIG_PENALIZER_SINGLEWORD, String.valueOf(conf.getSingleWordValue()));
		config.setProperty(CONFIG_PENALIZER_SINGLEWORD_LIST, conf.getSingleWordList());
		config.setProperty(CONFIG_PENALIZER_TAG, String.valueOf(conf.getTagValue()));
		config.setProperty(CONFIG_PENALIZER_TAG_MAX, String.valueOf(conf.getTagMaxValue()));
		config.setProperty(CONFIG_PENALIZER_TAG_MIN, String.valueOf(conf.getTagMinValue()));
		config.setProperty(CONFIG_PENALIZER_WHITESPACE, String.valueOf(conf.getWhitespaceValue()));
		config.setProperty(CONFIG_PENALIZER_WHITESPACE_MAX, String.valueOf(conf.getWhitespaceMaxValue()));
		config.setProperty(CONFIG_PENALIZER_WHITESPACE_MIN, String.valueOf(conf.getWhitespaceMinValue()));
		config.setProperty(CONFIG_PENALIZER_PRIVATECONTEXTTUS, String.valueOf(conf.isEnablePrivateContextTUs()));
		config.setProperty(CONFIG_PENALIZER_MULTITRANSINCONTEXTTUS, String.valueOf(conf.isEnableMultiTransInContextTUs()));

		// Writes the lower-case text of the CRC type, which getType maps back to the same
		// constant.
		config.setProperty(CONFIG_PENALIZER_CRCCHECKTYPE, conf.getCRCCheckType().type());

		config.setProperty(CONFIG_PENALIZER_AUTOCORRECT, String.valueOf(conf.isEnableAutoCorrection()));

		// Auto-corrector settings are written only when the flag is true, mirroring create, which
		// reads them only then.
		if (conf.isEnableAutoCorrection())
			AutoCorrectorConfigurationHelper.persistConfiguration(config, conf.getAutoCorrectorConfig());

		// Structured attribute settings are written by their own helper, after the flat keys
		// above.
		PenalizerAttributeConfigurationHelper.persistPenalizableAttributeConfiguration(config, conf.getPenalizableAttributesConfiguration());
		PenalizerAttributeConfigurationHelper.persistGoldenAttributeConfiguration(config, conf.getGoldenAttributesConfiguration());

		// Filename helper keys were stored under their full names, so copying them back restores
		// the original keys; a null helper configuration is skipped.
		Configuration fileHelpers = conf.getOriginalFilenameHelperConfig();

		if (fileHelpers != null) {
			Iterator<String> keys = fileHelpers.getKeys();

			while (keys.hasNext()) {
				String key = keys.next();
				String value = fileHelpers.getString(key);
				config.setProperty(key, value);
			}
		}
	}

	/**
	 * Read directly from the configuration rather than from PenalizerConfiguration; an absent key
	 * gives true here.
	 */
	public static boolean preferNewerMatches(Configuration config) {
		return config.getBoolean(CONFIG_PENALIZER_COMMON_PREFER_NEWER, true);
	}

	/**
	 * An absent key gives false here, unlike preferNewerMatches.
	 */
	public static boolean preferPrivateMatches(Configuration config) {
		return config.getBoolean(CONFIG_PENALIZER_COMMON_PREFER_PRIVATE, false);
	}
}
