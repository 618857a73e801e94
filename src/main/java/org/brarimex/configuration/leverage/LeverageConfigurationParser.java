/*
 * Builds a LeverageConfiguration from an Apache Commons Configuration and writes one back into a
 * Configuration. createLeverageConfiguration starts from a fresh LeverageConfiguration and reads
 * each key. For most keys the default passed in is the object's own current getter value, so an
 * absent key keeps the object's built-in default. Nested parts such as fuzzy bands, leverage
 * attributes, the penalizer, TU comparison and priority attributes are handed to their helper
 * classes. persist works in the opposite direction: it writes into the configuration it is given,
 * or into a new BaseConfiguration, and skips some empty or null values. Ignored state qualifiers
 * are strings in the configuration and enum values in the object, and two private methods convert
 * between the forms.
 */
package org.brarimex.configuration.leverage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.brarimex.configuration.Messages;
import org.brarimex.configuration.attributes.extractor.LeverageAttributesExtractor;
import org.brarimex.configuration.penalizer.PenalizerConfigurationHelper;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.configuration.util.FilenameValueParser;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.tm3.api.FuzzyBandsDescriptorFactory;
import org.brarimex.tm3.api.FuzzyBandsDescriptorImpl;
import org.brarimex.tm3.api.LeverageConfigurationHelper;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.api.OriginalFilenameHelper;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.configuration.leverage.LeverageConfiguration;
import org.brarimex.tm3.leveragesupport.LocaleAcceptanceLevelUtil;

/**
 * Holds only static methods and no fields, so calls share no state beyond the Configuration and
 * LeverageConfiguration passed in.
 */
public class LeverageConfigurationParser {

