/*
 * Holds every translation-check setting as a typed field whose initializer is its default, and
 * converts those fields to and from a flat Apache Commons Configuration.
 * createComponentConfiguration reads each keyed setting through its getter, writes it under a
 * "transcheck.*" key, and then copies the caller's extra Configuration on top so that its entries
 * win. createConfiguration goes the other way: it starts from a new instance and replaces a field
 * only when its key is present, passing the field's current value as the default. Getters return
 * the stored lists and maps themselves, and most setters keep the caller's reference, so changes
 * made through either one show up in the config. Key spellings in the two static methods must stay
 * identical, and settings such as the consistency flags and check severities have no key at all,
 * so they live only on this object.
 */
package org.brarimex.tm3.transcheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationUtils;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.commonlayer.BlacklistRepositoriesProvider;
import org.brarimex.tm3.commonlayer.GlossaryRepositoriesProvider;
import org.brarimex.tm3.commonlayer.SpellCheckRepositoriesProvider;
import org.brarimex.tm3.transcheck.reports.TransCheckDiffHighlightOption;

/**
 * Settings for every translation check: per-check flags, length limits, word lists, patterns,
 * repository providers and the severity per check type. The two static methods convert between
 * this object and a flat Commons Configuration keyed by "transcheck.*" names.
 */
public class TransCheckConfig {

	/**
	 * Flattens the typed settings into "transcheck.*" keys for the checking component. Every key
	 * written here must be spelled exactly as createConfiguration reads it. If a key changes on
	 * one side only, the reader falls back to the field default without any error. Booleans and
	 * ints are stored boxed. Providers and the separator and mistranslation objects are stored as
	 * the objects themselves, not as text. Fields without a key here do not reach the result.
	 * These include the consistency flags, diff highlight options, notes reporting, batch size,
	 * sorting, labels and check severities. A null argument throws NullPointerException at the
	 * first getter call.
	 */
	public static Configuration createComponentConfiguration(TransCheckConfig config) {
		// A fresh in-memory configuration for each call, so nothing from an earlier call carries
		// over. Its list delimiter parsing is on by default, which matters for the repeated-words
		// pattern written further down.
		BaseConfiguration result = new BaseConfiguration();

		// Read once into locals. On a config that never had a provider set, all three are null,
		// since the transient provider fields have no initializer.
		BlacklistRepositoriesProvider blacklistProvider = config.getBlacklistProvider();
		// Written below under the terminology key. createConfiguration keeps it only if the stored
		// value is still a GlossaryRepositoriesProvider.
		GlossaryRepositoriesProvider glossaryProvider = config.getGlossaryProvider();
		// Restored from transcheck.spelling.provider by createConfiguration, with the same type
		// test as the other two providers.
		SpellCheckRepositoriesProvider spellcheckProvider = config.getSpellcheckProvider();

		// Stored as the provider objects themselves. The reader recovers them with instanceof, so
		// a textual copy of this configuration would not restore them.
		result.setProperty("transcheck.blacklist.provider", blacklistProvider);
		// The glossary provider goes under the terminology prefix, matching the terminology flags
		// written later, not under any glossary name.
		result.setProperty("transcheck.terminology.provider", glossaryProvider);
		// createConfiguration looks the spelling provider up under exactly this key.
		result.setProperty("transcheck.spelling.provider", spellcheckProvider);

		// The skip flags of each check use the "skip.uneditedexactmatches" and
		// "skip.uneditedcontextmatches" key pair. The reader expects exactly the same names.
		result.setProperty("transcheck.blacklist.skip.uneditedexactmatches",
		        config.isBlacklistCheckExludeExactMatches());
		// Context-match counterpart of the line above. Both blacklist flags default to false and
		// are restored from these two keys.
		result.setProperty("transcheck.blacklist.skip.uneditedcontextmatches",
		        config.isBlacklistCheckExludeContextMatches());

		// Capitalization skip flags, both false by default. The four check flags after them are
		// independent booleans.
		result.setProperty("transcheck.capitalization.skip.uneditedexactmatches",
		        config.isCapitalizationCheckExludeExactMatches());
		// Written whether or not capitalization appears in validationChecks. This method never
		// reads the severity map.
		result.setProperty("transcheck.capitalization.skip.uneditedcontextmatches",
		        config.isCapitalizationCheckExludeContextMatches());
		// The AllCapsMisMatch getter maps to the key allcapsmismatch. Its default is true, so an
		// absent key still turns this flag on when read back.
		result.setProperty("transcheck.capitalization.check.allcapsmismatch",
		        config.isCapitalizationCheckAllCapsMisMatch());
		// The FirstWordCase flag goes under firstwordcasediff, default false.
		result.setProperty("transcheck.capitalization.check.firstwordcasediff",
		        config.isCapitalizationCheckFirstWordCase());
		// Source-side capitalization mismatch flag, default false.
		result.setProperty("transcheck.capitalization.check.sourcecapitalizationmismatch",
		        config.isCapitalizationCheckSourceMismatch());
		// Target-side counterpart of the flag above, also false by default.
		result.setProperty("transcheck.capitalization.check.targetcapitalizationmismatch",
		        config.isCapitalizationCheckTargetMismatch());

		// The empty-target check has only its two skip flags and no further settings.
		result.setProperty("transcheck.emptytarget.skip.uneditedexactmatches",
		        config.isEmptytargetCheckExludeExactMatches());
		// Default false, read back under the identical key.
		result.setProperty("transcheck.emptytarget.skip.uneditedcontextmatches",
		        config.isEmptytargetCheckExludeContextMatches());

		// Forbidden-character skip flags, both false by default.
		result.setProperty("transcheck.forbiddenchars.skip.uneditedexactmatches",
		        config.isForbiddencharsCheckExludeExactMatches());
		// Default false. The character list itself follows under its own key.
		result.setProperty("transcheck.forbiddenchars.skip.uneditedcontextmatches",
		        config.isForbiddencharsCheckExludeContextMatches());
		// The list object itself is stored, possibly null. The reader accepts it back only as a
		// List.
		result.setProperty("transcheck.forbiddenchars.forbiddenchars", config.getForbiddencharsCheckForbiddenChars());

		// Mistranslated-text skip flags, both false by default.
		result.setProperty("transcheck.mistranslatedtext.skip.uneditedexactmatches",
		        config.isMistranslatedCheckExludeExactMatches());
		// Context-match flag for the same check, read back with getBoolean under this key.
		result.setProperty("transcheck.mistranslatedtext.skip.uneditedcontextmatches",
		        config.isMistranslatedCheckExludeContextMatches());
		// suppressnoise defaults to false and does not depend on the skip flags.
		result.setProperty("transcheck.mistranslatedtext.suppressnoise", config.isMistranslatedCheckSuppressNoise());
		// The key prefix here is "transcheck.mistranslated", not "transcheck.mistranslatedtext"
		// like the flags above. The reader uses the same spelling, so both must change together.
		result.setProperty("transcheck.mistranslated.config", config.getMistranslationCheckConfig());

		// The notes check carries only its two skip flags here. doReportNotes is a separate field
		// with no key.
		result.setProperty("transcheck.notes.skip.uneditedexactmatches", config.isNotesCheckExludeExactMatches());
		// Default false, like every skip flag in this method.
		result.setProperty("transcheck.notes.skip.uneditedcontextmatches", config.isNotesCheckExludeContextMatches());

		// Number check skip flags, both false by default.
		result.setProperty("transcheck.numbers.skip.uneditedexactmatches", config.isNumberCheckExludeExactMatches());
		result.setProperty("transcheck.numbers.skip.uneditedcontextmatches", config.isNumberCheckExludeContextMatches());
		// Default true. The getter name and the key use the same words, the key in lower case.
		result.setProperty("transcheck.numbers.numbersincludedash", config.isNumberCheckNumbersIncludeDash());
		// The MathematicalSigns flag is written under enablemathsigns, default false. The reader
		// uses the same key.
		result.setProperty("transcheck.numbers.enablemathsigns", config.isNumberCheckMathematicalSigns());
		// IgnoreLeadingZeros goes under numbersignoreleadingzeros, default true.
		result.setProperty("transcheck.numbers.numbersignoreleadingzeros", config.isNumberCheckIgnoreLeadingZeros());
		// Separator switch, default true. It is written apart from the separator settings object
		// below, so that object is written even when this switch is false.
		result.setProperty("transcheck.numbers.enable.separators", config.isNumberCheckEnableSeparators());
		// The key prefix here is "transcheck.number", singular, unlike the "transcheck.numbers"
		// flags above. The reader uses the same spelling.
		result.setProperty("transcheck.number.checkseparator.config", config.getNumberCheckSeparatorsConfig());

		// Punctuation skip flags, both false by default.
		result.setProperty("transcheck.punctuation.skip.uneditedexactmatches",
		        config.isPunctuationCheckExludeExactMatches());
		result.setProperty("transcheck.punctuation.skip.uneditedcontextmatches",
		        config.isPunctuationCheckExludeContextMatches());
		// The whole map is passed as one value. createConfiguration accepts any Map from this key
		// and hands it to the Map overload of the setter.
		result.setProperty("transcheck.punctuation.punctuationmap", config.getPunctuationCheckPunctuationMap());
		// Double punctuation flag, default false.
		result.setProperty("transcheck.punctuation.check.doublepunctuation", config.isPunctuationCheckDoublePunctuation());

		// Repeated-words skip flags, both false by default.
		result.setProperty("transcheck.repeatedwords.skip.uneditedexactmatches",
		        config.isRepeatedwordsCheckExludeExactMatches());
		result.setProperty("transcheck.repeatedwords.skip.uneditedcontextmatches",
				config.isRepeatedwordsCheckExludeContextMatches());
		// The pattern string goes under an "include" key. The reader uses getString, with the
		// current pattern as its default.
		result.setDelimiterParsingDisabled(true);
		// The default pattern has commas inside {2,20} and {3,10}. With delimiter parsing on,
		// setProperty would split the string at each comma into separate values, so parsing is off
		// for this one write.
		result.setProperty("transcheck.repeatedwords.include.subwords", config.getRepeatedwordsCheckIncludeSubWords());
		// Turned back on at once. The flag belongs to the whole configuration, so leaving it off
		// would change how every later string value is stored, including those copied from the
		// extra configuration.
		result.setDelimiterParsingDisabled(false);
		// Phrase reporting, default true.
		result.setProperty("transcheck.repeatedwords.include.phrases", config.isRepeatedwordsCheckReportPhrase());
		// Single-word reporting, default true. This flag and the phrase flag are written apart
		// from the pattern above.
		result.setProperty("transcheck.repeatedwords.include.words", config.isRepeatedwordsCheckReportWord());

		// Segment-length skip flags, both false by default.
		result.setProperty("transcheck.segmentlength.skip.uneditedexactmatches",
				config.isSegmentlengthCheckExludeExactMatches());
		// Default false, restored from the same key.
		result.setProperty("transcheck.segmentlength.skip.uneditedcontextmatches",
				config.isSegmentlengthCheckExludeContextMatches());
		// Strict character length flag, default false.
		result.setProperty("transcheck.segmentlength.check.strictcharlen", config.isSegmentlengthCheckStrictCharLen());
		// Written as Integer and read back with getInt under the same key.
		result.setProperty("transcheck.segmentlength.maxlen", config.getSegmentlengthCheckMaxLength());
		// Minimum length, written as given. Its default is 0, the same as maxlen.
		result.setProperty("transcheck.segmentlength.minlen", config.getSegmentlengthCheckMinLength());
		// Word-expansion switch, default false. Its two limits follow and are written even while
		// the switch is off.
		result.setProperty("transcheck.segmentlength.check.wordexpansion",
				config.isSegmentlengthCheckWordExpansion());
		// Upper word-expansion limit, default -1.
		result.setProperty("transcheck.segmentlength.word.maxexpansion",
				config.getSegmentlengthCheckMaxPartialWordExpansion());
		// Lower word-expansion limit, default -1.
		result.setProperty("transcheck.segmentlength.word.minexpansion",
				config.getSegmentlengthCheckMinPartialWordExpansion());
		// Character-expansion switch, default false, with its own pair of limits below.
		result.setProperty("transcheck.segmentlength.check.charexpansion",
				config.isSegmentlengthCheckCharExpansion());
		// Upper character-expansion limit, default -1.
		result.setProperty("transcheck.segmentlength.char.maxexpansion",
				config.getSegmentlengthCheckMaxPartialCharExpansion());
		// Lower character-expansion limit, default -1.
		result.setProperty("transcheck.segmentlength.char.minexpansion",
				config.getSegmentlengthCheckMinPartialCharExpansion());
		// Maxlen attribute flag. It defaults to true, unlike the other three segment-length
		// switches, which start false.
		result.setProperty("transcheck.segmentlength.check.maxlenattribute",
				config.isSegmentlengthCheckMaxlenAttribute());

		// Source-copied skip flags, both false by default.
		result.setProperty("transcheck.sourcecopied.skip.uneditedexactmatches",
		        config.isSourcecopiedCheckExludeExactMatches());
		// Default false, read back under the identical key.
		result.setProperty("transcheck.sourcecopied.skip.uneditedcontextmatches",
				config.isSourcecopiedCheckExludeContextMatches());
		// Token skip flag, default false. The token pattern written next is stored even when this
		// flag is false.
		result.setProperty("transcheck.sourcecopied.skip.tokens", config.isSourcecopiedCheckExludeTokens());
		// May be null, since the field has no initializer.
		result.setProperty("transcheck.sourcecopied.tokens.regexp", config.getSourcecopiedCheckTokenRegexp());

		// Spelling skip flags, both false by default.
		result.setProperty("transcheck.spelling.skip.uneditedexactmatches",
		        config.isSpellingCheckExludeExactMatches());
		// Default false, restored from the same key.
		result.setProperty("transcheck.spelling.skip.uneditedcontextmatches",
				config.isSpellingCheckExludeContextMatches());
		// Six of the eight ignore flags below default to true. Only fuzzytermmatches and
		// untranslatablewords default to false.
		result.setProperty("transcheck.spelling.ignore.uppercasewords",
				config.isSpellingCheckIgnoreUppercaseWords());
		// The WordsWithNumbers flag is written under ignore.numberwords.
		result.setProperty("transcheck.spelling.ignore.numberwords",
				config.isSpellingCheckIgnoreWordsWithNumbers());
		// The URL flag goes under the plural key urls.
		result.setProperty("transcheck.spelling.ignore.urls", config.isSpellingCheckIgnoreURL());
		// The email flag goes under the key emails.
		result.setProperty("transcheck.spelling.ignore.emails", config.isSpellingCheckIgnoreEmailAddresses());
		// The file path flag goes under the key filepaths.
		result.setProperty("transcheck.spelling.ignore.filepaths", config.isSpellingCheckIgnoreFilePath());
		// Exact terminology matches, default true.
		result.setProperty("transcheck.spelling.ignore.exacttermmatches",
				config.isSpellingCheckIgnoreTerminologyExactMatches());
		// Fuzzy terminology matches, default false.
		result.setProperty("transcheck.spelling.ignore.fuzzytermmatches",
				config.isSpellingCheckIgnoreTerminologyFuzzyMatches());
		// Untranslatable words, default false.
		result.setProperty("transcheck.spelling.ignore.untranslatablewords",
				config.isSpellingCheckIgnoreUntranslatableWords());

		// The tag skip flags use the prefix tags, while the three formatting flags below come from
		// getters named TagCheck.
		result.setProperty("transcheck.tags.skip.uneditedexactmatches", config.isTagsCheckExludeExactMatches());
		// Default false, restored from the same key.
		result.setProperty("transcheck.tags.skip.uneditedcontextmatches", config.isTagsCheckExludeContextMatches());
		// All three tag formatting flags default to true.
		result.setProperty("transcheck.tags.nonformatting", config.isTagCheckNonFormatting());
		result.setProperty("transcheck.tags.sourceformatting", config.isTagCheckSourceFormatting());
		result.setProperty("transcheck.tags.targetformatting", config.isTagCheckTargetFormatting());

		// Terminology skip flags, both false by default.
		result.setProperty("transcheck.terminology.skip.uneditedexactmatches",
		        config.isTermCheckExludeExactMatches());
		// Default false, read back under the identical key.
		result.setProperty("transcheck.terminology.skip.uneditedcontextmatches",
				config.isTermCheckExludeContextMatches());
		// Ignore-case is written negated under the key below. The default true is stored as
		// dontignorecase=false. createConfiguration negates both its default and the value it
		// reads, so an absent key gives back true, and a stored false gives back true.
		result.setProperty("transcheck.terminology.fuzzy", config.isTermCheckFuzzy());
		// the component expects the inverted flag
		result.setProperty("transcheck.terminology.dontignorecase", !config.isTermCheckIgnoreCase());
		// Report option for this check, default false. createConfiguration reads it under this
		// dotted key.
		result.setProperty("transcheck.terminology.show.all.segments.in.report",
				config.isTermCheckShowAllSegmentsInReport());

		// The unconfirmed check has only its skip flags, both false by default.
		result.setProperty("transcheck.unconfirmed.skip.uneditedexactmatches", config.isUnconfirmedCheckExludeExactMatches());
		// Default false, restored from the same key.
		result.setProperty("transcheck.unconfirmed.skip.uneditedcontextmatches", config.isUnconfirmedCheckExludeContextMatches());

		// Unedited-fuzzy state filters. Only needstranslation defaults to true; translated,
		// reviewed and signedoff default to false.
		result.setProperty("transcheck.uneditedfuzzy.include.needstranslation", config.isUneditedFuzzyCheckIncludeNeedsTranslationState());
		result.setProperty("transcheck.uneditedfuzzy.include.translated", config.isUneditedFuzzyCheckIncludeTranslatedState());
		result.setProperty("transcheck.uneditedfuzzy.include.reviewed", config.isUneditedFuzzyCheckIncludeReviewedState());
		result.setProperty("transcheck.uneditedfuzzy.include.signedoff", config.isUneditedFuzzyCheckIncludeSignedOffState());
		// Written as Integer; createConfiguration reads it back with getInt.
		result.setProperty("transcheck.uneditedfuzzy.threshold", config.getUneditedFuzzyCheckIgnoreStatesThresholdBelowPercent());
		// Threshold switch, default false. The threshold value above is written whether the switch
		// is on or off.
		result.setProperty("transcheck.uneditedfuzzy.threshold.enabled", config.isUneditedFuzzyCheckEnableThresholdOption());
		// Unedited-MT state filters cover the same four states with the same defaults as the fuzzy
		// ones, but have no threshold.
		result.setProperty("transcheck.uneditedmt.include.needstranslation", config.isUneditedMTCheckIncludeNeedsTranslationState());
		result.setProperty("transcheck.uneditedmt.include.translated", config.isUneditedMTCheckIncludeTranslatedState());
		result.setProperty("transcheck.uneditedmt.include.reviewed", config.isUneditedMTCheckIncludeReviewedState());
		result.setProperty("transcheck.uneditedmt.include.signedoff", config.isUneditedMTCheckIncludeSignedOffState());

		// Untranslatable-text skip flags, both false by default.
		result.setProperty("transcheck.untranslatabletext.skip.uneditedexactmatches",
		        config.isUntranslatableCheckExludeExactMatches());
		// Default false, restored from the same key.
		result.setProperty("transcheck.untranslatabletext.skip.uneditedcontextmatches", config.isUntranslatableCheckExludeContextMatches());
		// The list object itself is stored; the reader accepts it back only as a List.
		result.setProperty("transcheck.untranslatabletext.words", config.getUntranslatableCheckUntranslatableWords());
		// The regexp field has no initializer, so this value is null until a setter or
		// createConfiguration fills it.
		result.setProperty("transcheck.untranslatabletext.regexp", config.getUntranslatableCheckUntranslatableRegexp());

		// Untranslated-text skip flags, both false by default. Their prefix is untranslatedtext,
		// distinct from untranslatabletext above.
		result.setProperty("transcheck.untranslatedtext.skip.uneditedexactmatches",
		        config.isUntranslatedCheckExludeExactMatches());
		// Default false, read back under the identical key.
		result.setProperty("transcheck.untranslatedtext.skip.uneditedcontextmatches",
				config.isUntranslatedCheckExludeContextMatches());

		// Whitespace skip flags. The double-whitespace flag has no key and is not written.
		result.setProperty("transcheck.whitespace.skip.uneditedexactmatches", config.isWhitespaceCheckExludeExactMatches());
		// Default false, restored from the same key.
		result.setProperty("transcheck.whitespace.skip.uneditedcontextmatches", config.isWhitespaceCheckExludeContextMatches());

		// Smart punctuation skip flags, default false. They are the last of the generated keys.
		result.setProperty("transcheck.smartpunctuation.skip.uneditedexactmatches", config.isSmartpunctuationCheckExludeExactMatches());
		result.setProperty("transcheck.smartpunctuation.skip.uneditedcontextmatches", config.isSmartpunctuationCheckExludeContextMatches());

		// Copied last so that any key also present in the extra configuration replaces the value
		// written above. The copy sets each key through setProperty, which overwrites. A null
		// extra configuration is skipped. The default is an empty BaseConfiguration, so by default
		// nothing changes here.
		if (config.getConfiguration() != null) {
			// copy takes every key of the extra configuration, including keys that match no
			// generated one, so such keys reach the component unchanged.
			ConfigurationUtils.copy(config.getConfiguration(), result);
		}

		// A new configuration on each call. The provider objects in it are the same instances this
		// config holds.
		return result;
	}

