/*
 * Builds a CleanupConfiguration in one static pass over a Commons Configuration. A fresh
 * CleanupConfiguration supplies the fallback for most settings, and each is read through
 * ConfigurationHelper. Add mode and target-state texts are turned into enums by the two local
 * helpers, which throw InvalidArgumentException on text they do not know. Tokenization, locale
 * levels, the file-name value, the original-filename helper and the cleanup attributes come from
 * other parsers. The only required order is at the end: the prev/next segment flag is copied from
 * the attributes extracted just before it.
 */
package org.brarimex.configuration.cleanup;

import static org.brarimex.tm3.api.configuration.cleanup.CleanupConstants.*;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.configuration.attributes.extractor.CleanupAttributesExtractor;
import org.brarimex.configuration.tokenization.TokenizationConfigurationParser;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.configuration.util.FilenameValueParser;
import org.brarimex.foundation3.core.exception.InvalidArgumentException;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.api.OriginalFilenameHelper;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.configuration.cleanup.CleanupConfiguration;
import org.brarimex.tm3.leveragesupport.LocaleAcceptanceLevelUtil;

/**
 * Reads the cleaner settings ("cleaner.*", plus "tm.loginurl", "tm.cleanup.sourcefilename" and the
 * write locale acceptance levels). An absent key keeps the CleanupConfiguration default.
 */
public class CleanupConfigurationParser {