	/**
	 * Reads every leverage key from the configuration and returns a newly built object. An unknown
	 * ignore-state qualifier makes setAllowedStates throw. A batch size outside 1..200 makes
	 * Validate.isTrue throw IllegalArgumentException.
	 */
	public static LeverageConfiguration createLeverageConfiguration(final Configuration configuration)
			throws TmException {
		LeverageConfiguration leverageConfiguration = new LeverageConfiguration();

		// This default descriptor is in place only until the descriptor built by
		// FuzzyBandsDescriptorFactory replaces it further down.
		leverageConfiguration.setFuzzyBandsDescriptor(FuzzyBandsDescriptorImpl.DEFAULT_FUZZYBANDS);
		// The helper gets the configuration together with the names of its regexp and replacement
		// keys, and reads those keys itself. persist writes the same two keys back.
		leverageConfiguration.setOriginalFilenameHelper(new OriginalFilenameHelper(configuration, "analyzer.originalfilenamehelper.regexp", "analyzer.originalfilenamehelper.replacement"));

		// Each login list falls back to a new empty ArrayList when its key is missing.
		leverageConfiguration.setBaselineTmLogin(ConfigurationHelper.getStringList(configuration, "tm.baselinetm.loginurl", new ArrayList<String>()));

		leverageConfiguration.setTmLogin(ConfigurationHelper.getStringList(configuration, "tm.loginurl", new ArrayList<String>()));

		leverageConfiguration.setSecondaryTmLogins(ConfigurationHelper.getStringList(configuration, "tm.secondarytm.loginurls", new ArrayList<String>()));

		leverageConfiguration.setMtLogin(ConfigurationHelper.getStringList(configuration, "mt.loginurl", new ArrayList<String>()));

		// Defaults to 50 when the key is absent.
		leverageConfiguration.setMaxResults(ConfigurationHelper.getIntValue(configuration, "analyzer.tm.leverage.maxresults", 50));
		// A negative value is reset to 50, for example -5 becomes 50. Zero passes the check and is
		// kept.
		if (leverageConfiguration.getMaxResults() < 0) {
			leverageConfiguration.setMaxResults(50);
		}

		// Defaults to 75. No range check is applied here.
		leverageConfiguration.setFuzzyThreshold(ConfigurationHelper.getIntValue(configuration, "tm.fuzzythreshold", 75));

		leverageConfiguration.setDoLeverage(ConfigurationHelper.getBooleanValue(configuration, "analyzer.tm.leverage", true));

		// The default argument is the object's current value, so a missing key leaves the
		// LeverageConfiguration default unchanged. The same pattern is used for most keys below.
		leverageConfiguration.setLeverageMinScore(ConfigurationHelper.getIntValue(configuration, "analyzer.tm.leverage.minscore", leverageConfiguration.getLeverageMinScore()));

		leverageConfiguration.setLeverageMtMinScore(ConfigurationHelper.getIntValue(configuration, "analyzer.tm.leverage.markformt.minscore", leverageConfiguration.getLeverageMtMinScore()));

		leverageConfiguration.setFuzzyRepetitionMinScore(ConfigurationHelper.getIntValue(configuration, "analyzer.tm.leverage.fuzzyrepminscore", leverageConfiguration.getFuzzyRepetitionMinScore()));
		// The value must lie in 0..100 inclusive, and any value outside that range becomes 100.
		// For example, 120 and -1 both become 100, while 0 and 100 are kept.
		if (leverageConfiguration.getFuzzyRepetitionMinScore() < 0 || leverageConfiguration.getFuzzyRepetitionMinScore() > 100) {
			leverageConfiguration.setFuzzyRepetitionMinScore(100);
		}

		leverageConfiguration.setPopulateFromMT(ConfigurationHelper.getBooleanValue(configuration, "analyzer.tm.leverage.populatefrommt", leverageConfiguration.isPopulateFromMT()));

		// Each propagation, locking, ignore and count flag reads one boolean key and falls back to
		// the object's current value.
		leverageConfiguration.setPropagateSource(ConfigurationHelper.getBooleanValue(configuration, "analyzer.tm.leverage.propagate", leverageConfiguration.isPropagateSource()));
		leverageConfiguration.setPropagateUnleveraged(ConfigurationHelper.getBooleanValue(configuration, "analyzer.tm.leverage.propagateunleveraged", leverageConfiguration.isPropagateUnleveraged()));
		leverageConfiguration.setPropagateUnleveragedNumbers(ConfigurationHelper.getBooleanValue(configuration, "analyzer.tm.leverage.propagateunleveragednumbers", leverageConfiguration.isPropagateUnleveragedNumbers()));
		leverageConfiguration.setPropagateUnleveragedTags(ConfigurationHelper.getBooleanValue(configuration, "analyzer.tm.leverage.propagateunleveragedtags", leverageConfiguration.isPropagateUnleveragedTags()));
		leverageConfiguration.setPropagateAlways(ConfigurationHelper.getBooleanValue(configuration, "analyzer.tm.leverage.propagatealways", leverageConfiguration.isPropagateAlways()));
		leverageConfiguration.setLockInContextMatches(ConfigurationHelper.getBooleanValue(configuration, "analyzer.tm.leverage.lockincontextmatches", leverageConfiguration.isLockInContextMatches()));
		leverageConfiguration.setLockExactMatches(ConfigurationHelper.getBooleanValue(configuration, "analyzer.tm.leverage.lockexactmatches", leverageConfiguration.isLockExactMatches()));
		leverageConfiguration.setIgnoreSingleByte(ConfigurationHelper.getBooleanValue(configuration, "analyzer.tm.leverage.ignoresinglebyte", leverageConfiguration.isIgnoreSingleByte()));
		leverageConfiguration.setIgnoreTranslated(ConfigurationHelper.getBooleanValue(configuration, "analyzer.tm.leverage.ignoretranslated", leverageConfiguration.isIgnoreTranslated()));
		leverageConfiguration.setIgnoreTranslatedExacts(ConfigurationHelper.getBooleanValue(configuration, "analyzer.tm.leverage.ignoretranslatedexacts", leverageConfiguration.isIgnoreTranslatedExacts()));
		leverageConfiguration.setCountTranslated(ConfigurationHelper.getBooleanValue(configuration, "analyzer.tm.leverage.counttranslated", leverageConfiguration.isCountTranslated()));

		leverageConfiguration.setInRam(ConfigurationHelper.getBooleanValue(configuration, "analyzer.temptm.inram", leverageConfiguration.isInRam()));

		leverageConfiguration.setCountGoldenAsExacts(ConfigurationHelper.getBooleanValue(configuration, "analyzer.tm.countgoldenasexacts", leverageConfiguration.isCountGoldenAsExacts()));

		leverageConfiguration.setCountRepetitionsAsExacts(ConfigurationHelper.getBooleanValue(configuration, "analyzer.tm.countrepetitionsasexacts", leverageConfiguration.isCountRepetitionsAsExacts()));

		leverageConfiguration.setPersistentTempTm(ConfigurationHelper.getBooleanValue(configuration, "analyzer.temptm.persistent", leverageConfiguration.isPersistentTempTm()));

		// Replaces the default fuzzy bands set at the top with the descriptor the factory derives
		// from the configuration.
		leverageConfiguration.setFuzzyBandsDescriptor((new FuzzyBandsDescriptorFactory()).getFuzzyBandsDescriptor(configuration));

		// Leverage attributes come from the extractor. persist passes them back to both the
		// penalizer and the priority-attribute helpers.
		leverageConfiguration.setLeverageAttributes(LeverageAttributesExtractor.extractLeverageAttributes(configuration));

		leverageConfiguration.setPenalizerConfiguration(PenalizerConfigurationHelper.createPenalizerConfiguration(configuration));

		leverageConfiguration.setKeepOriginalTargetIfNoTmMatch(ConfigurationHelper.getBooleanValue(configuration, "analyzer.tm.leverage.keeporiginaltargetifnotmmatch", leverageConfiguration.isKeepOriginalTargetIfNoTmMatch()));

		leverageConfiguration.setSetTranslateStateExactMatch(ConfigurationHelper.getBooleanValue(configuration, "analyzer.tm.leverage.settranslatedstate.exactmatch", leverageConfiguration.isSetTranslateStateExactMatch()));
		leverageConfiguration.setSetTranslateStateContextMatch(ConfigurationHelper.getBooleanValue(configuration, "analyzer.tm.leverage.settranslatedstate.contextmatch", leverageConfiguration.isSetTranslateStateContextMatch()));

		// The three custom MT strings are read with configuration.getString and passed through
		// ConfigurationHelper.getCleanValue. Unlike the keys above, they do not fall back to the
		// object's current value.
		leverageConfiguration.setCustomMtUrl(ConfigurationHelper.getCleanValue(configuration.getString("mt.customurl")));
		leverageConfiguration.setCustomMtErrorKey(ConfigurationHelper.getCleanValue(configuration.getString("mt.custom.error.key")));
		leverageConfiguration.setCustomMtJsonKey(ConfigurationHelper.getCleanValue(configuration.getString("mt.custom.json.key")));
		// List.of() supplies an immutable empty list when the custom MT parameter and header keys
		// are missing.
		leverageConfiguration.setCustomMtUserParams(ConfigurationHelper.getStringList(configuration, "mt.custom.user.params", List.of()));
		leverageConfiguration.setCustomMtHeaderParams(ConfigurationHelper.getStringList(configuration, "mt.custom.header", List.of()));
		leverageConfiguration.setIgnoreLocked(ConfigurationHelper.getBooleanValue(configuration, "analyzer.tm.leverage.ignorelockedsegments", leverageConfiguration.isIgnoreLocked()));
		leverageConfiguration.setIgnoreTranslatedContext(ConfigurationHelper.getBooleanValue(configuration,"analyzer.tm.leverage.ignoretranslatedcontextmatches", leverageConfiguration.isIgnoreTranslatedContext()));
		// The ignore-state qualifiers are read last among the flags. This call throws if any
		// configured qualifier matches no XliffTargetStateQualifierEnum value.
		setAllowedStates(leverageConfiguration, configuration);

		LeverageConfigurationHelper leverageConfigurationHelper = new LeverageConfigurationHelper(configuration);
		// The priority attribute lists are replaced only when the helper returns a non-empty
		// collection. A null or empty result keeps whatever the LeverageConfiguration already
		// holds.
		if (CollectionUtils.isNotEmpty(leverageConfigurationHelper.getLeverageAttributes())) {
			leverageConfiguration.setPriorityLeverageAttributes(leverageConfigurationHelper.getLeverageAttributes());
		}
		if (CollectionUtils.isNotEmpty(leverageConfigurationHelper.getDateAttributes())) {
			leverageConfiguration.setPriorityLeverageDateAttributes(leverageConfigurationHelper.getDateAttributes());
		}
		if (CollectionUtils.isNotEmpty(leverageConfigurationHelper.getUserAttributes())) {
			leverageConfiguration.setPriorityLeverageUserAttributes(leverageConfigurationHelper.getUserAttributes());
		}

		// When these keys are missing, both source and target locale acceptance levels default to
		// LANGUAGE.
		leverageConfiguration.setSourceLAL(LocaleAcceptanceLevelUtil.getLevel(configuration, "tm.source.read.locale.acceptance", LocaleAcceptanceLevel.LANGUAGE));
		leverageConfiguration.setTargetLAL(LocaleAcceptanceLevelUtil.getLevel(configuration, "tm.target.read.locale.acceptance", LocaleAcceptanceLevel.LANGUAGE));

		leverageConfiguration.setTuCompareConfiguration(TuCompareConfigurationHelper.createTuCompareConfiguration(configuration));
		// A missing source-filename key is passed to FilenameValueParser as null, along with the
		// object's current filename value as the fallback.
		leverageConfiguration.setFilenameValue(FilenameValueParser.getFilenameValue(
				ConfigurationHelper.getStringValue(configuration, "tm.leverage.sourcefilename", null),
				leverageConfiguration.getFilenameValue()));
		// These two keys use the "analyze." prefix rather than "analyzer.". persist writes the
		// same spelling, so both places must change together.
		leverageConfiguration.setReadCRCs(ConfigurationHelper.getBooleanValue(configuration, "analyze.tm.leverage.readCRCs", leverageConfiguration.isReadCRCs()));
		leverageConfiguration.setReadCRCsExceptions(ConfigurationHelper.getStringList(configuration, "analyze.tm.leverage.readCRCsExceptions", leverageConfiguration.getReadCRCsExceptions()));

		leverageConfiguration.setLeverageBatchSize(ConfigurationHelper.getIntValue(configuration, "analyzer.batch.size", leverageConfiguration.getLeverageBatchSize()));

		// The check accepts only 1 through 200 inclusive: 0 fails it and 200 passes. Any failure
		// throws IllegalArgumentException carrying the given message.
		Validate.isTrue(leverageConfiguration.getLeverageBatchSize() > 0 && leverageConfiguration.getLeverageBatchSize() <= 200, "Leverage batch size must be between 0 and 200");

		leverageConfiguration.setIgnoreAligned(ConfigurationHelper.getBooleanValue(configuration, "analyzer.tm.leverage.ignorealigned", leverageConfiguration.isIgnoreAligned()));

		return leverageConfiguration;
	}