	/**
	 * Reverse of createComponentConfiguration. Each lookup passes the fresh instance's field value
	 * as its default, so an absent key leaves that field's initializer value in place. For
	 * example, a configuration without "transcheck.numbers.numbersincludedash" yields true. A
	 * present value that getBoolean or getInt cannot convert makes Commons Configuration throw
	 * ConversionException. Only the keys listed below are read. The returned object's own extra
	 * configuration stays the empty default and does not refer to the argument. A null argument
	 * throws NullPointerException at the first lookup.
	 */
	public static TransCheckConfig createConfiguration(Configuration config) {
		// Each field of result is set at most once below, so the getter passed as default still
		// returns the initializer value at the moment of the lookup.
		TransCheckConfig result = new TransCheckConfig();

		// Object-valued entries are taken only when they have the expected type. A missing key or
		// a value of another type leaves the provider null rather than failing.
		Object blacklistProvider = config.getProperty("transcheck.blacklist.provider");
		// getProperty returns the stored object without conversion, so a provider is recovered
		// only if the configuration still holds the object itself and not a text form of it.
		if (blacklistProvider != null && blacklistProvider instanceof BlacklistRepositoriesProvider) {
			// Kept by reference, so the source configuration and the result point at the same
			// provider.
			result.setBlacklistProvider((BlacklistRepositoriesProvider) blacklistProvider);
		}

		// Same key the writer uses for the glossary provider.
		Object glossaryProvider = config.getProperty("transcheck.terminology.provider");
		if (glossaryProvider != null && glossaryProvider instanceof GlossaryRepositoriesProvider) {
			// Any other value, or no value, leaves the glossary provider null.
			result.setGlossaryProvider((GlossaryRepositoriesProvider) glossaryProvider);
		}

		// Same key the writer uses for the spelling provider.
		Object spellcheckProvider = config.getProperty("transcheck.spelling.provider");
		if (spellcheckProvider != null && spellcheckProvider instanceof SpellCheckRepositoriesProvider) {
			// Any other value, or no value, leaves the spelling provider null.
			result.setSpellcheckProvider((SpellCheckRepositoriesProvider) spellcheckProvider);
		}

		// Every check follows the same pattern for its skip flags: the keys are
		// "transcheck.<check>.skip.uneditedexactmatches" and "...uneditedcontextmatches", and both
		// default to false.
		result.setBlacklistCheckExludeExactMatches(config.getBoolean("transcheck.blacklist.skip.uneditedexactmatches",
		        result.isBlacklistCheckExludeExactMatches()));
		// getBoolean also converts string values such as "true" or "false", which an overlay or a
		// file-backed configuration may carry.
		result.setBlacklistCheckExludeContextMatches(config.getBoolean(
		        "transcheck.blacklist.skip.uneditedcontextmatches", result.isBlacklistCheckExludeContextMatches()));

		// Capitalization flags: allcapsmismatch falls back to true, the other five to false.
		result.setCapitalizationCheckExludeExactMatches(config.getBoolean(
		        "transcheck.capitalization.skip.uneditedexactmatches",
		        result.isCapitalizationCheckExludeExactMatches()));
		result.setCapitalizationCheckExludeContextMatches(config.getBoolean(
		        "transcheck.capitalization.skip.uneditedcontextmatches",
		        result.isCapitalizationCheckExludeContextMatches()));
		// Falls back to true, the initializer value.
		result.setCapitalizationCheckAllCapsMisMatch(config
		        .getBoolean("transcheck.capitalization.check.allcapsmismatch",
		                result.isCapitalizationCheckAllCapsMisMatch()));
		// Falls back to false.
		result.setCapitalizationCheckFirstWordCase(config.getBoolean(
		        "transcheck.capitalization.check.firstwordcasediff", result.isCapitalizationCheckFirstWordCase()));
		// Falls back to false.
		result.setCapitalizationCheckSourceMismatch(
		        config.getBoolean("transcheck.capitalization.check.sourcecapitalizationmismatch",
		                result.isCapitalizationCheckSourceMismatch()));
		// Falls back to false, like the source-side flag.
		result.setCapitalizationCheckTargetMismatch(
		        config.getBoolean("transcheck.capitalization.check.targetcapitalizationmismatch",
		                result.isCapitalizationCheckTargetMismatch()));

		// Empty-target skip flags fall back to false.
		result.setEmptytargetCheckExludeExactMatches(config.getBoolean(
		        "transcheck.emptytarget.skip.uneditedexactmatches", result.isEmptytargetCheckExludeExactMatches()));
		result.setEmptytargetCheckExludeContextMatches(config.getBoolean(
		        "transcheck.emptytarget.skip.uneditedcontextmatches", result.isEmptytargetCheckExludeContextMatches()));

		// Forbidden-character skip flags fall back to false.
		result.setForbiddencharsCheckExludeExactMatches(config.getBoolean(
		        "transcheck.forbiddenchars.skip.uneditedexactmatches",
		        result.isForbiddencharsCheckExludeExactMatches()));
		result.setForbiddencharsCheckExludeContextMatches(
		        config.getBoolean("transcheck.forbiddenchars.skip.uneditedcontextmatches",
		                result.isForbiddencharsCheckExludeContextMatches()));
		// A List value is taken, and a single String value becomes a one-element list. Anything
		// else, including absence, keeps the field as it is, which for forbidden characters is
		// null. The raw cast does not check that the elements are Strings.
		Object forbiddenChars = config.getProperty("transcheck.forbiddenchars.forbiddenchars");
		// A value written from a list of two or more entries comes back from getProperty as a
		// List.
		if (forbiddenChars != null && forbiddenChars instanceof List) {
			// Stores the List object returned by getProperty without copying it.
			result.setForbiddencharsCheckForbiddenChars((List) forbiddenChars);
		} else if (forbiddenChars instanceof String) {
			// Commons Configuration adds a collection's entries one at a time, so a one-element
			// list written by createComponentConfiguration reads back as a bare String. This
			// branch turns it into a list again.
			List<String> singleChar = new ArrayList<>();
			singleChar.add((String) forbiddenChars);
			// The new ArrayList belongs to result alone. For example, a stored "#" becomes the
			// list ["#"].
			result.setForbiddencharsCheckForbiddenChars(singleChar);
		}

		// Mistranslated-text skip flags fall back to false.
		result.setMistranslatedCheckExludeExactMatches(config.getBoolean(
		        "transcheck.mistranslatedtext.skip.uneditedexactmatches",
		        result.isMistranslatedCheckExludeExactMatches()));
		result.setMistranslatedCheckExludeContextMatches(
		        config.getBoolean("transcheck.mistranslatedtext.skip.uneditedcontextmatches",
		                result.isMistranslatedCheckExludeContextMatches()));
		// Noise suppression falls back to false.
		result.setMistranslatedCheckSuppressNoise(config.getBoolean("transcheck.mistranslatedtext.suppressnoise",
				result.isMistranslatedCheckSuppressNoise()));
		// Taken only if the value is a MistranslationConfig; otherwise the field stays null.
		Object mistranslationConfig = config.getProperty("transcheck.mistranslated.config");
		// Only a real MistranslationConfig object qualifies. Any other value is ignored silently
		// and the field stays null.
		if (mistranslationConfig != null && mistranslationConfig instanceof MistranslationConfig) {
			// Stored by reference, so both configs share the same MistranslationConfig.
			result.setMistranslationCheckConfig((MistranslationConfig)mistranslationConfig);
		}

		// Notes skip flags fall back to false.
		result.setNotesCheckExludeExactMatches(config
		        .getBoolean("transcheck.notes.skip.uneditedexactmatches", result.isNotesCheckExludeExactMatches()));
		result.setNotesCheckExludeContextMatches(config.getBoolean(
		        "transcheck.notes.skip.uneditedcontextmatches", result.isNotesCheckExludeContextMatches()));

		// Number skip flags fall back to false.
		result.setNumberCheckExludeExactMatches(config.getBoolean(
		        "transcheck.numbers.skip.uneditedexactmatches", result.isNumberCheckExludeExactMatches()));
		result.setNumberCheckExludeContextMatches(config.getBoolean(
		        "transcheck.numbers.skip.uneditedcontextmatches", result.isNumberCheckExludeContextMatches()));
		// Falls back to true, the initializer value.
		result.setNumberCheckNumbersIncludeDash(config.getBoolean("transcheck.numbers.numbersincludedash",
				result.isNumberCheckNumbersIncludeDash()));
		// Falls back to false.
		result.setNumberCheckMathematicalSigns(config.getBoolean("transcheck.numbers.enablemathsigns",
				result.isNumberCheckMathematicalSigns()));
		// Falls back to true.
		result.setNumberCheckIgnoreLeadingZeros(config.getBoolean("transcheck.numbers.numbersignoreleadingzeros",
				result.isNumberCheckIgnoreLeadingZeros()));
		// Falls back to true.
		result.setNumberCheckEnableSeparators(config.getBoolean("transcheck.numbers.enable.separators",
				result.isNumberCheckEnableSeparators()));
		// Taken only if the value is a NumberCheckSeparatorsConfig; otherwise the initializer's
		// default object stays.
		Object numberCheckSeparatorsConfig = config.getProperty("transcheck.number.checkseparator.config");
		// Looked up under the singular "transcheck.number" prefix, unlike the number flags read
		// just above.
		if (numberCheckSeparatorsConfig != null && numberCheckSeparatorsConfig instanceof NumberCheckSeparatorsConfig) {
			// Replaces the default object by reference, so the source and the result share that
			// instance.
			result.setNumberCheckSeparatorsConfig((NumberCheckSeparatorsConfig)numberCheckSeparatorsConfig);
		}

		// Punctuation skip flags fall back to false.
		result.setPunctuationCheckExludeExactMatches(config
		        .getBoolean("transcheck.punctuation.skip.uneditedexactmatches", result.isPunctuationCheckExludeExactMatches()));
		result.setPunctuationCheckExludeContextMatches(config.getBoolean(
		        "transcheck.punctuation.skip.uneditedcontextmatches", result.isPunctuationCheckExludeContextMatches()));
		// A Map goes through the Map overload of the setter. A LinkedHashMap is kept by reference
		// and any other map is copied. Any other value keeps the default five-entry map.
		Object punctuationMap = config.getProperty("transcheck.punctuation.punctuationmap");
		// Any Map qualifies here. A String or other value keeps the five-entry default.
		if (punctuationMap != null && punctuationMap instanceof Map) {
			// The raw (Map) cast is why overload resolution picks the Map setter. A LinkedHashMap
			// cast would select the overload that stores without copying, even for a value that is
			// not a LinkedHashMap.
			result.setPunctuationCheckPunctuationMap((Map) punctuationMap);
		}
		// Double punctuation falls back to false.
		result.setPunctuationCheckDoublePunctuation(config.getBoolean("transcheck.punctuation.check.doublepunctuation", result.isPunctuationCheckDoublePunctuation()));

		// Repeated-words skip flags fall back to false.
		result.setRepeatedwordsCheckExludeExactMatches(config.getBoolean(
		        "transcheck.repeatedwords.skip.uneditedexactmatches", result.isRepeatedwordsCheckExludeExactMatches()));
		result.setRepeatedwordsCheckExludeContextMatches(config.getBoolean(
		        "transcheck.repeatedwords.skip.uneditedcontextmatches", result.isRepeatedwordsCheckExludeContextMatches()));
		// An absent key keeps the default repeated-word pattern of the fresh instance.
		result.setRepeatedwordsCheckIncludeSubWords(config.getString("transcheck.repeatedwords.include.subwords", result.getRepeatedwordsCheckIncludeSubWords()));
		// Phrase reporting falls back to true.
		result.setRepeatedwordsCheckReportPhrase(config.getBoolean("transcheck.repeatedwords.include.phrases", result.isRepeatedwordsCheckReportPhrase()));
		// Word reporting falls back to true. It is read apart from the pattern, which getString
		// returns whole because the writer turned delimiter parsing off for it.
		result.setRepeatedwordsCheckReportWord(config.getBoolean("transcheck.repeatedwords.include.words", result.isRepeatedwordsCheckReportWord()));

		// Segment-length skip flags fall back to false.
		result.setSegmentlengthCheckExludeExactMatches(config.getBoolean(
				"transcheck.segmentlength.skip.uneditedexactmatches", result.isSegmentlengthCheckExludeExactMatches()));
		result.setSegmentlengthCheckExludeContextMatches(config.getBoolean(
				"transcheck.segmentlength.skip.uneditedcontextmatches", result.isSegmentlengthCheckExludeContextMatches()));
		// Strict character length falls back to false.
		result.setSegmentlengthCheckStrictCharLen(config.getBoolean("transcheck.segmentlength.check.strictcharlen",
				result.isSegmentlengthCheckStrictCharLen()));
		// getInt keeps the default when the key is absent and throws ConversionException on a
		// value it cannot convert to a number.
		result.setSegmentlengthCheckMaxLength(config.getInt("transcheck.segmentlength.maxlen",
				result.getSegmentlengthCheckMaxLength()));
		// Minimum length. With both length keys absent, max and min stay 0.
		result.setSegmentlengthCheckMinLength(config.getInt("transcheck.segmentlength.minlen",
				result.getSegmentlengthCheckMinLength()));
		// Word-expansion switch falls back to false.
		result.setSegmentlengthCheckWordExpansion(config.getBoolean("transcheck.segmentlength.check.wordexpansion",
				result.isSegmentlengthCheckWordExpansion()));
		// getInt returns a stored Integer unchanged, so a -1 written out comes back as -1.
		result.setSegmentlengthCheckMaxPartialWordExpansion(config.getInt("transcheck.segmentlength.word.maxexpansion",
				result.getSegmentlengthCheckMaxPartialWordExpansion()));
		// Falls back to -1.
		result.setSegmentlengthCheckMinPartialWordExpansion(config.getInt("transcheck.segmentlength.word.minexpansion",
				result.getSegmentlengthCheckMinPartialWordExpansion()));
		// Character-expansion switch falls back to false.
		result.setSegmentlengthCheckCharExpansion(config.getBoolean("transcheck.segmentlength.check.charexpansion",
				result.isSegmentlengthCheckCharExpansion()));
		// Falls back to -1.
		result.setSegmentlengthCheckMaxPartialCharExpansion(config.getInt("transcheck.segmentlength.char.maxexpansion",
				result.getSegmentlengthCheckMaxPartialCharExpansion()));
		// Falls back to -1.
		result.setSegmentlengthCheckMinPartialCharExpansion(config.getInt("transcheck.segmentlength.char.minexpansion",
				result.getSegmentlengthCheckMinPartialCharExpansion()));
		// Falls back to true, unlike the other segment-length switches.
		result.setSegmentlengthCheckMaxlenAttribute(config.getBoolean("transcheck.segmentlength.check.maxlenattribute",
				result.isSegmentlengthCheckMaxlenAttribute()));

		// Source-copied skip flags fall back to false.
		result.setSourcecopiedCheckExludeExactMatches(config.getBoolean(
		        "transcheck.sourcecopied.skip.uneditedexactmatches", result.isSourcecopiedCheckExludeExactMatches()));
		result.setSourcecopiedCheckExludeContextMatches(config.getBoolean(
				"transcheck.sourcecopied.skip.uneditedcontextmatches", result.isSourcecopiedCheckExludeContextMatches()));
		// Token skip falls back to false.
		result.setSourcecopiedCheckExludeTokens(config.getBoolean("transcheck.sourcecopied.skip.tokens",
				result.isSourcecopiedCheckExludeTokens()));
		// With the key absent, the default passed is the field's own null, so the token regexp
		// stays null.
		result.setSourcecopiedCheckTokenRegexp(config.getString("transcheck.sourcecopied.tokens.regexp",
				result.getSourcecopiedCheckTokenRegexp()));

		// Spelling skip flags fall back to false.
		result.setSpellingCheckExludeExactMatches(config.getBoolean(
		        "transcheck.spelling.skip.uneditedexactmatches", result.isSpellingCheckExludeExactMatches()));
		result.setSpellingCheckExludeContextMatches(config.getBoolean(
				"transcheck.spelling.skip.uneditedcontextmatches", result.isSpellingCheckExludeContextMatches()));
		// The uppercase, number, URL, email and file-path flags all fall back to true.
		result.setSpellingCheckIgnoreUppercaseWords(config.getBoolean("transcheck.spelling.ignore.uppercasewords",
				result.isSpellingCheckIgnoreUppercaseWords()));
		result.setSpellingCheckIgnoreWordsWithNumbers(config.getBoolean("transcheck.spelling.ignore.numberwords",
				result.isSpellingCheckIgnoreWordsWithNumbers()));
		result.setSpellingCheckIgnoreURL(config.getBoolean("transcheck.spelling.ignore.urls",
				result.isSpellingCheckIgnoreURL()));
		result.setSpellingCheckIgnoreEmailAddresses(config.getBoolean("transcheck.spelling.ignore.emails",
				result.isSpellingCheckIgnoreEmailAddresses()));
		result.setSpellingCheckIgnoreFilePath(config.getBoolean("transcheck.spelling.ignore.filepaths",
				result.isSpellingCheckIgnoreFilePath()));
		// Exact terminology matches fall back to true, and fuzzy ones below to false.
		result.setSpellingCheckIgnoreTerminologyExactMatches(config.getBoolean(
				"transcheck.spelling.ignore.exacttermmatches", result.isSpellingCheckIgnoreTerminologyExactMatches()));
		result.setSpellingCheckIgnoreTerminologyFuzzyMatches(config.getBoolean(
				"transcheck.spelling.ignore.fuzzytermmatches", result.isSpellingCheckIgnoreTerminologyFuzzyMatches()));
		// Untranslatable words fall back to false.
		result.setSpellingCheckIgnoreUntranslatableWords(config.getBoolean(
				"transcheck.spelling.ignore.untranslatablewords", result.isSpellingCheckIgnoreUntranslatableWords()));

		// Tag skip flags fall back to false.
		result.setTagsCheckExludeExactMatches(config
		        .getBoolean("transcheck.tags.skip.uneditedexactmatches", result.isTagsCheckExludeExactMatches()));
		result.setTagsCheckExludeContextMatches(config
				.getBoolean("transcheck.tags.skip.uneditedcontextmatches", result.isTagsCheckExludeContextMatches()));
		// All three formatting flags fall back to true.
		result.setTagCheckNonFormatting(config.getBoolean("transcheck.tags.nonformatting",
				result.isTagCheckNonFormatting()));
		result.setTagCheckSourceFormatting(config.getBoolean("transcheck.tags.sourceformatting",
				result.isTagCheckSourceFormatting()));
		result.setTagCheckTargetFormatting(config.getBoolean("transcheck.tags.targetformatting",
				result.isTagCheckTargetFormatting()));

		// Terminology skip flags fall back to false.
		result.setTermCheckExludeExactMatches(config.getBoolean(
		        "transcheck.terminology.skip.uneditedexactmatches", result.isTermCheckExludeExactMatches()));
		result.setTermCheckExludeContextMatches(config.getBoolean(
				"transcheck.terminology.skip.uneditedcontextmatches", result.isTermCheckExludeContextMatches()));
		// Fuzzy terminology matching falls back to true.
		result.setTermCheckFuzzy(config.getBoolean("transcheck.terminology.fuzzy", result.isTermCheckFuzzy()));
		// the stored key holds the inverted flag
		result.setTermCheckIgnoreCase(
				!config.getBoolean("transcheck.terminology.dontignorecase", !result.isTermCheckIgnoreCase()));
		// Falls back to false.
		result.setTermCheckShowAllSegmentsInReport(config.getBoolean(
				"transcheck.terminology.show.all.segments.in.report", result.isTermCheckShowAllSegmentsInReport()));

		// Unconfirmed skip flags fall back to false.
		result.setUnconfirmedCheckExludeExactMatches(config.getBoolean(
				"transcheck.unconfirmed.skip.uneditedexactmatches", result.isUnconfirmedCheckExludeExactMatches()));
		result.setUnconfirmedCheckExludeContextMatches(config.getBoolean(
				"transcheck.unconfirmed.skip.uneditedcontextmatches", result.isUnconfirmedCheckExludeContextMatches()));

		// State filters: only needstranslation falls back to true.
		result.setUneditedFuzzyCheckIncludeNeedsTranslationState(config.getBoolean("transcheck.uneditedfuzzy.include.needstranslation",
				result.isUneditedFuzzyCheckIncludeNeedsTranslationState()));
		result.setUneditedFuzzyCheckIncludeTranslatedState(config.getBoolean("transcheck.uneditedfuzzy.include.translated",
				result.isUneditedFuzzyCheckIncludeTranslatedState()));
		result.setUneditedFuzzyCheckIncludeReviewedState(config.getBoolean("transcheck.uneditedfuzzy.include.reviewed",
				result.isUneditedFuzzyCheckIncludeReviewedState()));
		result.setUneditedFuzzyCheckIncludeSignedOffState(config.getBoolean("transcheck.uneditedfuzzy.include.signedoff",
				result.isUneditedFuzzyCheckIncludeSignedOffState()));
		// Read with getInt; an absent key keeps the default of 90.
		result.setUneditedFuzzyCheckIgnoreStatesThresholdBelowPercent(config.getInt("transcheck.uneditedfuzzy.threshold",
				result.getUneditedFuzzyCheckIgnoreStatesThresholdBelowPercent()));
		// Threshold switch falls back to false, apart from the threshold value read above.
		result.setUneditedFuzzyCheckEnableThresholdOption(config.getBoolean("transcheck.uneditedfuzzy.threshold.enabled",
				result.isUneditedFuzzyCheckEnableThresholdOption()));

		// MT state filters mirror the fuzzy ones, with the same fallbacks.
		result.setUneditedMTCheckIncludeNeedsTranslationState(config.getBoolean("transcheck.uneditedmt.include.needstranslation",
				result.isUneditedMTCheckIncludeNeedsTranslationState()));
		result.setUneditedMTCheckIncludeTranslatedState(config.getBoolean("transcheck.uneditedmt.include.translated",
				result.isUneditedMTCheckIncludeTranslatedState()));
		result.setUneditedMTCheckIncludeReviewedState(config.getBoolean("transcheck.uneditedmt.include.reviewed",
				result.isUneditedMTCheckIncludeReviewedState()));
		result.setUneditedMTCheckIncludeSignedOffState(config.getBoolean("transcheck.uneditedmt.include.signedoff",
				result.isUneditedMTCheckIncludeSignedOffState()));

		// Untranslatable-text skip flags fall back to false.
		result.setUntranslatableCheckExludeExactMatches(config.getBoolean(
		        "transcheck.untranslatabletext.skip.uneditedexactmatches",
		        result.isUntranslatableCheckExludeExactMatches()));
		result.setUntranslatableCheckExludeContextMatches(config.getBoolean(
				"transcheck.untranslatabletext.skip.uneditedcontextmatches",
				result.isUntranslatableCheckExludeContextMatches()));
		// A List value, or a single String value as a one-element list, replaces the default,
		// which is an empty ArrayList. Elements are not checked to be Strings.
		Object untranslatableWords = config.getProperty("transcheck.untranslatabletext.words");
		// Same List-or-String handling as the forbidden characters, because the writer's list is
		// added entry by entry.
		if (untranslatableWords != null && untranslatableWords instanceof List) {
			// Stores the List from getProperty without copying it.
			result.setUntranslatableCheckUntranslatableWords((List) untranslatableWords);
		} else if (untranslatableWords instanceof String) {
			// A single stored word becomes a new one-element ArrayList.
			List<String> singleWord = new ArrayList<>();
			singleWord.add((String) untranslatableWords);
			result.setUntranslatableCheckUntranslatableWords(singleWord);
		}
		// With no key and no earlier value, the default passed is null and so is the result.
		result.setUntranslatableCheckUntranslatableRegexp(config.getString("transcheck.untranslatabletext.regexp", result.getUntranslatableCheckUntranslatableRegexp()));


		// Untranslated-text skip flags fall back to false.
		result.setUntranslatedCheckExludeExactMatches(config.getBoolean(
		        "transcheck.untranslatedtext.skip.uneditedexactmatches",
		        result.isUntranslatedCheckExludeExactMatches()));
		result.setUntranslatedCheckExludeContextMatches(config.getBoolean(
				"transcheck.untranslatedtext.skip.uneditedcontextmatches",
				result.isUntranslatedCheckExludeContextMatches()));

		// Whitespace skip flags fall back to false.
		result.setWhitespaceCheckExludeExactMatches(config.getBoolean(
		        "transcheck.whitespace.skip.uneditedexactmatches", result.isWhitespaceCheckExludeExactMatches()));
		result.setWhitespaceCheckExludeContextMatches(config.getBoolean("transcheck.whitespace.skip.uneditedcontextmatches", result.isWhitespaceCheckExludeContextMatches()));

		// Smart punctuation skip flags fall back to false.
		result.setSmartpunctuationCheckExludeExactMatches(config.getBoolean("transcheck.smartpunctuation.skip.uneditedexactmatches", result.isSmartpunctuationCheckExludeExactMatches()));
		result.setSmartpunctuationCheckExludeContextMatches(config.getBoolean("transcheck.smartpunctuation.skip.uneditedcontextmatches", result.isSmartpunctuationCheckExludeContextMatches()));
		
		
		// Settings with no key, such as the severity map, the labels and the consistency flags,
		// are left at their defaults in the returned object.
		return result;
	}