	public static CleanupConfiguration getConfiguration(Configuration config) {
		// Every fallback below reads from this new instance, so the defaults come from
		// CleanupConfiguration itself and the instance must exist before any key is read.
		CleanupConfiguration result = new CleanupConfiguration();
		// tm.loginurl may hold several values and is kept as a list.
		result.setTmLogin(ConfigurationHelper.getStringList(config, "tm.loginurl", result.getTmLogin()));
		// The mode is read with a null fallback so that getUpdateOption can tell a missing or
		// blank key, which keeps the default option, from a text it must convert.
		result.setUpdateOption(getUpdateOption(ConfigurationHelper.getStringValue(config, CONFIG_CLEANUP_ADDMODE, null),
				result.getUpdateOption()));
		// Session comment and user fall back to null, not to the object's own value, so a missing
		// key leaves them null whatever CleanupConfiguration starts with.
		result.setSessionComment(ConfigurationHelper.getStringValue(config, CONFIG_CLEANUP_TM_SESSIONCOMMENT, null));
		result.setSessionUser(ConfigurationHelper.getStringValue(config, CONFIG_CLEANUP_TM_SESSIONUSER, null));
		// The default user is taken from the object itself, not from any key.
		result.setDefaultUser(result.getDefaultSystemUser());
		result.setCleanerBatchSize(ConfigurationHelper.getIntValue(config, CONFIG_CLEANER_BATCH_SIZE,
				result.getCleanerBatchSize()));
		result.setThrowExceptionOnEmptyTarget(ConfigurationHelper.getBooleanValue(config,
				CONFIG_CLEANUP_THROW_EXCEPTION_ON_EMPTY_TARGET, result.isThrowExceptionOnEmptyTarget()));

		result.setWriteAllNumbers(getBoolean(config, CONFIG_CLEANUP_WRITE_ALL_NUMBERS, result.isWriteAllNumbers()));
		result.setWriteAutopropagatedFuzzyMatches(getBoolean(config, CONFIG_CLEANUP_WRITE_AUTOPROPAGATEDFUZZYMATCHES,
				result.isWriteAutopropagatedFuzzyMatches()));
		result.setWriteAutopropagatedMtMatches(getBoolean(config, CONFIG_CLEANUP_WRITE_AUTOPROPAGATEDMTMATCHES,
				result.isWriteAutopropagatedMtMatches()));
		result.setWriteFrequentsTUs(getBoolean(config, CONFIG_CLEANUP_WRITE_FREQUENTS, result.isWriteFrequentsTUs()));
		result.setWriteUnconfirmedTUs(getBoolean(config, CONFIG_CLEANUP_WRITE_UNCONFIRMED_TUS, result.isWriteUnconfirmedTUs()));
		result.setWriteUneditedExactMatches(getBoolean(config, CONFIG_CLEANUP_WRITE_UNEDITEDEXACTMATCHES,
				result.isWriteUneditedExactMatches()));
		result.setWriteUneditedFuzzyMatches(getBoolean(config, CONFIG_CLEANUP_WRITE_UNEDITEDFUZZYMATCHES,
				result.isWriteUneditedFuzzyMatches()));
		result.setWriteUneditedMtMatches(getBoolean(config, CONFIG_CLEANUP_WRITE_UNEDITEDMTMATCHES,
				result.isWriteUneditedMtMatches()));
		result.setWriteUneditedContextMatches(getBoolean(config, CONFIG_WRITE_UNEDITED_CONTEXT_MATCHES,
				result.isWriteUneditedContextMatches()));
		result.setWriteUneditedAligned(getBoolean(config, CONFIG_CLEANER_WRITE_UNEDITED_ALIGNED, result.isWriteUneditedAligned()));
		result.setWriteUneditedClientProvided(getBoolean(config, CONFIG_CLEANER_WRITE_UNEDITED_CLIENT_PROVIDED,
				result.isWriteUneditedClientProvided()));
		// For the four state lists, a present key replaces the default list entirely, even when it
		// yields no states.
		result.setWriteUneditedAlignedWithState(getStates(config, CONFIG_CLEANER_WRITE_UNEDITED_ALIGNED_WITH_STATE,
				result.getWriteUneditedAlignedWithState()));
		result.setWriteUneditedClientProvidedWithState(getStates(config,
				CONFIG_CLEANER_WRITE_UNEDITED_CLIENT_PROVIDED_WITH_STATE, result.getWriteUneditedClientProvidedWithState()));
		result.setUneditedFuzzyMatchesStates(getStates(config, CONFIG_CLEANER_WRITE_UNEDITED_FUZZY_MATCHES_WITH_STATE,
				result.getUneditedFuzzyMatchesStates()));
		result.setUneditedMtMatchesStates(getStates(config, CONFIG_CLEANER_WRITE_UNEDITED_MT_MATCHES_WITH_STATE,
				result.getUneditedMtMatchesStates()));

		result.setWriteCRCs(getBoolean(config, CONFIG_WRITE_CRCS, result.isWriteCRCs()));
		result.setWriteCRCsExceptions(ConfigurationHelper.getStringList(config, CONFIG_WRITE_CRCS_EXCEPTIONS,
				result.getWriteCRCsExceptions()));

		// Without the key there is no token list, and the cleaner builds no tokenizer.
		result.setTokenizationConfiguration(TokenizationConfigurationParser.getConfiguration(config));
		// A present key is read with an empty list rather than null as its fallback, so the
		// cleaner gets a list whenever the key exists.
		result.setCleanupTokens(config.containsKey(CONFIG_WRITE_UNEDITED_TOKENS)
				? ConfigurationHelper.getStringList(config, CONFIG_WRITE_UNEDITED_TOKENS, new ArrayList<String>())
				: null);

		// Both levels fall back to LANGUAGE here, not to a value held by CleanupConfiguration.
		result.setSourceLevel(LocaleAcceptanceLevelUtil.getLevel(config, CONFIG_SOURCE_ACCEPTANCE_LEVEL,
				LocaleAcceptanceLevel.LANGUAGE));
		result.setTargetLevel(LocaleAcceptanceLevelUtil.getLevel(config, CONFIG_TARGET_ACCEPTANCE_LEVEL,
				LocaleAcceptanceLevel.LANGUAGE));

		result.setFilenameValue(FilenameValueParser.getFilenameValue(
				ConfigurationHelper.getStringValue(config, CONFIG_CLEANUP_FILENAME_VALUE, null), result.getFilenameValue()));
		// The helper gets the configuration and the two key names, and reads the regexp and
		// replacement itself.
		result.setOriginalFilenameHelper(new OriginalFilenameHelper(config, CONFIG_CLEANER_KEY_ORIGFILENAME_REGEXP,
				CONFIG_CLEANER_KEY_ORIGFILENAME_REPLACEMENT));
		result.setCleanupAttributes(CleanupAttributesExtractor.extractCleanupAttributes(config));
		// This copies a flag out of the attributes set on the line above, so the two calls must
		// keep this order.
		result.setAddPrevNextSegmentAttributes(result.getCleanupAttributes().isAddPrevNextSegment());
		return result;
	}