	/**
	 * Writes the object's values into the given configuration, or into a new BaseConfiguration
	 * when that argument is null, and returns it. When leverageConfiguration is null, the
	 * configuration is returned untouched.
	 */
	public static Configuration persist(final LeverageConfiguration leverageConfiguration, Configuration configuration) {
		if (Objects.isNull(configuration)) {
			configuration = new BaseConfiguration();
		}

		if (Objects.isNull(leverageConfiguration)) {
			return configuration;
		}

		if (Objects.nonNull(leverageConfiguration.getOriginalFilenameHelper())) {
			// The cast assumes the helper is an OriginalFilenameHelper. Any other
			// implementation fails here with ClassCastException.
			OriginalFilenameHelper impl = (OriginalFilenameHelper) leverageConfiguration.getOriginalFilenameHelper();
			// The helper writes its own state under the same regexp and replacement keys that
			// createLeverageConfiguration reads.
			impl.persist(configuration, impl, "analyzer.originalfilenamehelper.regexp", "analyzer.originalfilenamehelper.replacement");
		}

		// Empty or null login lists are skipped, so any value already under the key stays as it
		// is.
		if (CollectionUtils.isNotEmpty(leverageConfiguration.getBaselineTmLogin())) {
			configuration.setProperty("tm.baselinetm.loginurl", leverageConfiguration.getBaselineTmLogin());
		}

		// tm.loginurl is written only when the target configuration lacks that key, so an existing
		// login URL is never overwritten here.
		if (CollectionUtils.isNotEmpty(leverageConfiguration.getTmLogin()) && !configuration.containsKey("tm.loginurl")) {
			configuration.setProperty("tm.loginurl", leverageConfiguration.getTmLogin());
		}

		if (CollectionUtils.isNotEmpty(leverageConfiguration.getSecondaryTmLogins())) {
			configuration.setProperty("tm.secondarytm.loginurls", leverageConfiguration.getSecondaryTmLogins());
		}

		// Only null is checked here, so an empty MT login list is still written.
		if (Objects.nonNull(leverageConfiguration.getMtLogin())) {
			configuration.setProperty("mt.loginurl", leverageConfiguration.getMtLogin());
		}

		// Scalar and boolean values from here on are written unconditionally and overwrite any
		// existing value under the same key.
		configuration.setProperty("analyzer.tm.leverage.maxresults", leverageConfiguration.getMaxResults());

		configuration.setProperty("tm.fuzzythreshold", leverageConfiguration.getFuzzyThreshold());

		configuration.setProperty("analyzer.tm.leverage", leverageConfiguration.isDoLeverage());

		configuration.setProperty("analyzer.tm.leverage.minscore", leverageConfiguration.getLeverageMinScore());

		configuration.setProperty("analyzer.tm.leverage.markformt.minscore", leverageConfiguration.getLeverageMtMinScore());

		configuration.setProperty("analyzer.tm.leverage.fuzzyrepminscore", leverageConfiguration.getFuzzyRepetitionMinScore());

		configuration.setProperty("analyzer.tm.leverage.populatefrommt", leverageConfiguration.isPopulateFromMT());

		configuration.setProperty("analyzer.tm.leverage.propagate", leverageConfiguration.isPropagateSource());
		configuration.setProperty("analyzer.tm.leverage.propagateunleveraged", leverageConfiguration.isPropagateUnleveraged());
		configuration.setProperty("analyzer.tm.leverage.propagateunleveragednumbers", leverageConfiguration.isPropagateUnleveragedNumbers());
		configuration.setProperty("analyzer.tm.leverage.propagateunleveragedtags", leverageConfiguration.isPropagateUnleveragedTags());
		configuration.setProperty("analyzer.tm.leverage.propagatealways", leverageConfiguration.isPropagateAlways());
		configuration.setProperty("analyzer.tm.leverage.lockincontextmatches", leverageConfiguration.isLockInContextMatches());
		configuration.setProperty("analyzer.tm.leverage.lockexactmatches", leverageConfiguration.isLockExactMatches());
		configuration.setProperty("analyzer.tm.leverage.ignoresinglebyte", leverageConfiguration.isIgnoreSingleByte());
		configuration.setProperty("analyzer.tm.leverage.ignoretranslated", leverageConfiguration.isIgnoreTranslated());
		configuration.setProperty("analyzer.tm.leverage.ignoretranslatedexacts", leverageConfiguration.isIgnoreTranslatedExacts());
		configuration.setProperty("analyzer.tm.leverage.counttranslated", leverageConfiguration.isCountTranslated());
		configuration.setProperty("analyzer.tm.countgoldenasexacts", leverageConfiguration.isCountGoldenAsExacts());
		configuration.setProperty("analyzer.tm.countrepetitionsasexacts", leverageConfiguration.isCountRepetitionsAsExacts());

		// Fuzzy bands are written by the factory's static persistCustomBands. A null descriptor
		// writes nothing.
		if (Objects.nonNull(leverageConfiguration.getFuzzyBandsDescriptor())) {
			FuzzyBandsDescriptorFactory.persistCustomBands(configuration, leverageConfiguration.getFuzzyBandsDescriptor());
		}
		if (Objects.nonNull(leverageConfiguration.getPenalizerConfiguration())) {
			// The penalizer is persisted together with the leverage attributes, not on its own.
			PenalizerConfigurationHelper.persistPenalizerConfiguration(configuration, leverageConfiguration.getPenalizerConfiguration(), leverageConfiguration.getLeverageAttributes());
		}

		configuration.setProperty("analyzer.tm.leverage.keeporiginaltargetifnotmmatch", leverageConfiguration.isKeepOriginalTargetIfNoTmMatch());
		configuration.setProperty("analyzer.tm.leverage.settranslatedstate.exactmatch", leverageConfiguration.isSetTranslateStateExactMatch());
		configuration.setProperty("analyzer.tm.leverage.settranslatedstate.contextmatch", leverageConfiguration.isSetTranslateStateContextMatch());

		// The custom MT error key, JSON key, user parameters and headers are written only when a
		// custom MT URL is set. The two string keys also require a non-empty value.
		if (Objects.nonNull(leverageConfiguration.getCustomMtUrl())) {
			configuration.setProperty("mt.customurl", leverageConfiguration.getCustomMtUrl());
			if(StringUtils.isNotEmpty(leverageConfiguration.getCustomMtErrorKey())) {
				configuration.setProperty("mt.custom.error.key", leverageConfiguration.getCustomMtErrorKey());
			}
			if(StringUtils.isNotEmpty(leverageConfiguration.getCustomMtJsonKey())) {
				configuration.setProperty("mt.custom.json.key", leverageConfiguration.getCustomMtJsonKey());
			}
			if (CollectionUtils.isNotEmpty(leverageConfiguration.getCustomMtUserParams())) {
				configuration.setProperty("mt.custom.user.params", leverageConfiguration.getCustomMtUserParams());
			}
			if (CollectionUtils.isNotEmpty(leverageConfiguration.getCustomMtHeaderParams())) {
				configuration.setProperty("mt.custom.header", leverageConfiguration.getCustomMtHeaderParams());
			}
		}
		configuration.setProperty("analyzer.tm.leverage.ignorelockedsegments", leverageConfiguration.isIgnoreLocked());
		configuration.setProperty("analyzer.tm.leverage.ignoretranslatedcontextmatches", leverageConfiguration.isIgnoreTranslatedContext());
		// Ignore-state qualifiers are written as their qualifier strings, and only when the list
		// is non-empty.
		persistAllowedStates(leverageConfiguration, configuration);

		// Priority, user and date attributes are all handed to the helper together with the plain
		// leverage attributes in one call.
		LeverageConfigurationHelper.persist(configuration, leverageConfiguration.getPriorityLeverageAttributes(), leverageConfiguration.getPriorityLeverageUserAttributes(), leverageConfiguration.getPriorityLeverageDateAttributes(),
				leverageConfiguration.getLeverageAttributes());

		// Writing the enum name() requires both locale acceptance levels to be non-null; a null
		// level throws NullPointerException.
		configuration.setProperty("tm.source.read.locale.acceptance", leverageConfiguration.getSourceLAL().name());
		configuration.setProperty("tm.target.read.locale.acceptance", leverageConfiguration.getTargetLAL().name());

		// The filename value is stored by its enum name, so it too must be non-null.
		configuration.setProperty("tm.leverage.sourcefilename", leverageConfiguration.getFilenameValue().name());

		if (Objects.nonNull(leverageConfiguration.getTuCompareConfiguration())) {
			TuCompareConfigurationHelper.persist(leverageConfiguration.getTuCompareConfiguration(), configuration);
		}

		configuration.setProperty("analyze.tm.leverage.readCRCs", leverageConfiguration.isReadCRCs());
		// The CRC exceptions list is written as returned, without any empty check.
		configuration.setProperty("analyze.tm.leverage.readCRCsExceptions", leverageConfiguration.getReadCRCsExceptions());

		configuration.setProperty("analyzer.batch.size", leverageConfiguration.getLeverageBatchSize());

		configuration.setProperty("analyzer.tm.leverage.ignorealigned", leverageConfiguration.isIgnoreAligned());

		return configuration;
	}