	/**
	 * Field initializers double as createConfiguration's defaults for absent keys. Changing an
	 * initializer therefore changes what an empty configuration produces.
	 */
	private boolean										blacklistCheckExludeContextMatches		= false;
	/**
	 * Written under blacklist.skip.uneditedexactmatches. Default false.
	 */
	private boolean										blacklistCheckExludeExactMatches		= false;

	/**
	 * Providers and the extra configuration are transient. Serializers that honor the modifier
	 * leave them out, so they have to be set again on a deserialized instance.
	 */
	private transient BlacklistRepositoriesProvider		blacklistProvider;
	/**
	 * Default true. It is the only capitalization check flag that starts on.
	 */
	private boolean										capitalizationCheckAllCapsMisMatch		= true;
	private boolean										capitalizationCheckExludeContextMatches	= false;
	private boolean										capitalizationCheckExludeExactMatches	= false;
	private boolean										capitalizationCheckFirstWordCase		= false;
	private boolean										capitalizationCheckSourceMismatch		= false;
	private boolean										capitalizationCheckTargetMismatch		= false;
	/**
	 * Extra entries copied over the generated keys in createComponentConfiguration. It may be set
	 * to null, and that case is skipped there.
	 */
	private transient Configuration						configuration							= new BaseConfiguration();
	/**
	 * No component key; read only through its getter.
	 */
	private boolean										doConsistencyCheckSkipEmptyTargets		= false;
	/**
	 * No component key either. The notes check's skip flags are separate fields.
	 */
	private boolean                                     doReportNotes                           = false;
	/**
	 * None of the source and target consistency flags has a component key. Case sensitivity and
	 * punctuation ignoring start true, the rest start false.
	 */
	private boolean										doSourceConsistencyCheckCaseSensitive   = true;
	private boolean										doSourceConsistencyCheckExcludeContextMatches = false;
	private boolean										doSourceConsistencyCheckExcludeExactMatches = false;
	private boolean                                     doSourceConsistencyCheckIgnoreNumbers   = false;
	private boolean                                     doSourceConsistencyCheckIgnoreTags      = false;
	private boolean                                     doSourceConsistencyCheckIgnoreWhitespace      = false;
	private boolean										doSourceConsistencyCheckIgnorePunctuation = true;
	/**
	 * Target-side mirror of the source flags above, with the same defaults.
	 */
	private boolean										doTargetConsistencyCheckCaseSensitive   = true;
	private boolean										doTargetConsistencyCheckExcludeContextMatches = false;
	private boolean										doTargetConsistencyCheckExcludeExactMatches = false;
	private boolean                                     doTargetConsistencyCheckIgnoreNumbers   = false;
	private boolean                                     doTargetConsistencyCheckIgnoreTags      = false;
	private boolean                                     doTargetConsistencyCheckIgnoreWhitespace      = false;
	private boolean										doTargetConsistencyCheckIgnorePunctuation = true;
	/**
	 * The diff highlight options start null and have no component key, so callers of their getters
	 * must allow for null.
	 */
	private TransCheckDiffHighlightOption               editedContextCheckDiffHighlight         = null;
	private TransCheckDiffHighlightOption               editedExactCheckDiffHighlight           = null;
	private TransCheckDiffHighlightOption               editedSourceCheckDiffHighlight          = null;
	private boolean										emptytargetCheckExludeContextMatches	= false;
	private boolean										emptytargetCheckExludeExactMatches		= false;
	private boolean										forbiddencharsCheckExludeContextMatches	= false;
	private boolean										forbiddencharsCheckExludeExactMatches	= false;
	/**
	 * Null by default, unlike the untranslatable word list, which starts empty. Callers of the
	 * getter must allow for null.
	 */
	private List<String>								forbiddencharsCheckForbiddenChars;
	private transient GlossaryRepositoriesProvider		glossaryProvider;
	/**
	 * No component key; default false.
	 */
	private boolean										hideMachineTranslationScore				= false;
	private boolean										mistranslatedCheckExludeContextMatches  = false;
	private boolean										mistranslatedCheckExludeExactMatches    = false;
	private boolean										mistranslatedCheckSuppressNoise			= false;
	/**
	 * Null until set, or until restored from transcheck.mistranslated.config.
	 */
	private MistranslationConfig						mistranslationCheckConfig				= null;
	private boolean										notesCheckExludeContextMatches			= false;
	private boolean										notesCheckExludeExactMatches			= false;
	private boolean										numberCheckExludeContextMatches			= false;
	private boolean										numberCheckExludeExactMatches			= false;
	/**
	 * Number check defaults: dash handling, leading-zero handling and separators start true,
	 * mathematical signs false.
	 */
	private boolean										numberCheckNumbersIncludeDash			= true;
	private boolean										numberCheckMathematicalSigns			= false;
	private boolean										numberCheckIgnoreLeadingZeros			= true;
	private boolean										numberCheckEnableSeparators				= true;
	/**
	 * Built from a new NumberCheckSeparatorsConfig for each TransCheckConfig instance. Of the
	 * number settings, only this object has a component key. The number-to-text map and its enable
	 * flag have none.
	 */
	private NumberCheckSeparatorsConfig					numberCheckSeparatorsConfig 			= (new NumberCheckSeparatorsConfig()).getDefaultNumberCheckSeparatorsConfig();
	private boolean										numberCheckEnableNumberToTextMap		= true;
	/**
	 * Built for each instance from a new NumberCheckNumberToTextMap's default method.
	 */
	private NumberCheckNumberToTextMap					numberCheckNumberToTextMap				= (new NumberCheckNumberToTextMap()).getDefaultNumberCheckNumberToTextMap();
	private LinkedHashMap<String, String> 				numberCheckDigitMap         = null;
	/**
	 * Punctuation flags all start false.
	 */
	private boolean										punctuationCheckDoublePunctuation		= false;
	private boolean										punctuationCheckExludeContextMatches	= false;
	private boolean										punctuationCheckExludeExactMatches		= false;
	/**
	 * The initializer runs per instance, so each config starts with its own map.
	 */
	private LinkedHashMap<String, String>				punctuationCheckPunctuationMap			= getDefaultPunctuationMap();
	private boolean										repeatedwordsCheckExludeContextMatches	= false;
	private boolean										repeatedwordsCheckExludeExactMatches	= false;
	/**
	 * Phrase and word reporting both start on.
	 */
	private boolean										repeatedwordsCheckReportPhrase			= true;
	private boolean										repeatedwordsCheckReportWord			= true;
	/**
	 * No component key, and createConfiguration does not read it. Default true.
	 */
	private boolean 									ignoreTagContent						= true;
	/**
	 * Default pattern: a run of 2 to 20 word characters with an optional trailing space is
	 * captured, then the same capture must repeat 3 to 10 more times. "lalalala" matches: the
	 * group is "la", followed by three repeats. "lalala" does not, having only two repeats.
	 */
	private String										repeatedwordsCheckIncludeSubWords       = "(\\w{2,20} ?)\\1{3,10}";
	/**
	 * Has no component key; it is read only through its getter.
	 */
	private int                                     	segmentBatchSize                        = 1000;
	/**
	 * Of the segment-length switches, only maxlenattribute starts true.
	 */
	private boolean										segmentlengthCheckCharExpansion			= false;
	private boolean										segmentlengthCheckExludeContextMatches	= false;
	private boolean										segmentlengthCheckExludeExactMatches	= false;
	/**
	 * Lengths default to 0 and the four expansion limits to -1. All are written as Integer and
	 * read back with getInt.
	 */
	private int											segmentlengthCheckMaxLength				= 0;
	private int											segmentlengthCheckMaxPartialCharExpansion = -1;
	private int											segmentlengthCheckMaxPartialWordExpansion = -1;
	private boolean										segmentlengthCheckMaxlenAttribute		= true;
	private int											segmentlengthCheckMinLength				= 0;
	private int											segmentlengthCheckMinPartialCharExpansion = -1;
	private int											segmentlengthCheckMinPartialWordExpansion = -1;
	private boolean										segmentlengthCheckStrictCharLen			= false;
	private boolean										segmentlengthCheckWordExpansion			= false;
	private boolean										smartpunctuationCheckExludeContextMatches = false;
	private boolean										smartpunctuationCheckExludeExactMatches	= false;
	/**
	 * No component key; default false.
	 */
	private boolean										sortSegments							= false;
	/**
	 * No component key. It starts null like the other diff highlight options.
	 */
	private TransCheckDiffHighlightOption               sourceConsistencyCheckDiffHighlight     = null;
	private boolean										sourcecopiedCheckExludeContextMatches	= false;
	private boolean										sourcecopiedCheckExludeExactMatches		= false;
	private boolean										sourcecopiedCheckExludeTokens			= false;
	/**
	 * No initializer, so null until set. createConfiguration keeps null when the key is absent.
	 */
	private String										sourcecopiedCheckTokenRegexp;
	private transient SpellCheckRepositoriesProvider	spellcheckProvider;
	private boolean										spellingCheckExludeContextMatches		= false;
	private boolean										spellingCheckExludeExactMatches			= false;
	/**
	 * Spelling ignore flags: six start true, while fuzzy terminology matches and untranslatable
	 * words start false.
	 */
	private boolean										spellingCheckIgnoreUppercaseWords		= true;
	private boolean										spellingCheckIgnoreWordsWithNumbers		= true;
	private boolean										spellingCheckIgnoreURL					= true;
	private boolean										spellingCheckIgnoreEmailAddresses		= true;
	private boolean										spellingCheckIgnoreFilePath				= true;
	private boolean										spellingCheckIgnoreTerminologyExactMatches	= true;
	private boolean										spellingCheckIgnoreTerminologyFuzzyMatches	= false;
	private boolean										spellingCheckIgnoreUntranslatableWords	= false;
	/**
	 * All three tag formatting flags start true.
	 */
	private boolean										tagCheckNonFormatting					= true;
	private boolean										tagCheckSourceFormatting				= true;
	private boolean										tagCheckTargetFormatting				= true;
	private boolean										tagsCheckExludeContextMatches			= false;
	private boolean										tagsCheckExludeExactMatches				= false;
	private TransCheckDiffHighlightOption               targetConsistencyCheckDiffHighlight     = null;
	private boolean										termCheckExludeContextMatches			= false;
	private boolean										termCheckExludeExactMatches				= false;
	/**
	 * Fuzzy terminology matching starts on.
	 */
	private boolean										termCheckFuzzy							= true;
	private boolean										termCheckIgnoreCase						= true;
	private boolean 									termCheckShowAllSegmentsInReport 		= false;
	private boolean 									unconfirmedCheckExludeContextMatches 	= false;
	private boolean 									unconfirmedCheckExludeExactMatches		= false;
	private boolean										untranslatableCheckExludeContextMatches	= false;
	/**
	 * Unedited-fuzzy filters start with only the needs-translation state included.
	 */
	private boolean										uneditedFuzzyCheckIncludeNeedsTranslationState	= true;
	private boolean										uneditedFuzzyCheckIncludeTranslatedState		= false;
	private boolean										uneditedFuzzyCheckIncludeReviewedState			= false;
	private boolean										uneditedFuzzyCheckIncludeSignedOffState			= false;
	/**
	 * Default 90, with the threshold option itself off by default.
	 */
	private int											uneditedFuzzyCheckIgnoreStatesThresholdBelowPercent = 90;
	/**
	 * Starts off, so the default 90 above is written to the component while this switch is false.
	 */
	private boolean										uneditedFuzzyCheckEnableThresholdOption = false;
	/**
	 * MT filters start the same way as the fuzzy ones.
	 */
	private boolean										uneditedMTCheckIncludeNeedsTranslationState	= true;
	private boolean										uneditedMTCheckIncludeTranslatedState		= false;
	private boolean										uneditedMTCheckIncludeReviewedState			= false;
	private boolean										uneditedMTCheckIncludeSignedOffState		= false;

