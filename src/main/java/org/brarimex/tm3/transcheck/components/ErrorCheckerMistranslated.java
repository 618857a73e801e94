/*
 * Flags source terms whose expected target rendering is missing or whose known wrong renderings
 * appear in the target. checkSegment reads skip flags, a noise-suppression flag and a rule
 * configuration object, then passes the source and target text with accepted changes to
 * checkMistranslatedWords. That method picks the rules whose locale pair fits the segment through
 * getEffectiveRules and isLocaleCompatible. checkRules then matches each rule's regex patterns
 * against both texts and produces ErrorItem records. checkSegment converts every record into a
 * SegmentError whose check type, message and explanation depend on its severity and on whether a
 * wrong target word was matched.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.transcheck.ConfigurationTypesEnum;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.MistranslationConfig;
import org.brarimex.tm3.transcheck.MistranslationRule;
import org.brarimex.tm3.transcheck.MistranslationRules;
import org.brarimex.tm3.transcheck.TransCheckComponent;
import org.brarimex.tm3.transcheck.TransCheckConfig;

public class ErrorCheckerMistranslated extends BaseErrorChecker implements TransCheckComponent {
	/**
	 * One finding from checkRules. severityHigh is set only when a wrong target word appears
	 * without the expected one; incorrectTrgWord and incorrectTrgPattern stay null when no wrong
	 * word was matched, and checkSegment relies on that null to choose category and message.
	 */
	private static class ErrorItem {
		boolean severityHigh = false;
		String srcWord;
		Pattern srcPattern;
		String trgWord;
		String incorrectTrgWord;
		Pattern incorrectTrgPattern;
	}

	public static final ValidationCheckType s_check = ValidationCheckType.CHECKMISTRANSLATED;
	public static final String CONFIG_SKIP_UNEDITED_EXACTS = "transcheck.mistranslatedtext.skip.uneditedexactmatches";
	public static final String CONFIG_SKIP_UNEDITED_CONTEXTS = "transcheck.mistranslatedtext.skip.uneditedcontextmatches";
	public static final String CONFIG_SUPPRESS_NOISE = "transcheck.mistranslatedtext.suppressnoise";
	public static final String CONFIG_MISTRANSLATED_CONFIG = "transcheck.mistranslated.config";

	@Override
	public List<SegmentError> checkSegment(
		ValidationResultType severity,
		XliffSegment segment,
		TransCheckConfig configuration
	) {
		List<SegmentError> result = new ArrayList<>();
		boolean skipUneditedExacts = configuration.isMistranslatedCheckExludeExactMatches();
		boolean skipUneditedContexts = configuration.isMistranslatedCheckExludeContextMatches();

		if (!super.canCheckSegment(segment, skipUneditedExacts, skipUneditedContexts)) {
			// quick cancel
			return result;
		}

		// Stays null when the configuration holds nothing or an object of another type;
		// getEffectiveRules then returns no rules, so no errors are raised.
		MistranslationConfig config = null;
		boolean suppressNoise = configuration.isMistranslatedCheckSuppressNoise();
		Object configValue = configuration.getMistranslationCheckConfig();
		if (configValue != null && configValue instanceof MistranslationConfig) {
			config = (MistranslationConfig) configValue;
		}

		String sourceNoTags = segment.getSource().getAcceptedChangesTextWithWhite();
		String targetNoTags = null;
		if (segment.getTarget() != null) {
			targetNoTags = segment.getTarget().getAcceptedChangesTextWithWhite();
		}

		List<ErrorItem> errors =
			checkMistranslatedWords(
				sourceNoTags,
				targetNoTags,
				segment.getSourceLocale(),
				segment.getTargetLocale(),
				config,
				suppressNoise
			);

		// Build errors
		for (ErrorItem error : errors) {
			// High severity maps to CHECKMISTRANSLATED; otherwise a matched wrong word (the noise
			// case) maps to CHECKMISTRANSLATED2, and its absence (the general case) to
			// CHECKMISTRANSLATED1.
			ValidationCheckType category =
				error.severityHigh
					? ValidationCheckType.CHECKMISTRANSLATED
					: (error.incorrectTrgWord != null
						? ValidationCheckType.CHECKMISTRANSLATED2
						: ValidationCheckType.CHECKMISTRANSLATED1);

			String message =
				error.incorrectTrgWord != null
					? Messages.getString("TransCheckValidator.90")
					: Messages.getString("TransCheckValidator.91");

			String explanation =
				error.severityHigh
					? Messages.getString("TransCheckExplanation.210")
					: (error.incorrectTrgWord != null
						? Messages.getString("TransCheckExplanation.211")
						: Messages.getString("TransCheckExplanation.212"));

			// In the general case the target pattern of the highlight is null, so only the source
			// term is highlighted.
			addError(
				result,
				category,
				severity,
				String.format(message, error.srcWord),
				explanation,
				error.srcWord,
				error.trgWord,
				error.incorrectTrgWord,
				new SegmentError.Highlights(error.srcPattern, error.incorrectTrgPattern)
			);
		}
		return result;
	}

	@Override
	public String getDescription() {
		return Messages.getString("TransCheckComponentDescription.26");
	}

	@Override
	public String getDisplayName() {
		return Messages.getString("TransCheckComponent.26");
	}

	@Override
	public String getName() {
		return s_check.type();
	}

	@Override
	public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
		Map<String, ConfigurationValueHolder> result = new LinkedHashMap<>();

		result.put(CONFIG_SUPPRESS_NOISE,
			new ConfigurationValueHolder(
				ConfigurationTypesEnum.BOOLEAN,
				"Suppress noise",
				Boolean.valueOf(false)
			)
		);

		result.put(CONFIG_SKIP_UNEDITED_EXACTS,
			new ConfigurationValueHolder(
				ConfigurationTypesEnum.BOOLEAN,
				Messages.getString("TransCheckCommonOption.1"),
				Boolean.valueOf(false)
			)
		);

		result.put(CONFIG_SKIP_UNEDITED_CONTEXTS,
			new ConfigurationValueHolder(
				ConfigurationTypesEnum.BOOLEAN,
				Messages.getString("TransCheckCommonOption.2"),
				Boolean.valueOf(false)
			)
		);

		return result;
	}

	// Error detection
	private List<ErrorItem> checkMistranslatedWords(
		String source,
		String target,
		Locale sourceLocale,
		Locale targetLocale,
		MistranslationConfig config,
		boolean suppressNoise
	) {
		List<ErrorItem> result = new ArrayList<>();

		// isBlank also covers a null target from a segment with no target element, and a target
		// made only of whitespace.
		if (StringUtils.isBlank(target)) {
			// target segment is empty -> discard check
			return result;
		}

		List<MistranslationRule> rules = getEffectiveRules(config, sourceLocale, targetLocale);
		if (CollectionUtils.isEmpty(rules)) {
			// no rules found for source/target language -> discard check
			return result;
		}

		// Check mistranslated words against rules
		return checkRules(source, target, rules, suppressNoise);
	}

	/**
	 * Classifies each rule whose source pattern matches by what the target contains. Wrong word
	 * without expected word gives a high-severity item; both present give a low-severity item
	 * unless suppressNoise is set; neither present gives a low-severity item with no wrong word,
	 * but only if the rule has expected patterns; expected word alone gives nothing. Example:
	 * expected pattern Haus, wrong pattern Hose, target "die Hose" yields one high-severity item
	 * with incorrectTrgWord "Hose".
	 */
	private List<ErrorItem> checkRules(
		String source,
		String target,
		List<MistranslationRule> rules,
		boolean suppressNoise
	) {
		List<ErrorItem> result = new ArrayList<>();

		// Mistranslated word(s) in source segment
		for (MistranslationRule rule : rules) {
			// Get source word match; only rules whose source word matches are checked further
			Matcher correctSource = findWord(rule.getSourcePattern(), source);
			// Present in source:
			boolean hasCorrectSource = correctSource != null;

			if (!hasCorrectSource) {
				continue; // Source word not found -> discard rule
			}

			// Source word found ---------------------------------------------------------->
			// Check if correct target word is in target
			Matcher correctTarget = findWord(rule.getCorrectTargetPatterns(), target);
			// Check if incorrect target word is in target
			Matcher incorrectTarget = findWord(rule.getIncorrectTargetPatterns(), target);

			// Without this test a rule listing only wrong patterns would report the general case
			// on every target lacking them.
			boolean hasCorrectTargetPattern = rule.getCorrectTargetPatterns().size() > 0;

			// Present in target
			boolean hasCorrectTarget = correctTarget != null;
			boolean hasIncorrectTarget = incorrectTarget != null;

			// Check if rule needs fixing and suggest the correct word -------------------->

			// *** Detailed ***
			if (!hasCorrectTarget && hasIncorrectTarget) {
				ErrorItem error = new ErrorItem();
				error.severityHigh = true;
				error.srcWord = rule.getCorrectSourceWord();
				error.srcPattern = rule.getSourcePattern();
				error.trgWord = rule.getCorrectTargetWord();
				// group() is the first occurrence of the first wrong pattern, in list order, that
				// matched.
				error.incorrectTrgWord = incorrectTarget.group();
				error.incorrectTrgPattern = incorrectTarget.pattern();
				result.add(error);

				// *** Noise ***
			} else if (!suppressNoise && hasCorrectTarget && hasIncorrectTarget) {
				ErrorItem error = new ErrorItem();
				error.severityHigh = false;
				error.srcWord = rule.getCorrectSourceWord();
				error.srcPattern = rule.getSourcePattern();
				error.trgWord = rule.getCorrectTargetWord();
				error.incorrectTrgWord = incorrectTarget.group();
				error.incorrectTrgPattern = incorrectTarget.pattern();
				result.add(error);

				// *** General ***
			} else if (hasCorrectTargetPattern && !hasCorrectTarget && !hasIncorrectTarget) {
				ErrorItem error = new ErrorItem();
				error.severityHigh = false;
				error.srcWord = rule.getCorrectSourceWord();
				error.srcPattern = rule.getSourcePattern();
				error.trgWord = rule.getCorrectTargetWord();
				result.add(error);
			}
		}

		return result;
	}

	// Patterns handling
	private Matcher findWord(List<Pattern> patterns, String segment) {
		for (Pattern pattern : patterns) {
			Matcher matcher = pattern.matcher(segment);
			if (matcher.find()) {
				return matcher;
			}
		}
		return null;
	}

	private Matcher findWord(Pattern pattern, String segment) {
		Matcher matcher = pattern.matcher(segment);
		if (matcher.find()) {
			return matcher;
		}
		return null;
	}

	// Get rules
	private List<MistranslationRule> getEffectiveRules(
		MistranslationConfig config,
		Locale sourceLocale,
		Locale targetLocale
	) {
		List<MistranslationRule> result = new ArrayList<>();

		if ((config == null) || (config.getRulesPerLanguage() == null)) {
			return result;
		}

		for (MistranslationRules rules : config.getRulesPerLanguage()) {
			if (
				isLocaleCompatible(sourceLocale, rules.getSourceLocale()) &&
				isLocaleCompatible(targetLocale, rules.getTargetLocale())
			) {
				result.addAll(rules.getRules());
			}
		}

		return result;
	}

	/**
	 * Check if actual is compatible with requested. If Requested locale has a country
	 * set, this method will check against actual, if both locale match exactly.
	 * Otherwise locale match only if the language matches.
	 * @param actual locale of the segment
	 * @param requested locale of the rules
	 * @return true if the locales are compatible
	 */
	private boolean isLocaleCompatible(
		Locale actual,
		Locale requested
	) {
		// Example: rules whose locale has language "de" and no country fit any segment locale
		// whose language equals "de" ignoring case, while rules with a country set fit only an
		// equal locale. A country made only of whitespace counts as unset.
		String country = requested.getCountry();
		if (StringUtils.isNotBlank(country)) {
			return actual.equals(requested);
		}
		else {
			return actual
				.getLanguage()
				.equalsIgnoreCase(requested.getLanguage());
		}
	}
}