	/**
	 * Maps each non-empty string to the first XliffTargetStateQualifierEnum whose qualifier
	 * matches it, ignoring case. Results keep input order and keep duplicates. For example, three
	 * entries whose middle one is empty yield two enum values. A null or empty input list gives an
	 * empty result.
	 */
	private static List<XliffTargetStateQualifierEnum> convertToXliffTargetStateQualifier(final List<String> allowedQualifiers, final String key) throws TmParseException {
		List<XliffTargetStateQualifierEnum> result = new ArrayList<>();

		if (CollectionUtils.isNotEmpty(allowedQualifiers)) {
			for (String qualifier : allowedQualifiers) {
				if (StringUtils.isEmpty(qualifier)) {
					continue;
				}
				// Set once a match is found, so the code after the inner loop can detect a string
				// that matched nothing.
				boolean founded = false;
				for (XliffTargetStateQualifierEnum qualifierEnum : XliffTargetStateQualifierEnum.values()) {
					if (qualifierEnum.getQualifier().equalsIgnoreCase(qualifier)) {
						result.add(qualifierEnum);
						founded = true;
						break;
					}
				}
				if (!founded) {
					// An unmatched qualifier stops the whole conversion. The message is built from
					// the qualifier and the key name it came from.
					throw new TmParseException(String.format(Messages.getString("LeverageConfigurationParser.0"), qualifier, key));  //$NON-NLS-1$
				}
			}
		}

		return result;
	}