	/**
	 * Exact-match skip flag for untranslatable text, default false. It is declared apart from its
	 * context-match twin.
	 */
	private boolean										untranslatableCheckExludeExactMatches	= false;
	/**
	 * No initializer, so null until set. The writer stores it as is, and the reader keeps null
	 * when the key is absent.
	 */
	private String										untranslatableCheckUntranslatableRegexp;
	/**
	 * A fresh empty list for each instance. createConfiguration replaces it only when the key
	 * holds a List or a String.
	 */
	private List<String>								untranslatableCheckUntranslatableWords 	= new ArrayList<>();
	/**
	 * Untranslated-text skip flags, default false.
	 */
	private boolean										untranslatedCheckExludeContextMatches	= false;
	private boolean										untranslatedCheckExludeExactMatches		= false;
	/**
	 * Starts empty. No key carries labels into the component configuration.
	 */
	private Map<ValidationCheckType, String> 			validationCheckLabels 					= new HashMap<>();
	/**
	 * The insertion order of this map is the order in which check types iterate; see
	 * getDefaultValidationChecks.
	 */
	private LinkedHashMap<ValidationCheckType, ValidationResultType> validationChecks 				= getDefaultValidationChecks();
    /**
     * No component key; starts true.
     */
    private boolean                                     whitespaceCheckDoubleWhitespace         = true;
	/**
	 * Whitespace skip flags, default false.
	 */
	private boolean										whitespaceCheckExludeContextMatches	    = false;
	private boolean										whitespaceCheckExludeExactMatches	    = false;