	private static boolean getBoolean(Configuration config, String key, boolean defaultValue) {
		return ConfigurationHelper.getBooleanValue(config, key, defaultValue);
	}

	/**
	 * The add mode texts of CleanupConstants, compared without regard to case; blank keeps the
	 * default and an unknown text throws.
	 */
	private static UpdateOption getUpdateOption(String mode, UpdateOption defaultValue) {
		if (StringUtils.isBlank(mode)) {
			return defaultValue;
		}
		// Each pair maps a configured text to the name of an UpdateOption constant passed to
		// valueOf. For example, a mode equal to ADDMODE_DONTADD_TEXT in any case, with or without
		// surrounding spaces, yields UpdateOption.SKIP.
		String[][] modes = { { ADDMODE_ALWAYSADD_TEXT, "APPEND" }, { ADDMODE_DONTADD_TEXT, "SKIP" },
				{ ADDMODE_DONTOVERWRITE_TEXT, "DONTOVERWRITE" },
				{ ADDMODE_DONTOVERWRITEATTRIBUTE_TEXT, "DONTOVERWRITE_WHEN_IDENTICAL_ATTRIBUTES" },
				{ ADDMODE_OVERWRITE_TEXT, "OVERWRITE" },
				{ ADDMODE_OVERWRITEATTRIBUTE_TEXT, "OVERWRITE_WHEN_IDENTICAL_ATTRIBUTES" } };
		for (String[] pair : modes) {
			// The first matching pair wins. The mode is trimmed for the comparison, but the error
			// message below quotes it untrimmed.
			if (pair[0].equalsIgnoreCase(mode.trim())) {
				return UpdateOption.valueOf(pair[1]);
			}
		}
		throw new InvalidArgumentException("invalid value `" + mode + "' for " + CONFIG_CLEANUP_ADDMODE);
	}

	/**
	 * Target state texts such as "translated" or "signed-off"; an absent key keeps the default
	 * list and an unknown state throws.
	 */
	private static List<XliffTargetStateEnum> getStates(Configuration config, String key,
			List<XliffTargetStateEnum> defaultValue) {
		// The fallback is null rather than an empty list, because that is what lets the check
		// below tell an absent key apart.
		List<String> values = ConfigurationHelper.getStringList(config, key, null);
		if (values == null) {
			return defaultValue;
		}
		List<XliffTargetStateEnum> result = new ArrayList<XliffTargetStateEnum>();
		for (String value : values) {
			// Blank entries are skipped, so a key holding only blanks yields an empty list that
			// still replaces the default.
			if (StringUtils.isBlank(value)) {
				continue;
			}
			XliffTargetStateEnum state = null;
			// The scan has no break, so if two constants match the same text ignoring case, the
			// later one in declaration order is taken.
			for (XliffTargetStateEnum candidate : XliffTargetStateEnum.values()) {
				if (candidate.getState().equalsIgnoreCase(value.trim())) {
					state = candidate;
				}
			}
			if (state == null) {
				throw new InvalidArgumentException("invalid target state `" + value + "' for " + key);
			}
			// Duplicates are not removed: a state named twice appears twice in the result.
			result.add(state);
		}
		return result;
	}
}