	/**
	 * Turns the object's default enum list into qualifier strings, so it can serve as the
	 * string-list default when the key is missing. A null or empty input gives an empty list.
	 */
	private static List<String> getDefaultStates(final List<XliffTargetStateQualifierEnum> defaultStates) {
		List<String> statesAsString = new ArrayList<String>();

		if (CollectionUtils.isNotEmpty(defaultStates)) {
			for (XliffTargetStateQualifierEnum stateEnum : defaultStates) {
				statesAsString.add(stateEnum.getQualifier());
			}
		}

		return statesAsString;
	}

	private static void persistAllowedStates(final LeverageConfiguration leverageConfiguration, final Configuration configuration) {
		// When the list is null or empty, nothing is written and any existing value under the key
		// remains.
		if(CollectionUtils.isNotEmpty(leverageConfiguration.getIgnoreTUsWithStateQualifier())) {
			List<String> states = new ArrayList<String>();
			leverageConfiguration.getIgnoreTUsWithStateQualifier().forEach(en -> states.add(en.getQualifier()));
			configuration.setProperty("analyzer.tm.leverage.ignorestatequalifier", states);
		}
	}

	private static void setAllowedStates(final LeverageConfiguration conf, final Configuration configuration) throws TmException {
		// The default is the object's current qualifier list in string form, so a missing key
		// converts back to the same states.
		List<String> temp = ConfigurationHelper.getStringList(configuration, "analyzer.tm.leverage.ignorestatequalifier", getDefaultStates(conf.getIgnoreTUsWithStateQualifier()));
		conf.setIgnoreTUsWithStateQualifier(convertToXliffTargetStateQualifier(temp, "analyzer.tm.leverage.ignorestatequalifier"));
	}

}