	/**
	 * LinkedHashMap allows null keys and values, so neither argument is checked. If the map was
	 * set to null through the LinkedHashMap overload, this call throws NullPointerException.
	 */
	public void addValidationCheck(ValidationCheckType type, ValidationResultType severity) {
		// A type already present keeps its place in iteration order and only has its severity
		// replaced. A new type is appended after all existing ones.
		this.validationChecks.put(type, severity);
	}

	/**
	 * Null until setBlacklistProvider runs. createComponentConfiguration writes it to
	 * transcheck.blacklist.provider.
	 */
	public BlacklistRepositoriesProvider getBlacklistProvider() {
		return this.blacklistProvider;
	}

	/**
	 * Starts as an empty BaseConfiguration and is returned live, so keys added to it are copied
	 * over the generated ones by createComponentConfiguration.
	 */
	public Configuration getConfiguration() {
		return this.configuration;
	}

	/**
	 * Maps each of five marks to itself, kept in insertion order. Called from a field initializer,
	 * so it must not read instance fields. Fields declared after punctuationCheckPunctuationMap
	 * still hold their zero values when it runs.
	 */
	private LinkedHashMap<String, String> getDefaultPunctuationMap() {
		// A LinkedHashMap keeps the five marks in the order they are put.
		LinkedHashMap<String, String> result = new LinkedHashMap<>();
		result.put(".", ".");
		result.put(",", ",");
		result.put("?", "?");
		result.put(":", ":");
		result.put("!", "!");
		return result;
	}

	/**
	 * Default severity per check type, in insertion order. Every type is WARNING except CHECKTAGS,
	 * which is ERROR. It also runs from a field initializer, so it must not read instance fields
	 * either. Each instance gets its own map, so addValidationCheck on one config leaves others
	 * untouched.
	 */
	private LinkedHashMap<ValidationCheckType, ValidationResultType> getDefaultValidationChecks() {
		// The insertion order below is the iteration order callers see. It adds 31 entries.
		LinkedHashMap<ValidationCheckType, ValidationResultType> result = new LinkedHashMap<>();
		result.put(ValidationCheckType.CHECKBLACKLIST, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKCAPITALIZATION, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKDIGITMISMATCH, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKEDITEDCONTEXT, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKEDITEDEXACT, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKEDITEDSOURCE, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKEMPTYTARGET, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKFORBIDDENCHARS, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKMISTRANSLATED, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKNOTES, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKPARAGRAPHLENGTH, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKPUNCTUATION, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKREPEATEDWORDS, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKSEGMENTLENGTH, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKSOURCECOPIEDTOTARGET, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKSPELLING, ValidationResultType.WARNING);
		// The only entry set to ERROR.
		result.put(ValidationCheckType.CHECKTAGS, ValidationResultType.ERROR);
		result.put(ValidationCheckType.CHECKTERMINOLOGY, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKTRACKCHANGES, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKUNCONFIRMED, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKUNEDITEDALIGNED, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKUNEDITEDCLIENTPROVIDED, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKUNEDITEDEXACT, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKUNEDITEDFUZZY, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKUNEDITEDMT, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKUNTRANSLATABLE, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKUNTRANSLATED, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKWHITESPACE, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKSMARTPUNCTUATION, ValidationResultType.WARNING);
		result.put(ValidationCheckType.CHECKSOURCECONSISTENCY, ValidationResultType.WARNING);
		// Added last, so in a default config the two consistency types come after all the others.
		result.put(ValidationCheckType.CHECKTARGETCONSISTENCY, ValidationResultType.WARNING);
		return result;
	}

    /**
     * Null unless set; no component key.
     */
    public TransCheckDiffHighlightOption getEditedContextCheckDiffHighlight() {
        return editedContextCheckDiffHighlight;
    }

    /**
     * Null unless set; no component key.
     */
    public TransCheckDiffHighlightOption getEditedExactCheckDiffHighlight() {
        return editedExactCheckDiffHighlight;
    }

    /**
     * Null unless set; no component key.
     */
    public TransCheckDiffHighlightOption getEditedSourceCheckDiffHighlight() {
        return editedSourceCheckDiffHighlight;
    }

	/**
	 * Returns the stored list itself, not a copy, so changes through it change this config. May be
	 * null.
	 */
	public List<String> getForbiddencharsCheckForbiddenChars() {
		return this.forbiddencharsCheckForbiddenChars;
	}

	/**
	 * Null until set. Written under transcheck.terminology.provider.
	 */
	public GlossaryRepositoriesProvider getGlossaryProvider() {
		return this.glossaryProvider;
	}

	/**
	 * Null unless set or restored. Returned by reference.
	 */
	public MistranslationConfig getMistranslationCheckConfig() {
		return this.mistranslationCheckConfig;
	}

	/**
	 * Returns the live map, so changes through it change this config.
	 */
	public LinkedHashMap<String, String> getPunctuationCheckPunctuationMap() {
		return this.punctuationCheckPunctuationMap;
	}

	/**
	 * The default pattern unless replaced. The writer stores it with delimiter parsing off, so any
	 * commas in it survive.
	 */
	public String getRepeatedwordsCheckIncludeSubWords() {
		return this.repeatedwordsCheckIncludeSubWords;
	}

	/**
	 * Default 1000. No component key carries it.
	 */
	public int getSegmentBatchSize() {
		return segmentBatchSize;
	}

	/**
	 * Default 0. Written as transcheck.segmentlength.maxlen.
	 */
	public int getSegmentlengthCheckMaxLength() {
		return this.segmentlengthCheckMaxLength;
	}

	/**
	 * Default -1. Written under char.maxexpansion.
	 */
	public int getSegmentlengthCheckMaxPartialCharExpansion() {
		return this.segmentlengthCheckMaxPartialCharExpansion;
	}

	/**
	 * Default -1. Written under word.maxexpansion.
	 */
	public int getSegmentlengthCheckMaxPartialWordExpansion() {
		return this.segmentlengthCheckMaxPartialWordExpansion;
	}

	/**
	 * Default 0. Written as transcheck.segmentlength.minlen.
	 */
	public int getSegmentlengthCheckMinLength() {
		return this.segmentlengthCheckMinLength;
	}

	/**
	 * Default -1. Written under char.minexpansion.
	 */
	public int getSegmentlengthCheckMinPartialCharExpansion() {
		return this.segmentlengthCheckMinPartialCharExpansion;
	}

	/**
	 * Default -1. Written under word.minexpansion.
	 */
	public int getSegmentlengthCheckMinPartialWordExpansion() {
		return this.segmentlengthCheckMinPartialWordExpansion;
	}

	/**
	 * Null unless set; no component key.
	 */
	public TransCheckDiffHighlightOption getSourceConsistencyCheckDiffHighlight() {
        return sourceConsistencyCheckDiffHighlight;
    }

    /**
     * Null until set. Written under sourcecopied.tokens.regexp.
     */
    public String getSourcecopiedCheckTokenRegexp() {
		return this.sourcecopiedCheckTokenRegexp;
	}

	/**
	 * Null until set. Written under transcheck.spelling.provider.
	 */
	public SpellCheckRepositoriesProvider getSpellcheckProvider() {
		return this.spellcheckProvider;
	}
	
	/**
	 * Null unless set; no component key.
	 */
	public TransCheckDiffHighlightOption getTargetConsistencyCheckDiffHighlight() {
        return targetConsistencyCheckDiffHighlight;
    }

    /**
     * Default 90. Written as transcheck.uneditedfuzzy.threshold.
     */
    public int getUneditedFuzzyCheckIgnoreStatesThresholdBelowPercent() {
		return uneditedFuzzyCheckIgnoreStatesThresholdBelowPercent;
	}

	/**
	 * Null until set. Written under untranslatabletext.regexp.
	 */
	public String getUntranslatableCheckUntranslatableRegexp() {
		return this.untranslatableCheckUntranslatableRegexp;
	}

	/**
	 * Returns the live list, by default an empty ArrayList.
	 */
	public List<String> getUntranslatableCheckUntranslatableWords() {
		return this.untranslatableCheckUntranslatableWords;
	}
	
	/**
	 * Returns the live map, so changes through it change this config.
	 */
	public Map<ValidationCheckType, String> getValidationCheckLabels() {
		return this.validationCheckLabels;
	}

	/**
	 * Returns the live map. Changes through it bypass addValidationCheck but have the same effect.
	 */
	public LinkedHashMap<ValidationCheckType, ValidationResultType> getValidationChecks() {
		return this.validationChecks;
	}

	/**
	 * Written under transcheck.blacklist.skip.uneditedcontextmatches.
	 */
	public boolean isBlacklistCheckExludeContextMatches() {
		return this.blacklistCheckExludeContextMatches;
	}

	/**
	 * Written under transcheck.blacklist.skip.uneditedexactmatches.
	 */
	public boolean isBlacklistCheckExludeExactMatches() {
		return this.blacklistCheckExludeExactMatches;
	}

	/**
	 * Written under capitalization.check.allcapsmismatch. Default true.
	 */
	public boolean isCapitalizationCheckAllCapsMisMatch() {
		return this.capitalizationCheckAllCapsMisMatch;
	}

	/**
	 * Written under capitalization.skip.uneditedcontextmatches.
	 */
	public boolean isCapitalizationCheckExludeContextMatches() {
		return this.capitalizationCheckExludeContextMatches;
	}

	/**
	 * Written under capitalization.skip.uneditedexactmatches.
	 */
	public boolean isCapitalizationCheckExludeExactMatches() {
		return this.capitalizationCheckExludeExactMatches;
	}

	/**
	 * Written under capitalization.check.firstwordcasediff.
	 */
	public boolean isCapitalizationCheckFirstWordCase() {
		return this.capitalizationCheckFirstWordCase;
	}

	/**
	 * Written under capitalization.check.sourcecapitalizationmismatch.
	 */
	public boolean isCapitalizationCheckSourceMismatch() {
		return this.capitalizationCheckSourceMismatch;
	}

	/**
	 * Written under capitalization.check.targetcapitalizationmismatch.
	 */
	public boolean isCapitalizationCheckTargetMismatch() {
		return this.capitalizationCheckTargetMismatch;
	}
	
	/**
	 * No component key. Default false.
	 */
	public boolean isDoConsistencyCheckSkipEmptyTargets() {
		return this.doConsistencyCheckSkipEmptyTargets;
	}

	/**
	 * No component key. Default false.
	 */
	public boolean isDoReportNotes() {
		return this.doReportNotes;
	}
	
	/**
	 * No component key. Default true.
	 */
	public boolean isDoSourceConsistencyCheckCaseSensitive() {
		return doSourceConsistencyCheckCaseSensitive;
	}
	
	/**
	 * No component key. Default false.
	 */
	public boolean isDoSourceConsistencyCheckExcludeContextMatches() {
		return doSourceConsistencyCheckExcludeContextMatches;
	}

	/**
	 * No component key. Default false.
	 */
	public boolean isDoSourceConsistencyCheckExcludeExactMatches() {
		return doSourceConsistencyCheckExcludeExactMatches;
	}
	
	/**
	 * No component key. Default false.
	 */
	public boolean isDoSourceConsistencyCheckIgnoreNumbers() {
		return doSourceConsistencyCheckIgnoreNumbers;
	}
	
	/**
	 * No component key. Default false.
	 */
	public boolean isDoSourceConsistencyCheckIgnoreTags() {
		return doSourceConsistencyCheckIgnoreTags;
	}

	/**
	 * No component key. Default false.
	 */
	public boolean isDoSourceConsistencyCheckIgnoreWhitespace() {
		return doSourceConsistencyCheckIgnoreWhitespace;
	}
	
	/**
	 * No component key. Default true.
	 */
	public boolean isDoSourceConsistencyCheckIgnorePunctuation() {
		return doSourceConsistencyCheckIgnorePunctuation;
	}
	
	/**
	 * No component key. Default true.
	 */
	public boolean isDoTargetConsistencyCheckCaseSensitive() {
		return doTargetConsistencyCheckCaseSensitive;
	}
	
	/**
	 * No component key. Default false.
	 */
	public boolean isDoTargetConsistencyCheckExcludeContextMatches() {
		return doTargetConsistencyCheckExcludeContextMatches;
	}

	/**
	 * No component key. Default false.
	 */
	public boolean isDoTargetConsistencyCheckExcludeExactMatches() {
		return doTargetConsistencyCheckExcludeExactMatches;
	}
	
	/**
	 * No component key. Default false.
	 */
	public boolean isDoTargetConsistencyCheckIgnoreNumbers() {
		return doTargetConsistencyCheckIgnoreNumbers;
	}
	
	/**
	 * No component key. Default true.
	 */
	public boolean isDoTargetConsistencyCheckIgnorePunctuation() {
		return doTargetConsistencyCheckIgnorePunctuation;
	}

	/**
	 * No component key. Default false.
	 */
	public boolean isDoTargetConsistencyCheckIgnoreTags() {
		return doTargetConsistencyCheckIgnoreTags;
	}

	/**
	 * No component key. Default false.
	 */
	public boolean isDoTargetConsistencyCheckIgnoreWhitespace() {
		return doTargetConsistencyCheckIgnoreWhitespace;
	}
	
	/**
	 * Written under emptytarget.skip.uneditedcontextmatches.
	 */
	public boolean isEmptytargetCheckExludeContextMatches() {
		return this.emptytargetCheckExludeContextMatches;
	}

	/**
	 * Written under emptytarget.skip.uneditedexactmatches.
	 */
	public boolean isEmptytargetCheckExludeExactMatches() {
		return this.emptytargetCheckExludeExactMatches;
	}

	/**
	 * Written under forbiddenchars.skip.uneditedcontextmatches.
	 */
	public boolean isForbiddencharsCheckExludeContextMatches() {
		return this.forbiddencharsCheckExludeContextMatches;
	}

	/**
	 * Written under forbiddenchars.skip.uneditedexactmatches.
	 */
	public boolean isForbiddencharsCheckExludeExactMatches() {
		return this.forbiddencharsCheckExludeExactMatches;
	}
	
	/**
	 * No component key. Default false.
	 */
	public boolean isHideMachineTranslationScore() {
		return this.hideMachineTranslationScore;
	}
	
	/**
	 * No component key. Default true.
	 */
	public boolean isIgnoreTagContent() {
		return this.ignoreTagContent;
	}

	/**
	 * Written under mistranslatedtext.skip.uneditedcontextmatches.
	 */
	public boolean isMistranslatedCheckExludeContextMatches() {
		return this.mistranslatedCheckExludeContextMatches;
	}

	/**
	 * Written under mistranslatedtext.skip.uneditedexactmatches.
	 */
	public boolean isMistranslatedCheckExludeExactMatches() {
		return this.mistranslatedCheckExludeExactMatches;
	}

	/**
	 * Written under mistranslatedtext.suppressnoise.
	 */
	public boolean isMistranslatedCheckSuppressNoise() {
		return this.mistranslatedCheckSuppressNoise;
	}

	/**
	 * Written under notes.skip.uneditedcontextmatches.
	 */
	public boolean isNotesCheckExludeContextMatches() {
		return this.notesCheckExludeContextMatches;
	}

	/**
	 * Written under notes.skip.uneditedexactmatches.
	 */
	public boolean isNotesCheckExludeExactMatches() {
		return this.notesCheckExludeExactMatches;
	}

	/**
	 * Written under numbers.skip.uneditedcontextmatches.
	 */
	public boolean isNumberCheckExludeContextMatches() {
		return this.numberCheckExludeContextMatches;
	}

	/**
	 * Written under numbers.skip.uneditedexactmatches.
	 */
	public boolean isNumberCheckExludeExactMatches() {
		return this.numberCheckExludeExactMatches;
	}

	/**
	 * Written under numbers.numbersincludedash. Default true.
	 */
	public boolean isNumberCheckNumbersIncludeDash() {
		return this.numberCheckNumbersIncludeDash;
	}

	/**
	 * Written under numbers.enablemathsigns. Default false.
	 */
	public boolean isNumberCheckMathematicalSigns() {
		return this.numberCheckMathematicalSigns;
	}

	/**
	 * Written under numbers.numbersignoreleadingzeros. Default true.
	 */
	public boolean isNumberCheckIgnoreLeadingZeros() {
		return this.numberCheckIgnoreLeadingZeros;
	}

	/**
	 * Written under numbers.enable.separators. Default true.
	 */
	public boolean isNumberCheckEnableSeparators() {
		return this.numberCheckEnableSeparators;
	}

	/**
	 * The initializer's default object unless the setter or createConfiguration replaced it.
	 */
	public NumberCheckSeparatorsConfig getNumberCheckSeparatorsConfig() {
		return this.numberCheckSeparatorsConfig;
	}

	/**
	 * No component key. Default true.
	 */
	public boolean isNumberCheckEnableNumberToTextMap() {
		return this.numberCheckEnableNumberToTextMap;
	}

	/**
	 * Returned by reference. No component key.
	 */
	public NumberCheckNumberToTextMap getNumberCheckNumberToTextMap() {
		return this.numberCheckNumberToTextMap;
	}

	/**
	 * Written under punctuation.check.doublepunctuation.
	 */
	public boolean isPunctuationCheckDoublePunctuation() {
		return this.punctuationCheckDoublePunctuation;
	}

	/**
	 * Written under punctuation.skip.uneditedcontextmatches.
	 */
	public boolean isPunctuationCheckExludeContextMatches() {
		return this.punctuationCheckExludeContextMatches;
	}

	/**
	 * Written under punctuation.skip.uneditedexactmatches.
	 */
	public boolean isPunctuationCheckExludeExactMatches() {
		return this.punctuationCheckExludeExactMatches;
	}
	
	/**
	 * Written under repeatedwords.skip.uneditedcontextmatches.
	 */
	public boolean isRepeatedwordsCheckExludeContextMatches() {
		return this.repeatedwordsCheckExludeContextMatches;
	}

	/**
	 * Written under repeatedwords.skip.uneditedexactmatches.
	 */
	public boolean isRepeatedwordsCheckExludeExactMatches() {
		return this.repeatedwordsCheckExludeExactMatches;
	}

	/**
	 * Written under repeatedwords.include.phrases. Default true.
	 */
	public boolean isRepeatedwordsCheckReportPhrase() {
		return this.repeatedwordsCheckReportPhrase;
	}
	
	/**
	 * Written under repeatedwords.include.words. Default true.
	 */
	public boolean isRepeatedwordsCheckReportWord() {
		return this.repeatedwordsCheckReportWord;
	}
	
	/**
	 * Written under segmentlength.check.charexpansion.
	 */
	public boolean isSegmentlengthCheckCharExpansion() {
		return this.segmentlengthCheckCharExpansion;
	}

	/**
	 * Written under segmentlength.skip.uneditedcontextmatches.
	 */
	public boolean isSegmentlengthCheckExludeContextMatches() {
		return this.segmentlengthCheckExludeContextMatches;
	}

	/**
	 * Written under segmentlength.skip.uneditedexactmatches.
	 */
	public boolean isSegmentlengthCheckExludeExactMatches() {
		return this.segmentlengthCheckExludeExactMatches;
	}

	/**
	 * Written under segmentlength.check.maxlenattribute. Default true.
	 */
	public boolean isSegmentlengthCheckMaxlenAttribute() {
		return this.segmentlengthCheckMaxlenAttribute;
	}

	/**
	 * Written under segmentlength.check.strictcharlen.
	 */
	public boolean isSegmentlengthCheckStrictCharLen() {
		return this.segmentlengthCheckStrictCharLen;
	}
	
	/**
	 * Written under segmentlength.check.wordexpansion.
	 */
	public boolean isSegmentlengthCheckWordExpansion() {
		return this.segmentlengthCheckWordExpansion;
	}

	/**
	 * Written under smartpunctuation.skip.uneditedcontextmatches.
	 */
	public boolean isSmartpunctuationCheckExludeContextMatches() {
		return this.smartpunctuationCheckExludeContextMatches;
	}

	/**
	 * Written under smartpunctuation.skip.uneditedexactmatches.
	 */
	public boolean isSmartpunctuationCheckExludeExactMatches() {
		return this.smartpunctuationCheckExludeExactMatches;
	}
	
	/**
	 * No component key. Default false.
	 */
	public boolean isSortSegments() {
		return this.sortSegments;
	}
	
	/**
	 * Written under sourcecopied.skip.uneditedcontextmatches.
	 */
	public boolean isSourcecopiedCheckExludeContextMatches() {
		return this.sourcecopiedCheckExludeContextMatches;
	}

	/**
	 * Written under sourcecopied.skip.uneditedexactmatches.
	 */
	public boolean isSourcecopiedCheckExludeExactMatches() {
		return this.sourcecopiedCheckExludeExactMatches;
	}

	/**
	 * Written under sourcecopied.skip.tokens.
	 */
	public boolean isSourcecopiedCheckExludeTokens() {
		return this.sourcecopiedCheckExludeTokens;
	}

	/**
	 * Written under spelling.skip.uneditedcontextmatches.
	 */
	public boolean isSpellingCheckExludeContextMatches() {
		return this.spellingCheckExludeContextMatches;
	}

	/**
	 * Written under spelling.skip.uneditedexactmatches.
	 */
	public boolean isSpellingCheckExludeExactMatches() {
		return this.spellingCheckExludeExactMatches;
	}

	/**
	 * Written under spelling.ignore.emails. Default true.
	 */
	public boolean isSpellingCheckIgnoreEmailAddresses() {
		return this.spellingCheckIgnoreEmailAddresses;
	}

	/**
	 * Written under spelling.ignore.filepaths. Default true.
	 */
	public boolean isSpellingCheckIgnoreFilePath() {
		return this.spellingCheckIgnoreFilePath;
	}

	/**
	 * Written under spelling.ignore.exacttermmatches. Default true.
	 */
	public boolean isSpellingCheckIgnoreTerminologyExactMatches() {
		return this.spellingCheckIgnoreTerminologyExactMatches;
	}

	/**
	 * Written under spelling.ignore.fuzzytermmatches. Default false.
	 */
	public boolean isSpellingCheckIgnoreTerminologyFuzzyMatches() {
		return this.spellingCheckIgnoreTerminologyFuzzyMatches;
	}

	/**
	 * Written under spelling.ignore.untranslatablewords. Default false.
	 */
	public boolean isSpellingCheckIgnoreUntranslatableWords() {
		return this.spellingCheckIgnoreUntranslatableWords;
	}

	/**
	 * Written under spelling.ignore.uppercasewords. Default true.
	 */
	public boolean isSpellingCheckIgnoreUppercaseWords() {
		return this.spellingCheckIgnoreUppercaseWords;
	}

	/**
	 * Written under spelling.ignore.urls. Default true.
	 */
	public boolean isSpellingCheckIgnoreURL() {
		return this.spellingCheckIgnoreURL;
	}

	/**
	 * Written under spelling.ignore.numberwords. Default true.
	 */
	public boolean isSpellingCheckIgnoreWordsWithNumbers() {
		return this.spellingCheckIgnoreWordsWithNumbers;
	}

	/**
	 * Written under tags.nonformatting. Default true.
	 */
	public boolean isTagCheckNonFormatting() {
		return this.tagCheckNonFormatting;
	}

	/**
	 * Written under tags.sourceformatting. Default true.
	 */
	public boolean isTagCheckSourceFormatting() {
		return this.tagCheckSourceFormatting;
	}

	/**
	 * Written under tags.targetformatting. Default true.
	 */
	public boolean isTagCheckTargetFormatting() {
		return this.tagCheckTargetFormatting;
	}

	/**
	 * Written under tags.skip.uneditedcontextmatches.
	 */
	public boolean isTagsCheckExludeContextMatches() {
		return this.tagsCheckExludeContextMatches;
	}

	/**
	 * Written under tags.skip.uneditedexactmatches.
	 */
	public boolean isTagsCheckExludeExactMatches() {
		return this.tagsCheckExludeExactMatches;
	}

	/**
	 * Written under terminology.skip.uneditedcontextmatches.
	 */
	public boolean isTermCheckExludeContextMatches() {
		return this.termCheckExludeContextMatches;
	}

	/**
	 * Written under terminology.skip.uneditedexactmatches.
	 */
	public boolean isTermCheckExludeExactMatches() {
		return this.termCheckExludeExactMatches;
	}

	/**
	 * Written under terminology.fuzzy. Default true.
	 */
	public boolean isTermCheckFuzzy() {
		return this.termCheckFuzzy;
	}

	/**
	 * Negated before writing. For example, false here is written as dontignorecase=true, and
	 * createConfiguration turns that back into false.
	 */
	public boolean isTermCheckIgnoreCase() {
		return this.termCheckIgnoreCase;
	}

	/**
	 * Written under terminology.show.all.segments.in.report.
	 */
	public boolean isTermCheckShowAllSegmentsInReport() {
		return this.termCheckShowAllSegmentsInReport;
	}

	/**
	 * Written under unconfirmed.skip.uneditedcontextmatches.
	 */
	public boolean isUnconfirmedCheckExludeContextMatches() {
		return unconfirmedCheckExludeContextMatches;
	}

	/**
	 * Written under unconfirmed.skip.uneditedexactmatches.
	 */
	public boolean isUnconfirmedCheckExludeExactMatches() {
		return unconfirmedCheckExludeExactMatches;
	}

	/**
	 * Written under uneditedfuzzy.threshold.enabled. Default false.
	 */
	public boolean isUneditedFuzzyCheckEnableThresholdOption() {
		return uneditedFuzzyCheckEnableThresholdOption;
	}
	
	/**
	 * Written under uneditedfuzzy.include.needstranslation. Default true.
	 */
	public boolean isUneditedFuzzyCheckIncludeNeedsTranslationState() {
		return uneditedFuzzyCheckIncludeNeedsTranslationState;
	}

	/**
	 * Written under uneditedfuzzy.include.reviewed.
	 */
	public boolean isUneditedFuzzyCheckIncludeReviewedState() {
		return uneditedFuzzyCheckIncludeReviewedState;
	}

	/**
	 * Written under uneditedfuzzy.include.signedoff.
	 */
	public boolean isUneditedFuzzyCheckIncludeSignedOffState() {
		return uneditedFuzzyCheckIncludeSignedOffState;
	}

	/**
	 * Written under uneditedfuzzy.include.translated.
	 */
	public boolean isUneditedFuzzyCheckIncludeTranslatedState() {
		return uneditedFuzzyCheckIncludeTranslatedState;
	}

	/**
	 * Written under uneditedmt.include.needstranslation. Default true.
	 */
	public boolean isUneditedMTCheckIncludeNeedsTranslationState() {
		return uneditedMTCheckIncludeNeedsTranslationState;
	}

	/**
	 * Written under uneditedmt.include.reviewed.
	 */
	public boolean isUneditedMTCheckIncludeReviewedState() {
		return uneditedMTCheckIncludeReviewedState;
	}

	/**
	 * Written under uneditedmt.include.signedoff.
	 */
	public boolean isUneditedMTCheckIncludeSignedOffState() {
		return uneditedMTCheckIncludeSignedOffState;
	}

	/**
	 * Written under uneditedmt.include.translated.
	 */
	public boolean isUneditedMTCheckIncludeTranslatedState() {
		return uneditedMTCheckIncludeTranslatedState;
	}
	
	/**
	 * Written under untranslatabletext.skip.uneditedcontextmatches.
	 */
	public boolean isUntranslatableCheckExludeContextMatches() {
		return untranslatableCheckExludeContextMatches;
	}

	/**
	 * Written under untranslatabletext.skip.uneditedexactmatches.
	 */
	public boolean isUntranslatableCheckExludeExactMatches() {
		return untranslatableCheckExludeExactMatches;
	}

	/**
	 * Written under untranslatedtext.skip.uneditedcontextmatches.
	 */
	public boolean isUntranslatedCheckExludeContextMatches() {
		return this.untranslatedCheckExludeContextMatches;
	}

	/**
	 * Written under untranslatedtext.skip.uneditedexactmatches.
	 */
	public boolean isUntranslatedCheckExludeExactMatches() {
		return this.untranslatedCheckExludeExactMatches;
	}
	
	/**
	 * No component key. Default true.
	 */
	public boolean isWhitespaceCheckDoubleWhitespace() {
	    return whitespaceCheckDoubleWhitespace;
	}

	/**
	 * Written under whitespace.skip.uneditedcontextmatches.
	 */
	public boolean isWhitespaceCheckExludeContextMatches() {
		return this.whitespaceCheckExludeContextMatches;
	}

	/**
	 * Written under whitespace.skip.uneditedexactmatches.
	 */
	public boolean isWhitespaceCheckExludeExactMatches() {
		return this.whitespaceCheckExludeExactMatches;
	}

	/**
	 * Stored as given. A component configuration built earlier keeps the old value; only the next
	 * createComponentConfiguration call sees the change.
	 */
	public void setBlacklistCheckExludeContextMatches(boolean blacklistCheckExludeContextMatches) {
		this.blacklistCheckExludeContextMatches = blacklistCheckExludeContextMatches;
	}

	public void setBlacklistCheckExludeExactMatches(boolean blacklistCheckExludeExactMatches) {
		this.blacklistCheckExludeExactMatches = blacklistCheckExludeExactMatches;
	}

	/**
	 * Null clears the provider. A configuration built afterwards then has no usable provider
	 * entry, and createConfiguration's type test leaves the field null.
	 */
	public void setBlacklistProvider(BlacklistRepositoriesProvider provider) {
		this.blacklistProvider = provider;
	}

	/**
	 * Default true, unlike the other capitalization check flags.
	 */
	public void setCapitalizationCheckAllCapsMisMatch(boolean check) {
		this.capitalizationCheckAllCapsMisMatch = check;
	}

	public void setCapitalizationCheckExludeContextMatches(boolean capitalizationCheckExludeContextMatches) {
		this.capitalizationCheckExludeContextMatches = capitalizationCheckExludeContextMatches;
	}

	public void setCapitalizationCheckExludeExactMatches(boolean capitalizationCheckExludeExactMatches) {
		this.capitalizationCheckExludeExactMatches = capitalizationCheckExludeExactMatches;
	}

	public void setCapitalizationCheckFirstWordCase(boolean check) {
		this.capitalizationCheckFirstWordCase = check;
	}

	public void setCapitalizationCheckSourceMismatch(boolean check) {
		this.capitalizationCheckSourceMismatch = check;
	}

	public void setCapitalizationCheckTargetMismatch(boolean check) {
		this.capitalizationCheckTargetMismatch = check;
	}

	/**
	 * Null is accepted; createComponentConfiguration then skips the copy step.
	 */
	public void setConfiguration(Configuration config) {
		// Replaces the live overlay object, so keys added to the old one no longer take part.
		this.configuration = config;
	}

	/**
	 * Stays on this object only; no key reaches the component.
	 */
	public void setDoConsistencyCheckSkipEmptyTargets(boolean flag) {
		this.doConsistencyCheckSkipEmptyTargets = flag;
	}

	/**
	 * Stays on this object only; no key reaches the component.
	 */
	public void setDoReportNotes(boolean flag) {
		this.doReportNotes = flag;
	}
	
	/**
	 * Stays on this object only. Default true.
	 */
	public void setDoSourceConsistencyCheckCaseSensitive(boolean doSourceConsistencyCheckCaseSensitive) {
		this.doSourceConsistencyCheckCaseSensitive = doSourceConsistencyCheckCaseSensitive;
	}
	
	public void setDoSourceConsistencyCheckExcludeContextMatches(boolean doSourceCinsistencyCheckExcludeContextMatches) {
		this.doSourceConsistencyCheckExcludeContextMatches = doSourceCinsistencyCheckExcludeContextMatches;
	}

	public void setDoSourceConsistencyCheckExcludeExactMatches(boolean doSourceCinsistencyCheckExcludeExactMatches) {
		this.doSourceConsistencyCheckExcludeExactMatches = doSourceCinsistencyCheckExcludeExactMatches;
	}

	public void setDoSourceConsistencyCheckIgnoreNumbers(boolean doSourceConsistencyCheckIgnoreNumbers) {
		this.doSourceConsistencyCheckIgnoreNumbers = doSourceConsistencyCheckIgnoreNumbers;
	}
	
	/**
	 * Stays on this object only. Default true.
	 */
	public void setDoSourceConsistencyCheckIgnorePunctuation(boolean doSourceConsistencyCheckIgnorePunctuation) {
		this.doSourceConsistencyCheckIgnorePunctuation = doSourceConsistencyCheckIgnorePunctuation;
	}
	
	public void setDoSourceConsistencyCheckIgnoreTags(boolean doSourceConsistencyCheckIgnoreTags) {
		this.doSourceConsistencyCheckIgnoreTags = doSourceConsistencyCheckIgnoreTags;
	}

	public void setDoSourceConsistencyCheckIgnoreWhitespace(boolean doSourceConsistencyCheckIgnoreWhitespace) {
		this.doSourceConsistencyCheckIgnoreWhitespace = doSourceConsistencyCheckIgnoreWhitespace;
	}

	/**
	 * Stays on this object only. Default true.
	 */
	public void setDoTargetConsistencyCheckCaseSensitive(boolean doTargetConsistencyCheckCaseSensitive) {
		this.doTargetConsistencyCheckCaseSensitive = doTargetConsistencyCheckCaseSensitive;
	}
	
	public void setDoTargetConsistencyCheckExcludeContextMatches(boolean doTargetCinsistencyCheckExcludeContextMatches) {
		this.doTargetConsistencyCheckExcludeContextMatches = doTargetCinsistencyCheckExcludeContextMatches;
	}

	public void setDoTargetConsistencyCheckExcludeExactMatches(boolean doTargetCinsistencyCheckExcludeExactMatches) {
		this.doTargetConsistencyCheckExcludeExactMatches = doTargetCinsistencyCheckExcludeExactMatches;
	}
	
	public void setDoTargetConsistencyCheckIgnoreNumbers(boolean doTargetConsistencyCheckIgnoreNumbers) {
		this.doTargetConsistencyCheckIgnoreNumbers = doTargetConsistencyCheckIgnoreNumbers;
	}
	
	/**
	 * Stays on this object only. Default true.
	 */
	public void setDoTargetConsistencyCheckIgnorePunctuation(boolean doTargetConsistencyCheckIgnorePunctuation) {
		this.doTargetConsistencyCheckIgnorePunctuation = doTargetConsistencyCheckIgnorePunctuation;
	}

	public void setDoTargetConsistencyCheckIgnoreTags(boolean doTargetConsistencyCheckIgnoreTags) {
		this.doTargetConsistencyCheckIgnoreTags = doTargetConsistencyCheckIgnoreTags;
	}

	public void setDoTargetConsistencyCheckIgnoreWhitespace(boolean doTargetConsistencyCheckIgnoreWhitespace) {
		this.doTargetConsistencyCheckIgnoreWhitespace = doTargetConsistencyCheckIgnoreWhitespace;
	}
	
	/**
	 * Null is accepted and is also the default.
	 */
	public void setEditedContextCheckDiffHighlight(TransCheckDiffHighlightOption editedContextDiffhighlight) {
        this.editedContextCheckDiffHighlight = editedContextDiffhighlight;
    }
	
    /**
     * Null is accepted and is also the default.
     */
    public void setEditedExactCheckDiffHighlight(TransCheckDiffHighlightOption editedExactDiffHighlight) {
        this.editedExactCheckDiffHighlight = editedExactDiffHighlight;
    }

    /**
     * Null is accepted and is also the default.
     */
    public void setEditedSourceCheckDiffHighlight(TransCheckDiffHighlightOption editedSourceCheckDiffHighlight) {
        this.editedSourceCheckDiffHighlight = editedSourceCheckDiffHighlight;
    }

	public void setEmptytargetCheckExludeContextMatches(boolean emptytargetCheckExludeContextMatches) {
		this.emptytargetCheckExludeContextMatches = emptytargetCheckExludeContextMatches;
	}

	public void setEmptytargetCheckExludeExactMatches(boolean emptytargetCheckExludeExactMatches) {
		this.emptytargetCheckExludeExactMatches = emptytargetCheckExludeExactMatches;
	}

	public void setForbiddencharsCheckExludeContextMatches(boolean forbiddencharsCheckExludeContextMatches) {
		this.forbiddencharsCheckExludeContextMatches = forbiddencharsCheckExludeContextMatches;
	}

	public void setForbiddencharsCheckExludeExactMatches(boolean forbiddencharsCheckExludeExactMatches) {
		this.forbiddencharsCheckExludeExactMatches = forbiddencharsCheckExludeExactMatches;
	}

	/**
	 * Stores the caller's list by reference; null is accepted.
	 */
	public void setForbiddencharsCheckForbiddenChars(List<String> forbiddenChars) {
		this.forbiddencharsCheckForbiddenChars = forbiddenChars;
	}

	/**
	 * Null is accepted. The provider is written to the component by reference.
	 */
	public void setGlossaryProvider(GlossaryRepositoriesProvider provider) {
		this.glossaryProvider = provider;
	}

	/**
	 * Stays on this object only. Default false.
	 */
	public void setHideMachineTranslationScore(boolean hideMtScore) {
		this.hideMachineTranslationScore = hideMtScore;
	}
	
	/**
	 * Stays on this object only. Default true.
	 */
	public void setIgnoreTagContent(boolean ignoreTagContent) {
		this.ignoreTagContent = ignoreTagContent;
	}

	public void setMistranslatedCheckExludeContextMatches(boolean mistranslatedCheckExludeContextMatches) {
		this.mistranslatedCheckExludeContextMatches = mistranslatedCheckExludeContextMatches;
	}

	public void setMistranslatedCheckExludeExactMatches(boolean mistranslatedCheckExludeExactMatches) {
		this.mistranslatedCheckExludeExactMatches = mistranslatedCheckExludeExactMatches;
	}

	public void setMistranslatedCheckSuppressNoise(boolean flag) {
		this.mistranslatedCheckSuppressNoise = flag;
	}

	/**
	 * Stored by reference, null accepted. Written under transcheck.mistranslated.config.
	 */
	public void setMistranslationCheckConfig(MistranslationConfig config) {
		this.mistranslationCheckConfig = config;
	}

	public void setNotesCheckExludeContextMatches(boolean notesCheckExludeContextMatches) {
		this.notesCheckExludeContextMatches = notesCheckExludeContextMatches;
	}

	public void setNotesCheckExludeExactMatches(boolean notesCheckExludeExactMatches) {
		this.notesCheckExludeExactMatches = notesCheckExludeExactMatches;
	}

	public void setNumberCheckExludeContextMatches(boolean numberCheckExludeContextMatches) {
		this.numberCheckExludeContextMatches = numberCheckExludeContextMatches;
	}

	public void setNumberCheckExludeExactMatches(boolean numberCheckExludeExactMatches) {
		this.numberCheckExludeExactMatches = numberCheckExludeExactMatches;
	}

	public void setNumberCheckMathematicalSigns(boolean numberCheckMathematicalSigns) {
		this.numberCheckMathematicalSigns = numberCheckMathematicalSigns;
	}

	public void setNumberCheckIgnoreLeadingZeros(boolean numberCheckIgnoreLeadingZeros) {
		this.numberCheckIgnoreLeadingZeros = numberCheckIgnoreLeadingZeros;
	}

	public void setNumberCheckNumbersIncludeDash(boolean flag) {
		this.numberCheckNumbersIncludeDash = flag;
	}

	public void setNumberCheckEnableSeparators(boolean numberCheckEnableSeparators) {
		this.numberCheckEnableSeparators = numberCheckEnableSeparators;
	}

	/**
	 * Replaces the per-instance default object. Null is stored as given.
	 */
	public void setNumberCheckSeparatorsConfig(NumberCheckSeparatorsConfig numberCheckSeparatorsConfig) {
		this.numberCheckSeparatorsConfig = numberCheckSeparatorsConfig;
	}

	/**
	 * Stays on this object only. Default true.
	 */
	public void setNumberCheckEnableNumberToTextMap(boolean numberCheckEnableNumberToTextMap) {
		this.numberCheckEnableNumberToTextMap = numberCheckEnableNumberToTextMap;
	}

	/**
	 * Replaces the per-instance default object. No component key carries it.
	 */
	public void setNumberCheckNumberToTextMap(NumberCheckNumberToTextMap numberCheckNumberToTextMap) {
		this.numberCheckNumberToTextMap = numberCheckNumberToTextMap;
	}

	public void setPunctuationCheckDoublePunctuation(boolean flag) {
		this.punctuationCheckDoublePunctuation = flag;
	}

	public void setPunctuationCheckExludeContextMatches(boolean punctuationCheckExludeContextMatches) {
		this.punctuationCheckExludeContextMatches = punctuationCheckExludeContextMatches;
	}

	public void setPunctuationCheckExludeExactMatches(boolean punctuationCheckExludeExactMatches) {
		this.punctuationCheckExludeExactMatches = punctuationCheckExludeExactMatches;
	}

	/**
	 * Stores the reference as given, null included. Java picks this overload whenever the
	 * argument's static type is LinkedHashMap.
	 */
	public void setPunctuationCheckPunctuationMap(LinkedHashMap<String, String> punctuationMap) {
		this.punctuationCheckPunctuationMap = punctuationMap;
	}

	/**
	 * A LinkedHashMap is kept by reference, so later changes by the caller show up in this config.
	 * Any other map is copied into a new LinkedHashMap in that map's iteration order. Null throws
	 * NullPointerException from the LinkedHashMap constructor. An argument whose static type is
	 * LinkedHashMap picks the overload above instead, which stores even null.
	 */
	public void setPunctuationCheckPunctuationMap(Map<String, String> punctuationMap) {
		// A LinkedHashMap that reaches this overload, for example through a variable typed Map, is
		// kept by reference.
		if (punctuationMap instanceof LinkedHashMap) {
			// Raw cast, so key and value types are not checked at run time.
			this.punctuationCheckPunctuationMap = (LinkedHashMap) punctuationMap;
		} else {
			// Example: a HashMap holding "." and "," is copied into a new LinkedHashMap in the
			// HashMap's iteration order, and later changes to that HashMap no longer reach this
			// config.
			this.punctuationCheckPunctuationMap = new LinkedHashMap<>(punctuationMap);
		}
	}

	public void setRepeatedwordsCheckExludeContextMatches(boolean repeatedwordsCheckExludeContextMatches) {
		this.repeatedwordsCheckExludeContextMatches = repeatedwordsCheckExludeContextMatches;
	}
	
	public void setRepeatedwordsCheckExludeExactMatches(boolean repeatedwordsCheckExludeExactMatches) {
		this.repeatedwordsCheckExludeExactMatches = repeatedwordsCheckExludeExactMatches;
	}

	/**
	 * Stored as given. The writer stores it with delimiter parsing off, so a pattern such as
	 * a{1,3} keeps its comma.
	 */
	public void setRepeatedwordsCheckIncludeSubWords(String repeatedwordsCheckIncludeSubWords) {
		this.repeatedwordsCheckIncludeSubWords = repeatedwordsCheckIncludeSubWords;
	}

	public void setRepeatedwordsCheckReportPhrase(boolean repeatedwordsCheckReportPhrase) {
		this.repeatedwordsCheckReportPhrase = repeatedwordsCheckReportPhrase;
	}

	public void setRepeatedwordsCheckReportWord(boolean repeatedwordsCheckReportWord) {
		this.repeatedwordsCheckReportWord = repeatedwordsCheckReportWord;
	}

	/**
	 * The value is stored unchecked; zero or a negative number is kept as given.
	 */
	public void setSegmentBatchSize(int batchSize) {
		segmentBatchSize = batchSize;
	}
	
	public void setSegmentlengthCheckCharExpansion(boolean check) {
		this.segmentlengthCheckCharExpansion = check;
	}

	public void setSegmentlengthCheckExludeContextMatches(boolean segmentlengthCheckExludeContextMatches) {
		this.segmentlengthCheckExludeContextMatches = segmentlengthCheckExludeContextMatches;
	}

	public void setSegmentlengthCheckExludeExactMatches(boolean segmentlengthCheckExludeExactMatches) {
		this.segmentlengthCheckExludeExactMatches = segmentlengthCheckExludeExactMatches;
	}

	public void setSegmentlengthCheckMaxlenAttribute(boolean check) {
		this.segmentlengthCheckMaxlenAttribute = check;
	}

	/**
	 * Stored as given, like the other length and expansion values. It is written to the component
	 * as an Integer.
	 */
	public void setSegmentlengthCheckMaxLength(int length) {
		this.segmentlengthCheckMaxLength = length;
	}

	/**
	 * Stored as given. The default -1 is kept until this is called.
	 */
	public void setSegmentlengthCheckMaxPartialCharExpansion(int expansion) {
		this.segmentlengthCheckMaxPartialCharExpansion = expansion;
	}

	public void setSegmentlengthCheckMaxPartialWordExpansion(int expansion) {
		this.segmentlengthCheckMaxPartialWordExpansion = expansion;
	}

	public void setSegmentlengthCheckMinLength(int length) {
		this.segmentlengthCheckMinLength = length;
	}
	
	public void setSegmentlengthCheckMinPartialCharExpansion(int expansion) {
		this.segmentlengthCheckMinPartialCharExpansion = expansion;
	}

	public void setSegmentlengthCheckMinPartialWordExpansion(int expansion) {
		this.segmentlengthCheckMinPartialWordExpansion = expansion;
	}

	public void setSegmentlengthCheckStrictCharLen(boolean check) {
		this.segmentlengthCheckStrictCharLen = check;
	}
	
	public void setSegmentlengthCheckWordExpansion(boolean check) {
		this.segmentlengthCheckWordExpansion = check;
	}

	public void setSmartpunctuationCheckExludeContextMatches(boolean smartpunctuationCheckExludeContextMatches) {
		this.smartpunctuationCheckExludeContextMatches = smartpunctuationCheckExludeContextMatches;
	}

	public void setSmartpunctuationCheckExludeExactMatches(boolean smartpunctuationCheckExludeExactMatches) {
		this.smartpunctuationCheckExludeExactMatches = smartpunctuationCheckExludeExactMatches;
	}

	/**
	 * Stays on this object only; no key reaches the component.
	 */
	public void setSortSegments(boolean sortSegmentsByID) {
		sortSegments = sortSegmentsByID;
	}

	/**
	 * Null is accepted and is also the default.
	 */
	public void setSourceConsistencyCheckDiffHighlight(TransCheckDiffHighlightOption sourceConsistencyCheckDiffHighlight) {
	    this.sourceConsistencyCheckDiffHighlight = sourceConsistencyCheckDiffHighlight;
	}

	
	public void setSourcecopiedCheckExludeContextMatches(boolean sourcecopiedCheckExludeContextMatches) {
		this.sourcecopiedCheckExludeContextMatches = sourcecopiedCheckExludeContextMatches;
	}

	public void setSourcecopiedCheckExludeExactMatches(boolean sourcecopiedCheckExludeExactMatches) {
		this.sourcecopiedCheckExludeExactMatches = sourcecopiedCheckExludeExactMatches;
	}

	public void setSourcecopiedCheckExludeTokens(boolean sourcecopiedCheckExludeTokens) {
		this.sourcecopiedCheckExludeTokens = sourcecopiedCheckExludeTokens;
	}

	/**
	 * Null is accepted, and the field starts null.
	 */
	public void setSourcecopiedCheckTokenRegexp(String sourcecopiedCheckTokenRegexp) {
		this.sourcecopiedCheckTokenRegexp = sourcecopiedCheckTokenRegexp;
	}

	/**
	 * Null is accepted. The provider is written to the component by reference.
	 */
	public void setSpellcheckProvider(SpellCheckRepositoriesProvider provider) {
		this.spellcheckProvider = provider;
	}

	public void setSpellingCheckExludeContextMatches(boolean spellingCheckExludeContextMatches) {
		this.spellingCheckExludeContextMatches = spellingCheckExludeContextMatches;
	}

	public void setSpellingCheckExludeExactMatches(boolean spellingCheckExludeExactMatches) {
		this.spellingCheckExludeExactMatches = spellingCheckExludeExactMatches;
	}

	public void setSpellingCheckIgnoreEmailAddresses(boolean spellingCheckIgnoreEmailAddresses) {
		this.spellingCheckIgnoreEmailAddresses = spellingCheckIgnoreEmailAddresses;
	}

	public void setSpellingCheckIgnoreFilePath(boolean spellingCheckIgnoreFilePath) {
		this.spellingCheckIgnoreFilePath = spellingCheckIgnoreFilePath;
	}

	public void setSpellingCheckIgnoreTerminologyExactMatches(boolean spellingCheckIgnoreTerminologyExactMatches) {
		this.spellingCheckIgnoreTerminologyExactMatches = spellingCheckIgnoreTerminologyExactMatches;
	}

	public void setSpellingCheckIgnoreTerminologyFuzzyMatches(boolean spellingCheckIgnoreTerminologyFuzzyMatches) {
		this.spellingCheckIgnoreTerminologyFuzzyMatches = spellingCheckIgnoreTerminologyFuzzyMatches;
	}

	public void setSpellingCheckIgnoreUntranslatableWords(boolean spellingCheckIgnoreUntranslatableWords) {
		this.spellingCheckIgnoreUntranslatableWords = spellingCheckIgnoreUntranslatableWords;
	}

	public void setSpellingCheckIgnoreUppercaseWords(boolean spellingCheckIgnoreUppercaseWords) {
		this.spellingCheckIgnoreUppercaseWords = spellingCheckIgnoreUppercaseWords;
	}

	public void setSpellingCheckIgnoreURL(boolean spellingCheckIgnoreURL) {
		this.spellingCheckIgnoreURL = spellingCheckIgnoreURL;
	}

	public void setSpellingCheckIgnoreWordsWithNumbers(boolean spellingCheckIgnoreWordsWithNumbers) {
		this.spellingCheckIgnoreWordsWithNumbers = spellingCheckIgnoreWordsWithNumbers;
	}

	public void setTagCheckNonFormatting(boolean flag) {
		this.tagCheckNonFormatting = flag;
	}

	public void setTagCheckSourceFormatting(boolean flag) {
		this.tagCheckSourceFormatting = flag;
	}

	public void setTagCheckTargetFormatting(boolean flag) {
		this.tagCheckTargetFormatting = flag;
	}

	public void setTagsCheckExludeContextMatches(boolean tagsCheckExludeContextMatches) {
		this.tagsCheckExludeContextMatches = tagsCheckExludeContextMatches;
	}

	public void setTagsCheckExludeExactMatches(boolean tagsCheckExludeExactMatches) {
		this.tagsCheckExludeExactMatches = tagsCheckExludeExactMatches;
	}
	
    /**
     * Null is accepted and is also the default.
     */
    public void setTargetConsistencyCheckDiffHighlight(TransCheckDiffHighlightOption targetConsistencyCheckDiffHighlight) {
        this.targetConsistencyCheckDiffHighlight = targetConsistencyCheckDiffHighlight;
    }

	public void setTermCheckExludeContextMatches(boolean termCheckExludeContextMatches) {
		this.termCheckExludeContextMatches = termCheckExludeContextMatches;
	}

	public void setTermCheckExludeExactMatches(boolean termCheckExludeExactMatches) {
		this.termCheckExludeExactMatches = termCheckExludeExactMatches;
	}

	public void setTermCheckFuzzy(boolean flag) {
		this.termCheckFuzzy = flag;
	}

	/**
	 * Holds the plain meaning. Only the component key stores the negated value.
	 */
	public void setTermCheckIgnoreCase(boolean flag) {
		this.termCheckIgnoreCase = flag;
	}

	public void setTermCheckShowAllSegmentsInReport(boolean termCheckShowAllSegmentsInReport) {
		this.termCheckShowAllSegmentsInReport = termCheckShowAllSegmentsInReport;
	}

	public void setUnconfirmedCheckExludeContextMatches(boolean unconfirmedCheckExludeContextMatches) {
		this.unconfirmedCheckExludeContextMatches = unconfirmedCheckExludeContextMatches;
	}

	public void setUnconfirmedCheckExludeExactMatches(boolean unconfirmedCheckExludeExactMatches) {
		this.unconfirmedCheckExludeExactMatches = unconfirmedCheckExludeExactMatches;
	}

	/**
	 * The threshold value is written to the component whatever this flag holds.
	 */
	public void setUneditedFuzzyCheckEnableThresholdOption(boolean uneditedFuzzyCheckEnableThresholdOption) {
		this.uneditedFuzzyCheckEnableThresholdOption = uneditedFuzzyCheckEnableThresholdOption;
	}
	
	/**
	 * The value is stored unchecked; it reaches the component as
	 * "transcheck.uneditedfuzzy.threshold".
	 */
	public void setUneditedFuzzyCheckIgnoreStatesThresholdBelowPercent(
			int uneditedFuzzyCheckIgnoreStatesThresholdBelowPercent) {
		this.uneditedFuzzyCheckIgnoreStatesThresholdBelowPercent = uneditedFuzzyCheckIgnoreStatesThresholdBelowPercent;
	}

	public void setUneditedFuzzyCheckIncludeNeedsTranslationState(boolean uneditedFuzzyCheckIncludeNeedsTranslationState) {
		this.uneditedFuzzyCheckIncludeNeedsTranslationState = uneditedFuzzyCheckIncludeNeedsTranslationState;
	}

	public void setUneditedFuzzyCheckIncludeReviewedState(boolean uneditedFuzzyCheckIncludeReviewedState) {
		this.uneditedFuzzyCheckIncludeReviewedState = uneditedFuzzyCheckIncludeReviewedState;
	}

	public void setUneditedFuzzyCheckIncludeSignedOffState(boolean uneditedFuzzyCheckIncludeSignedOffState) {
		this.uneditedFuzzyCheckIncludeSignedOffState = uneditedFuzzyCheckIncludeSignedOffState;
	}

	public void setUneditedFuzzyCheckIncludeTranslatedState(boolean uneditedFuzzyCheckIncludeTranslatedState) {
		this.uneditedFuzzyCheckIncludeTranslatedState = uneditedFuzzyCheckIncludeTranslatedState;
	}

	public void setUneditedMTCheckIncludeNeedsTranslationState(boolean uneditedMTCheckIncludeNeedsTranslationState) {
		this.uneditedMTCheckIncludeNeedsTranslationState = uneditedMTCheckIncludeNeedsTranslationState;
	}

	public void setUneditedMTCheckIncludeReviewedState(boolean uneditedMTCheckIncludeReviewedState) {
		this.uneditedMTCheckIncludeReviewedState = uneditedMTCheckIncludeReviewedState;
	}

	public void setUneditedMTCheckIncludeSignedOffState(boolean uneditedMTCheckIncludeSignedOffState) {
		this.uneditedMTCheckIncludeSignedOffState = uneditedMTCheckIncludeSignedOffState;
	}

	public void setUneditedMTCheckIncludeTranslatedState(boolean uneditedMTCheckIncludeTranslatedState) {
		this.uneditedMTCheckIncludeTranslatedState = uneditedMTCheckIncludeTranslatedState;
	}

	public void setUntranslatableCheckExludeContextMatches(boolean untranslatableCheckExludeContextMatches) {
		this.untranslatableCheckExludeContextMatches = untranslatableCheckExludeContextMatches;
	}

	public void setUntranslatableCheckExludeExactMatches(boolean untranslatableCheckExludeExactMatches) {
		this.untranslatableCheckExludeExactMatches = untranslatableCheckExludeExactMatches;
	}

	/**
	 * Null is accepted, and the field starts null.
	 */
	public void setUntranslatableCheckUntranslatableRegexp(String regexp) {
		this.untranslatableCheckUntranslatableRegexp = regexp;
	}

	/**
	 * Stores the caller's list by reference and replaces the empty default; null is accepted.
	 */
	public void setUntranslatableCheckUntranslatableWords(List<String> words) {
		this.untranslatableCheckUntranslatableWords = words;
	}

	public void setUntranslatedCheckExludeContextMatches(boolean untranslatedCheckExludeContextMatches) {
		this.untranslatedCheckExludeContextMatches = untranslatedCheckExludeContextMatches;
	}

	public void setUntranslatedCheckExludeExactMatches(boolean untranslatedCheckExludeExactMatches) {
		this.untranslatedCheckExludeExactMatches = untranslatedCheckExludeExactMatches;
	}

	/**
	 * Stores the caller's map by reference, null included. No component key carries labels.
	 */
	public void setValidationCheckLabels(Map<ValidationCheckType, String> labels) {
		this.validationCheckLabels = labels;
	}

	/**
	 * Stores the reference as given, null included. Java picks this overload whenever the
	 * argument's static type is LinkedHashMap.
	 */
	public void setValidationChecks(LinkedHashMap<ValidationCheckType, ValidationResultType> checks) {
		this.validationChecks = checks;
	}

	/**
	 * A LinkedHashMap is kept by reference; any other map is copied in its own iteration order.
	 * Null throws NullPointerException from the LinkedHashMap constructor. An argument whose
	 * static type is LinkedHashMap binds to the overload above, which stores the reference as
	 * given, null included.
	 */
	public void setValidationChecks(Map<ValidationCheckType, ValidationResultType> checks) {
		// Example: a HashMap argument is copied in the HashMap's own iteration order, which
		// replaces the default insertion order from getDefaultValidationChecks.
		if (checks instanceof LinkedHashMap) {
			// Raw cast, kept by reference, so later changes by the caller show up in this config.
			this.validationChecks = (LinkedHashMap) checks;
		} else {
			this.validationChecks = new LinkedHashMap<>(checks);
		}
	}
	
	public void setWhitespaceCheckDoubleWhitespace(boolean flag) {
        // Stays on this object only; no key reaches the component.
        this.whitespaceCheckDoubleWhitespace = flag;
    }

	/**
	 * Default false. Written under whitespace.skip.uneditedcontextmatches.
	 */
	public void setWhitespaceCheckExludeContextMatches(boolean whitespaceCheckExludeContextMatches) {
		this.whitespaceCheckExludeContextMatches = whitespaceCheckExludeContextMatches;
	}

	/**
	 * Default false. Written under whitespace.skip.uneditedexactmatches.
	 */
	public void setWhitespaceCheckExludeExactMatches(boolean whitespaceCheckExludeExactMatches) {
		this.whitespaceCheckExludeExactMatches = whitespaceCheckExludeExactMatches;
	}
}
