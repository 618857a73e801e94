/*
 * Compares the numbers in a translation segment's source and target text and reports mismatches
 * through at most one addError call. Numbers are pulled out with regexes built from a locale digit
 * map. They are then matched one-to-one after separators are dropped or unified and, on the
 * separator path, after decimal zeros are trimmed; optional number-to-text rules and a
 * leading-zero option can clear mismatches. When separator checking is on and the target locale
 * has a number format, matched numbers are also judged for decimal and thousand separators against
 * the per-locale formats. All helpers share one errors map holding a list per
 * NumberDifferenceType, and the order of calls matters: the digit comparison must fill it before
 * number-to-text filtering, and both must run before target numbers already reported as missing
 * are dropped from the separator check.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.transcheck.ConfigurationTypesEnum;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.ConfigurationLocale;
import org.brarimex.tm3.transcheck.NumberCheckNumberToTextMap;
import org.brarimex.tm3.transcheck.NumberCheckNumberToTextMapLocale;
import org.brarimex.tm3.transcheck.NumberCheckSeparatorsConfig;
import org.brarimex.tm3.transcheck.NumberFormat;
import org.brarimex.tm3.transcheck.NumberToTextRule;
import org.brarimex.tm3.transcheck.TransCheckComponent;
import org.brarimex.tm3.transcheck.TransCheckConfig;
import org.brarimex.tm3.transcheck.generic.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declares no instance fields of its own; all per-segment state lives in the errors map and the
 * lists created inside checkSegment and handed down to the helpers.
 */
public class ErrorCheckerNumbers extends BaseErrorChecker implements TransCheckComponent {

	/**
	 * Appended right after the sign class "[-+]" in the number regexes: "{0}" makes the sign occur
	 * zero times so it never becomes part of a number, while "?" lets one optional + or - lead the
	 * match.
	 */
	private static final String MATH_SIGNS_DISABLED_QUANTIFIER = "{0}";
	private static final String MATH_SIGNS_ENABLED_QUANTIFIER = "?";
	private static final String LEADING_ZEROS_REGEX = "0+";
	private static final String ZERO = "0";
	/**
	 * Wraps number-to-text words so a rule text like "one" matches as a whole word and not inside
	 * "someone".
	 */
	private static final String WORD_BOUNDARY = "\\b";
	/**
	 * Every separator is replaced by DOT and the result is split on an escaped dot, which yields
	 * the digit groups of a number whatever separators it used.
	 */
	private static final String DOT = ".";
	private static final Logger LOG = LoggerFactory.getLogger(ErrorCheckerNumbers.class);
	protected static final String ERROR_EXPLANATION = Messages.getString("TransCheckExplanation.150");
	public static final String NUMBERS_FROM_OR_NUMBERS_TO_NOT_CONFIGURED = Messages
			.getString("ErrorCheckerNumbers.0");
	/**
	 * Used both as the component name in getName and as the type of every error this checker adds.
	 */
	public static final ValidationCheckType CHECK_TYPE = ValidationCheckType.CHECKDIGITMISMATCH;
	/**
	 * Configuration keys; getPossibleConfigurations registers six of them as options.
	 */
	public static final String CONFIG_SKIP_UNEDITED_EXACTS = "transcheck.numbers.skip.uneditedexactmatches";
	public static final String CONFIG_SKIP_UNEDITED_CONTEXTS = "transcheck.numbers.skip.uneditedcontextmatches";
	public static final String CONFIG_NUMBERS_INCLUDE_DASH = "transcheck.numbers.numbersincludedash";
	public static final String CONFIG_NUMBERS_ENABLE_MATH_SIGNS = "transcheck.numbers.enablemathsigns";
	public static final String CONFIG_NUMBERS_IGNORE_LEADING_ZEROS = "transcheck.numbers.numbersignoreleadingzeros";
	public static final String CONFIG_ENABLE_SEPARATORS = "transcheck.numbers.enable.separators";
	public static final String CONFIG_NUMBER_CHECK_SEPARATOR_CONFIG = "transcheck.number.checkseparator.config";
	public static final String CONFIG_ENABLE_NUMBER_TO_TEXT_MAP = "transcheck.numbers.enablenumbertotextmap";
	public static final int NUMBERS_FROM_DEFAULT_VALUE = 1900;
	public static final int NUMBERS_TO_DEFAULT_VALUE = 2100;

	/**
	 * Digit groups each followed by a dot, comma or space, then one or two zeros ending at a word
	 * boundary: "10.00" matches, while "1.000" does not, because a third zero follows the first
	 * two and blocks the boundary.
	 */
	private static final String trailingZerosRegex = "(?:\\d+[\\.\\,\\ ])+(?:0{1,2})\\b";
	private static final Pattern trailingZerosPattern = Pattern
			.compile(trailingZerosRegex);

	/**
	 * Picks the number format for a locale by scanning formats in configured order and skipping
	 * disabled locale entries. An entry equal to the full locale beats one whose code equals only
	 * the locale's language. The result is null when nothing matches, which callers must handle.
	 */
	protected static NumberFormat getNumberFormat(
			final NumberCheckSeparatorsConfig numberCheckSeparatorsConfig,
			final Locale targetLocale) {
		NumberFormat bestMatch = null;

		for (final NumberFormat numberFormat : numberCheckSeparatorsConfig
				.getNumberFormats()) {
			for (final ConfigurationLocale locale : numberFormat
					.getNumberCheckLocales()) {
				if (!locale.isEnabled()) {
					continue;
				}
				// An enabled entry equal to the full locale makes this format the best match and
				// ends the scan of its locales, even if a language-only match was found earlier.
				if (locale.getLocale().equals(targetLocale)) {
					bestMatch = numberFormat;
					break;
				}
				// A language-only match is taken only while nothing has matched yet, so the first
				// such format is kept as a fallback.
				if (bestMatch == null && locale.getLocale().getCode()
						.equals(targetLocale.getLanguage())) {
					bestMatch = numberFormat;
				}
			}
			// Return early once the best match lists the exact locale, so later formats cannot
			// replace it; with only a language match the scan continues in case a later format has
			// the exact locale.
			if (bestMatch != null && bestMatch.getNumberCheckLocales().stream()
					.anyMatch(l -> l.getLocale().equals(targetLocale))) {
				return bestMatch;
			}
		}
		// No exact match was found anywhere: the language fallback, or null.
		return bestMatch;
	}

	/**
	 * Runs the whole check for one segment. An empty or null target yields no numbers on either
	 * side and therefore no error; the separator path runs when enabled and a target format
	 * exists, otherwise the plain digit comparison decides.
	 */
	@Override
	public List<SegmentError> checkSegment(final ValidationResultType severity,
			final XliffSegment segment, final TransCheckConfig config) {
		ArrayList<SegmentError> result = new ArrayList<SegmentError>();

		// A fresh map per call, holding an empty list for each difference type, so helpers can
		// read and extend any key without null checks.
		Map<NumberDifferenceType, List<String>> errorsMap = initializeErrorsMap();

		boolean skipUneditedExacts = config.isNumberCheckExludeExactMatches();
		boolean skipUneditedContexts = config.isNumberCheckExludeContextMatches();

		// When the base class declines the segment, given the two skip flags, no error is
		// reported.
		if (!super.canCheckSegment(segment, skipUneditedExacts,
				skipUneditedContexts)) {
			return result;
		}

		boolean numbersIncludeDash = config.isNumberCheckNumbersIncludeDash();

		String sourceNoTags = segment.getSource().getAcceptedChangesTextWithWhite();
		// A missing target becomes null; getNumbers treats it like an empty target and returns
		// three empty lists.
		String targetNoTags = segment.getTarget() != null ?
			segment.getTarget().getAcceptedChangesTextWithWhite() : null;

		Locale targetLocale = segment.getTargetLocale();
		Locale sourceLocale = segment.getSourceLocale();

		final String mathSignsQuantifier =
				(config.isNumberCheckMathematicalSigns() ? MATH_SIGNS_ENABLED_QUANTIFIER : MATH_SIGNS_DISABLED_QUANTIFIER);

		// Regex character class of the characters allowed between digit groups: space, dot, comma,
		// no-break space, apostrophe, Arabic comma and Arabic decimal separator. It is used to
		// split numbers and, in replaceAll, to strip or unify their separators.
		String separators = "[ .,\u00A0'\u060C\u066B]";

		if (numbersIncludeDash) {
			// With this option, hyphen, en dash and non-breaking hyphen also join digit groups, so
			// "10-20" is read as one number instead of two.
			separators = "[-\u2013\u2011 .,\u00A0'\u060C\u066B]"; // also include hyphens
		}

		// Keys of this map build the source digit class and values the target digit class.
		Map<String, String> digitMap = Constants.getNumericalMap(sourceLocale,
				targetLocale);

		List<NumberToTextRule> numberToTextRules = new ArrayList<>();
		final NumberCheckNumberToTextMap numberCheckNumberToTextMap = config.getNumberCheckNumberToTextMap();
		if (numberCheckNumberToTextMap != null) {
			numberToTextRules = getNumberToTextRules(numberCheckNumberToTextMap, targetLocale);

			// When the target locale has number-to-text rules, both sides are read with a
			// Western-to-Western map; spelled-out target forms then come from the rule texts
			// instead of a digit mapping.
			if (!numberToTextRules.isEmpty()) {
				digitMap = Constants.numericalMapWesternWestern;
			}
		}

		// Index 0 holds source numbers, 1 target numbers written with source digits, and 2 target
		// numbers found only through target digits or rule texts.
		List<String>[] numbers = getNumbers(
				segment.getSourceLocale(), sourceNoTags,
				segment.getTargetLocale(), targetNoTags,
				digitMap, mathSignsQuantifier,
				separators, numberToTextRules);

		// Separator checking needs both the option and a number format for the target locale;
		// hasTargetNumberFormat logs and returns false otherwise, which also guarantees
		// targetNumberFormat is non-null below.
		if (config.isNumberCheckEnableSeparators() && hasTargetNumberFormat(config, segment)) {
			final NumberCheckSeparatorsConfig numberCheckSeparatorsConfig = config.getNumberCheckSeparatorsConfig();

			final NumberFormat targetNumberFormat = getNumberFormat(numberCheckSeparatorsConfig, targetLocale);
			final NumberFormat sourceNumberFormat = getNumberFormat(numberCheckSeparatorsConfig, sourceLocale);

			// These are the live lists from the numbers array, not copies: removeAll below and the
			// source format check inside getNumbersForNumberFormatCheck change them in place.
			List<String> targetNumbers = numbers[1];
			List<String> sourceNumbers = numbers[0];

			// checkZeroDecimal is true here, so separators and trailing decimal zeros are ignored
			// when pairing numbers; separator correctness is left to numberFormatCheck.
			checkDigitMismatch(errorsMap, segment.getSourceLocale(),
					segment.getTargetLocale(), digitMap, numberToTextRules, true,
					numbers, separators, numbersIncludeDash,
					config.isNumberCheckIgnoreLeadingZeros());
			// Clears missing-number errors that the other side's text spells out as words, before
			// those errors are used to filter the target numbers.
			numberToTextMappingCheck(config, errorsMap, targetLocale, targetNoTags, sourceLocale, sourceNoTags, separators);
			// Target numbers with no source partner were already reported, so they are kept out of
			// the separator check; removeAll drops every copy of each listed value.
			targetNumbers.removeAll(errorsMap.get(NumberDifferenceType.TARGET_NUMBER_NOT_FOUND_IN_SOURCE));
			// Also drops targets whose digits match a source number the source format check
			// flagged, plus those excluded by configured patterns. When the source locale has a
			// format, this call removes invalid numbers from sourceNumbers as a side effect.
			targetNumbers = getNumbersForNumberFormatCheck(numberCheckSeparatorsConfig, sourceLocale, sourceNumbers,
					separators, targetNumberFormat, targetNumbers, targetLocale, sourceNoTags);

			// Without a source-locale format there is nothing to compare target separators
			// against, so only digit and mapping errors are reported.
			if (sourceNumberFormat != null) {
				numberFormatCheck(errorsMap, targetNumbers, sourceNumbers, separators, sourceNumberFormat,
						targetNumberFormat);
			}

			// Highlights and message come from the same map; the target format's separator values
			// are lowercased for display in the messages.
			final SegmentError.Highlights highlights = getHighlights(errorsMap);
			String errorComment = getErrors(errorsMap,
					targetNumberFormat.getThousandSeparator().toLowerCase(),
					targetNumberFormat.getDecimalSeparator().toLowerCase(), separators);

			// getErrors returns an empty string when every list is empty or when a message fails
			// to format, and then no error is added.
			if (!errorComment.isEmpty()) {
				addError(result, CHECK_TYPE, severity, errorComment,
						ERROR_EXPLANATION, highlights);
			}

		} else {
			// Fallback when separator checking is off or no target format exists: separators are
			// unified rather than removed, so both the digits and the group layout must agree.
			result = checkWithoutNumberFormatCheck(errorsMap, segment,
					digitMap, numbers, separators, severity,
					numbersIncludeDash, config, targetLocale, sourceLocale,
					targetNoTags, sourceNoTags);
		}

		return result;
	}

	@Override
	public String getDescription() {
		return Messages.getString("TransCheckComponentDescription.10");
	}

	@Override
	public String getDisplayName() {
		return Messages.getString("TransCheckComponent.10");
	}

	@Override
	public String getName() {
		return CHECK_TYPE.type();
	}

	/**
	 * Entries go into a LinkedHashMap, so the options are listed in the order they are added here.
	 */
	@Override
	public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
		LinkedHashMap<String, ConfigurationValueHolder> result = new LinkedHashMap<String, ConfigurationValueHolder>();

		final ConfigurationValueHolder holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
				"Treat numbers separated by hyphens and dashes as single number", null, true, true, false);

		result.put(CONFIG_NUMBERS_INCLUDE_DASH, holder);
		result.put(
				CONFIG_SKIP_UNEDITED_EXACTS,
				new ConfigurationValueHolder(
						ConfigurationTypesEnum.BOOLEAN,
						Messages.getString("TransCheckCommonOption.1"),
						Boolean.FALSE));
		result.put(
				CONFIG_SKIP_UNEDITED_CONTEXTS,
				new ConfigurationValueHolder(
						ConfigurationTypesEnum.BOOLEAN,
						Messages.getString("TransCheckCommonOption.2"),
						Boolean.FALSE));
		result.put(CONFIG_ENABLE_SEPARATORS, new ConfigurationValueHolder(
				ConfigurationTypesEnum.BOOLEAN,
				Messages.getString("TransCheckCommonOption.11"),
				Boolean.FALSE));
		result.put(CONFIG_ENABLE_NUMBER_TO_TEXT_MAP, new ConfigurationValueHolder(
				ConfigurationTypesEnum.BOOLEAN,
				Messages.getString("TransCheckCommonOption.12"),
				Boolean.TRUE));
		result.put(CONFIG_NUMBER_CHECK_SEPARATOR_CONFIG, new ConfigurationValueHolder(
				ConfigurationTypesEnum.BOOLEAN,
				Messages.getString("TransCheckCommonOption.13"),
				Boolean.FALSE));
		return result;
	}

	/**
	 * Removes from one error list each number that a text writes out as a word, using the rules
	 * chosen for the given locale. A number is paired with the first rule whose number is equal
	 * once decimal zeros and separators are removed. Every case-insensitive whole-word hit of any
	 * of that rule's texts removes one copy of the number, so errors ["3", "3"] and the text
	 * "three apples and three pears" lose both copies.
	 */
	private void applyNumberToTextMapping(
			final Map<NumberDifferenceType, List<String>> errorsMap,
			final TransCheckConfig config, final Locale locale, final NumberDifferenceType type,
			final String segmentText, final String separators) {
		List<NumberToTextRule> numberToTextRules = config.getNumberCheckNumberToTextMap() == null
				? new ArrayList<>() : getNumberToTextRules(config.getNumberCheckNumberToTextMap(), locale);
		// Nothing changes when the list is empty or the locale has no rules; a missing text map
		// counts as no rules.
		if (!errorsMap.get(type).isEmpty() && !numberToTextRules.isEmpty()) {
			List<String> errorNumbers = errorsMap.get(type);
			List<String> temp = new ArrayList<>();
			temp.addAll(errorNumbers);
			// Each distinct value is looked up once; temp carries the duplicates so repeated
			// numbers are cleared one per hit.
			for (String number : errorNumbers.stream().distinct().toList()) {
				NumberToTextRule rule = numberToTextRules.stream()
						.filter(numberToTextRule -> getNumberWithoutDecimalZero(numberToTextRule.getNumber(), separators)
								.replaceAll(separators, "").equals(getNumberWithoutDecimalZero(number, separators)
										.replaceAll(separators, "")))
						.findFirst().orElse(null);
				if (rule != null) {
					List<String> texts = rule.getTexts();
					for (String text : texts) {
						// The rule text is placed into the regex as is, between word boundaries,
						// and matched without regard to case.
						Pattern pattern = Pattern.compile(WORD_BOUNDARY.concat(text).concat(WORD_BOUNDARY), Pattern.CASE_INSENSITIVE);
						Matcher matcher = pattern.matcher(segmentText);
						// Each hit removes one occurrence; once temp has no copy left, further
						// removes change nothing.
						while (matcher.find()) {
							temp.remove(number);
						}
					}
				}
			}
			// The error list is replaced by temp, a new mutable list, only when filtering took
			// place.
			errorsMap.put(type, temp);
		}
	}

	/**
	 * Pairs source numbers with target numbers one-to-one and appends the leftovers to the map as
	 * source-not-found and target-not-found errors. Each number is kept twice, in a Full list with
	 * its original text and in a normalized list at the same index. With checkZeroDecimal false,
	 * separators become the broken bar ¦, so "1,000" and "1.000" match but "1000" does not; with
	 * true they are removed.
	 */
	private void checkDigitMismatch(
			final Map<NumberDifferenceType, List<String>> errorsMap,
			final Locale sourceLocale, final Locale targetLocale,
			final Map<String, String> numericalMap,
			final List<NumberToTextRule> numberToTextRules,
			final boolean checkZeroDecimal, final List<String>[] numbers,
			final String separators, final boolean numbersIncludeDash,
			final boolean ignoreLeadingZeros) {

		List<String> sourceNumbers = numbers[0];
		List<String> targetNumbers = numbers[1];
		List<String> mappedTargetNumbers = numbers[2];

		ArrayList<String> srcDigitsFull = new ArrayList<String>();
		ArrayList<String> srcDigits = new ArrayList<String>();
		ArrayList<String> tgtDigitsFull = new ArrayList<String>();
		ArrayList<String> tgtDigits = new ArrayList<String>();
		ArrayList<String> mappedTgtDigitsFull = new ArrayList<String>();
		ArrayList<String> mappedTgtDigits = new ArrayList<String>();

		for (String sourceNum : sourceNumbers) {
			srcDigitsFull.add(sourceNum);

			if (!checkZeroDecimal) {
				srcDigits.add(sourceNum.replaceAll(separators, "\u00A6"));
			} else {

				// Only numbers longer than three characters are trimmed of one or two trailing
				// decimal zeros, so "10.00" becomes "10"; shorter ones just lose their separators.
				if (sourceNum.length() > 3) {
					srcDigits.add(getNumberWithoutDecimalZero(sourceNum, separators)
							.replaceAll(separators, ""));
				} else {
					srcDigits.add(sourceNum.replaceAll(separators, ""));
				}
			}
		}

		for (String targetNum : targetNumbers) {
			tgtDigitsFull.add(targetNum);

			if (!checkZeroDecimal) {
				tgtDigits.add(targetNum.replaceAll(separators, "\u00A6"));
			} else {
				if (targetNum.length() > 3) {
					tgtDigits.add(getNumberWithoutDecimalZero(targetNum, separators)
							.replaceAll(separators, ""));
				} else {
					tgtDigits.add(targetNum.replaceAll(separators, ""));
				}
			}
		}

		// Mapped target numbers whose normalized form already sits in the target list are skipped,
		// so one number is not counted twice.
		for (String mappedNum : mappedTargetNumbers) {
			String plainNum;
			if (!checkZeroDecimal) {
				plainNum = mappedNum.replaceAll(separators, "\u00A6");
			} else {
				plainNum = getNumberWithoutDecimalZero(mappedNum, separators)
						.replaceAll(separators, "");
			}
			if (!tgtDigits.contains(plainNum)) {
				mappedTgtDigitsFull.add(mappedNum);
				mappedTgtDigits.add(plainNum);
			}
		}

		ArrayList<String> sourceNumNotFound = new ArrayList<String>();
		int max = srcDigits.size();

		// Each source number consumes at most one equal target entry, one target entry equal to
		// its mapped form and one mapped-target entry; with source "5", "5" and target "5", the
		// second 5 is reported missing.
		for (int i = 0; i < max; i++) {
			String srcNumber = srcDigits.get(i);
			// Translates the normalized source number into target digits, or into a rule text for
			// non-Western targets, so a number written in another script can still match.
			String mappedSrcNumber = mapNumberToTargetAlphabet(srcNumber, numericalMap,
					numberToTextRules, targetLocale, mappedTgtDigits, tgtDigits,
					errorsMap, srcDigitsFull, srcDigits);
			// A source number counts as found if its normalized or mapped form is among the target
			// or mapped-target entries.
			if (!tgtDigits.contains(srcNumber) &&
					!tgtDigits.contains(mappedSrcNumber) &&
					!mappedTgtDigits.contains(mappedSrcNumber)) {
				sourceNumNotFound.add(srcDigitsFull.get(i));
			}

			// Removal happens on both parallel lists at the same index, keeping Full and
			// normalized entries aligned.
			int offset = tgtDigits.indexOf(srcNumber);
			if (offset != -1) {
				tgtDigitsFull.remove(offset);
				tgtDigits.remove(offset);
			}

			// The second lookup is skipped when mapping changed nothing, so one source number does
			// not consume two equal target entries.
			if (!srcNumber.equals(mappedSrcNumber)) {
				offset = tgtDigits.indexOf(mappedSrcNumber);
				if (offset != -1) {
					tgtDigitsFull.remove(offset);
					tgtDigits.remove(offset);
				}
			}

			offset = mappedTgtDigits.indexOf(mappedSrcNumber);
			if (offset != -1) {
				mappedTgtDigitsFull.remove(offset);
				mappedTgtDigits.remove(offset);
			}
		}

		// Accepts leading-zero differences such as "007" against "7" before errors are recorded,
		// and trims the matching target leftovers too.
		if (ignoreLeadingZeros && !sourceNumNotFound.isEmpty()) {
			removeNumberErrorsWithLeadingZeros(sourceNumNotFound, tgtDigitsFull);
		}
		// Appends by rebuilding the list through compute instead of add, since lists produced by
		// earlier compute calls come from Stream.toList and cannot be modified.
		for (String sourceError : sourceNumNotFound) {
			errorsMap.compute(NumberDifferenceType.SOURCE_NUM_NOT_FOUND_IN_TARGET,
					(key, oldValue) -> Stream.concat(oldValue.stream(), Stream.of(sourceError))
							.toList());
		}
		// Whatever is left in either target list had no source partner; mapped leftovers are
		// reported under the same type.
		errorsMap.compute(NumberDifferenceType.TARGET_NUMBER_NOT_FOUND_IN_SOURCE,
				(key, oldValue) -> Stream.concat(oldValue.stream(), tgtDigitsFull.stream())
						.toList());
		errorsMap.compute(NumberDifferenceType.TARGET_NUMBER_NOT_FOUND_IN_SOURCE,
				(key, oldValue) -> Stream.concat(oldValue.stream(), mappedTgtDigitsFull.stream())
						.toList());
	}

	/**
	 * Returns the first text matched by trailingZerosPattern, or an empty string, which callers
	 * read as "no decimal zeros".
	 */
	private String checkForTrailingZeros(final String number) {
		Matcher matcher = trailingZerosPattern.matcher(number);
		if (matcher.find()) {
			return matcher.group(); // Return the matched pattern
		} else {
			return "";
		}
	}

	/**
	 * Checks one source number that carries a source separator against the first target with the
	 * same digits, decimal zeros ignored. A thousand error is added when the source had a thousand
	 * separator but the target lacks the correct one. A decimal error needs a relevant decimal
	 * part and a target that lacks the correct decimal separator or puts it before the thousand
	 * separator while mixing two kinds: with decimal "," and thousand ".", "1,234.5" is flagged
	 * and "1.234,5" is not.
	 */
	private void checkIfSeparatorIsCorrect(
			final Map<NumberDifferenceType, List<String>> errorsMap,
			final List<String> numbersFromTarget,
			final String correctDecimalSeparator,
			final String correctThousandSeparator, final String separators,
			final String sourceNum, final boolean canHaveMultipleSeparators,
			final boolean checkThousandSeparator, final boolean checkDecimalSeparator) {

		String plainSourceNum = getNumberWithoutDecimalZero(sourceNum, separators)
				.replaceAll(separators, "");
		// True for a source like "10.00", whose decimal zeros the trimming removes.
		boolean sourceHasTrailingZeros = !checkForTrailingZeros(sourceNum).isEmpty() && !sourceNum
				.replaceAll(separators, "").equals(plainSourceNum);

		// The first target with the same digits, decimal zeros ignored, is taken as the partner;
		// without one nothing is reported here.
		final Optional<String> targetNumOptional = numbersFromTarget.stream()
				.filter(num -> getNumberWithoutDecimalZero(num, separators)
						.replaceAll(separators, "").equals(plainSourceNum))
				.findFirst();
		if (targetNumOptional.isPresent()) {
			String targetNum = targetNumOptional.get();
			String targetNumWithoutTrailingZeros = getNumberWithoutDecimalZero(targetNum, separators);
			boolean targetHasTrailingZeros = !checkForTrailingZeros(targetNum).isEmpty()
					&& !targetNum.equals(targetNumWithoutTrailingZeros);
			// Counts the kinds of non-digit characters; 1 means a single separator type is used
			// throughout.
			long distinctNonDigits = targetNum.chars().filter(c -> !Character.isDigit(c)).distinct().count();
			// The trimmed target is used, so a separator that only preceded dropped decimal zeros
			// does not count: with thousand ".", "1234.00" has no thousand separator left and is
			// flagged.
			if (checkThousandSeparator && !targetNumWithoutTrailingZeros.contains(correctThousandSeparator)) {
				errorsMap.compute(NumberDifferenceType.INCORRECT_THOUSAND_SEPARATOR,
						(key, oldValue) -> Stream.concat(oldValue.stream(), Stream.of(targetNum)).toList());
			}

			// Decimal placement matters when the source had a decimal separator without trailing
			// zeros, when both sides have decimal zeros, or when only the target has them although
			// the source had no decimal separator.
			boolean decimalSeparatorCondition = (checkDecimalSeparator && !sourceHasTrailingZeros)
					|| (checkDecimalSeparator && sourceHasTrailingZeros && targetHasTrailingZeros)
					|| (!checkDecimalSeparator && targetHasTrailingZeros);
			boolean correctDecimalCondition = (!targetNum.contains(correctDecimalSeparator)
					|| ((targetNum.indexOf(correctDecimalSeparator) < targetNum.indexOf(correctThousandSeparator))
							&& distinctNonDigits != 1));

			if (decimalSeparatorCondition && correctDecimalCondition) {
				errorsMap.compute(NumberDifferenceType.INCORRECT_DECIMAL_SEPARATOR,
						(key, oldValue) -> Stream.concat(oldValue.stream(), Stream.of(targetNum)).toList());
			}
			// Both callers pass false, so a matched target is consumed and cannot serve a later
			// source number.
			if (!canHaveMultipleSeparators) {
				numbersFromTarget.remove(targetNum);
			}
		}
	}
	/**
	 * Plain digit comparison with no number-to-text rules in the pairing and separators unified
	 * rather than dropped, followed by number-to-text filtering. Source-not-found errors go to one
	 * list and every other type to the target list, and at most one error is added.
	 */
	private ArrayList<SegmentError> checkWithoutNumberFormatCheck(
			final Map<NumberDifferenceType, List<String>> errorsMap,
			final XliffSegment segment, final Map<String, String> digitMap,
			final List<String>[] numbers, final String separators,
			final ValidationResultType severity,
			final boolean numbersIncludeDash, final TransCheckConfig config,
			final Locale targetLocale, final Locale sourceLocale,
			final String targetNoTags, final String sourceNoTags) {
		ArrayList<SegmentError> result = new ArrayList<SegmentError>();

		checkDigitMismatch(errorsMap, segment.getSourceLocale(),
				segment.getTargetLocale(), digitMap, Collections.emptyList(),
				false, numbers, separators, numbersIncludeDash,
				config.isNumberCheckIgnoreLeadingZeros());
		numberToTextMappingCheck(config, errorsMap, targetLocale, targetNoTags, sourceLocale, sourceNoTags, separators);

		List<String> sourceErrors = new ArrayList<String>();
		List<String> targetErrors = new ArrayList<String>();

		for (Entry<NumberDifferenceType, List<String>> entry: errorsMap.entrySet()) {
			NumberDifferenceType type = entry.getKey();
			List<String> errors = entry.getValue();
			if (type.equals(NumberDifferenceType.SOURCE_NUM_NOT_FOUND_IN_TARGET)) {
				sourceErrors.addAll(errors);
			} else {
				targetErrors.addAll(errors);
			}
		}

		final SegmentError.Highlights highlights = new SegmentError.Highlights(
				false, sourceErrors, targetErrors);
		// Both lists non-empty selects the two-argument message; otherwise the one-sided message
		// for whichever list has entries is used.
		if (!sourceErrors.isEmpty() && !targetErrors.isEmpty()) {
			addError(result, CHECK_TYPE, severity, String.format(Messages
					.getString("TransCheckValidator.54"),
					StringUtils.join(sourceErrors, ", "),
					StringUtils.join(targetErrors, ", ")), ERROR_EXPLANATION,
					highlights);
		}
		else if (!sourceErrors.isEmpty()) {
			addError(result, CHECK_TYPE, severity, String.format(Messages
					.getString("TransCheckValidator.55"),
					StringUtils.join(sourceErrors, ", ")), ERROR_EXPLANATION,
					highlights);
		}
		else if (!targetErrors.isEmpty()) {
			addError(result, CHECK_TYPE, severity, String.format(Messages
					.getString("TransCheckValidator.56"),
					StringUtils.join(targetErrors, ", ")), ERROR_EXPLANATION,
					highlights);
		}
		return result;
	}

	/**
	 * Builds a one-or-more character class from the map's keys for source digits or its values for
	 * target digits, appended unescaped; with keys 0 to 9 the result is "[0123456789]+".
	 */
	private String createBasicNumberRegexp(
			final Map<String, String> numericalMap, final boolean isSource) {
		StringBuffer result = new StringBuffer();
		result.append("[");

		for (var it = numericalMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> temp = it.next();
			result.append(isSource ? temp.getKey() : temp.getValue());
		}
		result.append("]+");

		return result.toString();
	}

	/**
	 * Returns a copy of numbers without the entries that configured patterns mark as excluded.
	 * Each pattern runs over the source text; for every hit, the first number inside it, read with
	 * target digits and an optional sign, removes one entry that is exactly equal, separators
	 * included.
	 */
	private List<String> excludeNumbersByRegex(
			final List<String> numbers,
			final List<String> regexNumberFormatsToExclude,
			final String sourceNoTags,
			final Locale sourceLocale,
			final Locale targetLocale, final String separators) {
		List<String> result = new ArrayList<>();
		result.addAll(numbers);

		for (String regex : regexNumberFormatsToExclude) {
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(sourceNoTags);

			while (matcher.find()) {
				String matchedNumberFull = matcher.group();
				String matchedNumber = getNumberOnlyFromText(sourceLocale, targetLocale, separators, matchedNumberFull);
				// A hit containing no digit sequence removes nothing.
				if (!matchedNumber.isEmpty()) {
					for (String number : numbers) {
						if (matchedNumber.equals(number)) {
							result.remove(number);
							break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Appends every match in order with its separators intact; duplicates are kept, which the
	 * one-to-one pairing in checkDigitMismatch relies on.
	 */
	private void extractNumbers(Matcher matcher, String separators, List<String> result) {
		while (matcher.find()) {
			String match = matcher.group();
			result.add(match);
		}
	}

	/**
	 * Builds the message by walking the map in difference-type declaration order, adding one
	 * space-prefixed sentence per non-empty type. Missing-number types get only the joined
	 * numbers, decimal errors also the decimal separator, and thousand-related types the thousand
	 * separator. Of any remaining types, only FOUR_DIGIT_NUMBER_CONTAINS_THOUSAND_SEPARATOR
	 * produces text, once per separator character found in its numbers.
	 */
	private String getErrors(
			final Map<NumberDifferenceType, List<String>> errorsMap,
			final String thousandSeparator, final String decimalSeparator,
			final String separators) {
		final StringBuilder sb = new StringBuilder();
		for (Entry<NumberDifferenceType, List<String>> entry: errorsMap.entrySet()) {
			NumberDifferenceType errorType = entry.getKey();
			List<String> errors = entry.getValue();
			if (!errors.isEmpty()) {
				if (errorType.equals(NumberDifferenceType.SOURCE_NUM_NOT_FOUND_IN_TARGET) ||
						errorType.equals(NumberDifferenceType.TARGET_NUMBER_NOT_FOUND_IN_SOURCE)
				) {
					sb.append(" ").append(
							String.format(errorType.getMessage(), StringUtils
									.join(errors, ", ")));
				} else if (errorType.equals(NumberDifferenceType.INCORRECT_DECIMAL_SEPARATOR)) {
					sb.append(" ").append(String.format(errorType.getMessage(),
							StringUtils.join(errors, ", "), decimalSeparator));
				} else if (errorType.equals(NumberDifferenceType.FOUR_DIGIT_NUMBER_NO_THOUSAND_SEPARATOR)
								|| NumberDifferenceType.INCORRECT_THOUSAND_SEPARATOR.equals(errorType)
				) {
					sb.append(" ").append(
							String.format(errorType.getMessage(), StringUtils
									.join(errors, ", "), thousandSeparator));
				} else {
					Map<String, List<String>> errorsSortedByIncorrectThousandSeparator =
							getErrorsSortedByIncorrectThousandSeparator(errors, separators);

					for (Entry<String, List<String>> entry2: errorsSortedByIncorrectThousandSeparator.entrySet()) {
						String separator = entry2.getKey();
						List<String> decimalSeparatorErrors = entry2.getValue();
						// Any exception while formatting ends the whole method with an empty
						// string, which checkSegment treats as no error.
						try {
							if (errorType
									.equals(NumberDifferenceType.FOUR_DIGIT_NUMBER_CONTAINS_THOUSAND_SEPARATOR)) {
									sb.append(" ").append(String.format(errorType.getMessage(),
									StringUtils.join(decimalSeparatorErrors, ", "),
									DigitSeparatorType.getStringRepresentation(separator)));
							}
						} catch (Exception ex) {
							System.err.println("ERROR: " + ex.getMessage());
							return "";
						}
					}
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Groups numbers by each separator character they contain, keeping first-seen order; a number
	 * is added once per occurrence, so ["1 234", "1.234.567"] gives {" ": ["1 234"], ".":
	 * ["1.234.567", "1.234.567"]}.
	 */
	private Map<String, List<String>> getErrorsSortedByIncorrectThousandSeparator(
			final List<String> errors, final String separators) {
		Map<String, List<String>> errorsSortedByIncorrectThousandSeparator =
				new LinkedHashMap<>();

		for (String error : errors) {
			Pattern groupingPattern = Pattern.compile(separators);
			Matcher groupingMatcher = groupingPattern.matcher(error);
			while (groupingMatcher.find()) {
				String current = groupingMatcher.group();
				// merge copies both lists into a new one, because the Arrays.asList lists cannot
				// grow.
				errorsSortedByIncorrectThousandSeparator.merge(current, Arrays.asList(error),
						(oldValue, newValue) -> {
							List<String> res = new ArrayList<String>();
							res.addAll(oldValue);
							res.addAll(newValue);
							return res;
						});
			}
		}

		return errorsSortedByIncorrectThousandSeparator;
	}

	/**
	 * Handles one source number against target numbers with exactly four digits. A source number
	 * with neither source separator is paired with the first four-digit target having the same
	 * digits, and a differing target is judged by whether the target format wants a thousand
	 * separator in four-digit numbers. A source number with a separator goes to
	 * checkIfSeparatorIsCorrect.
	 */
	private void getFourDigitNumberErrors(
			final Map<NumberDifferenceType, List<String>> errorsMap,
			final String sourceNum,
			final String sourceThousandSeparator,
			final List<String> fourDigitNumbersFromTarget,
			final String targetThousandSeparator, final String separators,
			final String sourceDecimalSeparator,
			final String targetDecimalSeparator, final NumberFormat targetNumberFormat) {
		boolean hasSourceThousandSeparator = sourceNum.contains(sourceThousandSeparator);
		boolean hasSourceDecimalSeparator = sourceNum.contains(sourceDecimalSeparator);

		if (!hasSourceThousandSeparator && !hasSourceDecimalSeparator) {
			// Digits are compared with separators removed but decimal zeros kept.
			final Optional<String> targetNumOptionalFourDigit =
					fourDigitNumbersFromTarget.stream()
							.filter(num -> num.replaceAll(separators, "")
									.equals(sourceNum.replaceAll(separators, "")))
							.findFirst();
			if (targetNumOptionalFourDigit.isPresent()) {
				String targetNum = targetNumOptionalFourDigit.get();
				// Only targets written differently from the source are judged; the pair is still
				// consumed below.
				if (!targetNum.equals(sourceNum)) {
					boolean enableSeparatorsForFourDigitNumbers = targetNumberFormat
							.isEnableThousandSeparatorForFourDigitNumbers();
					boolean hasDecimalSeparator = targetNum.contains(targetDecimalSeparator);
					boolean hasThousandSeparator = targetNum.contains(targetThousandSeparator);
					// A leading non-digit, such as a sign, is skipped before splitting into
					// groups.
					Character firstCharacter = targetNum.charAt(0);
					boolean isDigit = Character.isDigit(firstCharacter);
					String plainTargetNum = !isDigit ? targetNum.substring(1) : targetNum;
					String[] digits =
							plainTargetNum.replaceAll(separators, DOT).split("\\" + DOT);

					// With thousand ".", decimal "," and four-digit separators on, source "1234":
					// target "1,234" uses the decimal sign and gets a thousand error, while
					// "12.34" has a two-digit first group and gets a decimal error.
					if (hasDecimalSeparator && enableSeparatorsForFourDigitNumbers) {
						errorsMap.compute(NumberDifferenceType.INCORRECT_THOUSAND_SEPARATOR,
								(key, oldValue) -> Stream.concat(oldValue.stream(), Stream.of(targetNum))
										.toList());
					} else if (hasThousandSeparator && enableSeparatorsForFourDigitNumbers && digits[0].length() > 1)
					{
						errorsMap.compute(NumberDifferenceType.INCORRECT_DECIMAL_SEPARATOR,
								(key, oldValue) -> Stream.concat(oldValue.stream(), Stream.of(targetNum))
										.toList());
					} else if (!enableSeparatorsForFourDigitNumbers && digits.length > 1) {
						// With four-digit separators off, any split in the target, as in "1.234",
						// is reported as an unwanted thousand separator.
						errorsMap.compute(
								NumberDifferenceType.FOUR_DIGIT_NUMBER_CONTAINS_THOUSAND_SEPARATOR,
								(key, oldValue) -> Stream.concat(oldValue.stream(), Stream.of(targetNum))
										.toList());
					}
				}
				// The paired target is removed even when identical to the source, so each
				// four-digit target serves one source number.
				fourDigitNumbersFromTarget.remove(fourDigitNumbersFromTarget.indexOf(targetNum));
			}
		} else {
			// Source numbers containing a source separator are checked for target separator
			// placement instead.
			checkIfSeparatorIsCorrect(errorsMap, fourDigitNumbersFromTarget, targetDecimalSeparator,
					targetThousandSeparator, separators, sourceNum, false,
					hasSourceThousandSeparator, hasSourceDecimalSeparator);
		}
	}

	/**
	 * Splits numbers by whether they hold exactly four digits once separators and a leading
	 * non-digit such as a sign are ignored: true returns those with four, false the rest, in
	 * order. "-1,234" counts as four digits, "12,345" does not.
	 */
	private List<String> getFourDigitNumbers(final List<String> numbers,
			final boolean fourDigitNumbers, final String separators) {
		List<String> result = new ArrayList<String>();
		if (fourDigitNumbers) {
			for (String num : numbers) {
				// charAt(0) expects non-empty entries; each regex match holds at least one digit.
				Character firstCharacter = num.charAt(0);
				boolean isDigit = Character.isDigit(firstCharacter);
				String tgtNumNoSeparators = num.replaceAll(separators, "");
				if ((isDigit && (tgtNumNoSeparators.length() == 4)) ||
						(!isDigit &&
								(num.substring(1).replaceAll(separators, "").length() == 4)) ) {
					result.add(num);
				}
			}
		} else {
			for (String num : numbers) {
				Character firstCharacter = num.charAt(0);
				boolean isDigit = Character.isDigit(firstCharacter);
				String tgtNumNoSeparators = num.replaceAll(separators, "");
				if ((isDigit && (tgtNumNoSeparators.length() != 4)) ||
						(!isDigit &&
								(num.substring(1).replaceAll(separators, "").length() != 4)) ) {
					result.add(num);
				}
			}
		}

		return result;
	}

	/**
	 * Validates the four-digit numbers of one list against a single format; checkSegment reaches
	 * it only for source numbers. With four-digit separators on, using thousand "." and decimal
	 * ",", "12.34" gets a decimal error and "1 234" a thousand error. With them off, only numbers
	 * longer than four characters are examined.
	 */
	private void getFourDigitNumbersErrors(
			final Map<NumberDifferenceType, List<String>> errorsMap,
			final List<String> targetNumbers, final String separators,
			final NumberFormat numberFormat, final String thousandSeparator,
			final String decimalSeparator) {
		List<String> fourDigitNumbersFromTarget = getFourDigitNumbers(targetNumbers,
				true, separators);
		if (numberFormat.isEnableThousandSeparatorForFourDigitNumbers()) {
			for (String fourDigitNum : fourDigitNumbersFromTarget) {
				Character firstCharacter = fourDigitNum.charAt(0);
				boolean isDigit = Character.isDigit(firstCharacter);
				// replaceFirst on a one-character class deletes that character's first occurrence,
				// which is the leading character.
				String plainFourDigitNum = (!isDigit) ?
						fourDigitNum.replaceFirst("[".concat(firstCharacter.toString()).concat("]"), "") :
					fourDigitNum;
				String[] digits = plainFourDigitNum.replaceAll(separators, DOT).split("\\" + DOT);

				if (digits[0].length() != 1 && !fourDigitNum.contains(decimalSeparator)) {
					String errorNumber = !isDigit ? firstCharacter.toString().concat(plainFourDigitNum) : fourDigitNum;
					errorsMap.compute(NumberDifferenceType.INCORRECT_DECIMAL_SEPARATOR,
							(key, oldValue) -> Stream.concat(oldValue.stream(), Stream.of(errorNumber)).toList());
				} else if (digits[0].length() == 1 && !fourDigitNum.contains(thousandSeparator) && !fourDigitNum.contains(decimalSeparator)) {
					String errorNumber = !isDigit ? firstCharacter.toString().concat(plainFourDigitNum) : fourDigitNum;
					errorsMap.compute(NumberDifferenceType.INCORRECT_THOUSAND_SEPARATOR,
							(key, oldValue) -> Stream.concat(oldValue.stream(), Stream.of(errorNumber)).toList());
				}
			}
		} else {
			for (String fourDigitNum : fourDigitNumbersFromTarget) {
				String[] digits = fourDigitNum.replaceAll(separators, DOT).split("\\" + DOT);
				// More than four characters means a separator or sign is present; bare "1234" is
				// left alone.
				if (fourDigitNum.length() > 4) {
					// A two-digit first group without the decimal sign, as in "12.34", is a
					// decimal error; any other first-group length, as in "1.234", counts as a
					// thousand separator that four-digit numbers should not have.
					if (digits[0].length() == 2 && !fourDigitNum.contains(decimalSeparator)) {
						errorsMap.compute(NumberDifferenceType.INCORRECT_DECIMAL_SEPARATOR,
								(key, oldValue) -> Stream.concat(oldValue.stream(), Stream.of(fourDigitNum)).toList());
					} else if (digits[0].length() != 2){
						errorsMap.compute(
								NumberDifferenceType.FOUR_DIGIT_NUMBER_CONTAINS_THOUSAND_SEPARATOR,
								(key, oldValue) -> Stream.concat(oldValue.stream(), Stream.of(fourDigitNum)).toList());
					}
				} 

			}
		}
	}

	/**
	 * Only source-not-found numbers are highlighted in the source; numbers of every other type
	 * point into the target.
	 */
	private SegmentError.Highlights getHighlights(
			final Map<NumberDifferenceType, List<String>> errorsMap) {
		List<String> sourceErrors = new ArrayList<String>();
		List<String> targetErrors = new ArrayList<String>();

		for (Entry<NumberDifferenceType, List<String>> entry: errorsMap.entrySet()) {
			NumberDifferenceType type = entry.getKey();
			List<String> errors = entry.getValue();
			if (type.equals(NumberDifferenceType.SOURCE_NUM_NOT_FOUND_IN_TARGET)) {
				sourceErrors.addAll(errors);
			} else {
				targetErrors.addAll(errors);
			}
		}

		return new SegmentError.Highlights(false, sourceErrors, targetErrors);
	}

	/**
	 * Flags numbers whose group layout cannot be valid and removes them from the caller's list,
	 * looping over a copy so the list can shrink meanwhile. A first group over three digits, as in
	 * "1234.56", is a decimal error; a middle group not three digits long, as in "1.23.456", is a
	 * thousand error. The last group is not checked, and a number can land under both types.
	 */
	private void getInvalidNumbers(
			final Map<NumberDifferenceType, List<String>> errorsMap,
			final List<String> sourceNumbers, final String separators) {
		// go through all numbers and check for errors and remove invalid numbers
		List<String> tempList = new ArrayList<>();
		tempList.addAll(sourceNumbers);
		for (String number: tempList) {
			String[] digits = number.replaceAll(separators, DOT).split("\\" + DOT);
			if (digits.length > 1) {
				// check if first set of digits is more than 3
				if (digits[0].length() > 3) {
					// When reached from checkSegment this list is numbers[0], so the removed
					// source number also drops out of the later cross-locale numberFormatCheck.
					sourceNumbers.remove(number);
					errorsMap.compute(NumberDifferenceType.INCORRECT_DECIMAL_SEPARATOR,
							(key, oldValue) -> Stream.concat(oldValue.stream(), Stream.of(number)).toList());
				}

				// check if other sets are 3 digits long
				for (int i = 1; i < digits.length - 1; i++) {
					// The index runs from 1 to length - 2, so only groups between the first and
					// the last must have three digits; the first failure ends the scan.
					if (digits[i].length() != 3) {
						sourceNumbers.remove(number);
						errorsMap.compute(NumberDifferenceType.INCORRECT_THOUSAND_SEPARATOR,
								(key, oldValue) -> Stream.concat(oldValue.stream(), Stream.of(number)).toList());
						break;
					}
				}
			}
		}

	}

	/**
	 * Counterpart of getFourDigitNumberErrors for targets that are not four digits long. Matching
	 * ignores trailing decimal zeros, and the matched target stays in the list, so it can answer
	 * several equal source numbers. A differing target longer than three characters after its sign
	 * goes to the one-separator or multi-separator rules, depending on how many non-digits it has.
	 */
	private void getNonFourDigitNumberErrors(
			final Map<NumberDifferenceType, List<String>> errorsMap,
			final String sourceNum,
			final String sourceThousandSeparator,
			final List<String> nonFourDigitNumbersFromTarget,
			final String targetThousandSeparator, final String separators,
			final String sourceDecimalSeparator,
			final String targetDecimalSeparator, final NumberFormat targetNumberFormat) {
		boolean hasSourceThousandSeparator = sourceNum.contains(sourceThousandSeparator);
		boolean hasSourceDecimalSeparator = sourceNum.contains(sourceDecimalSeparator);

		if (!hasSourceThousandSeparator && !hasSourceDecimalSeparator) {
			String plainSourceNum = getNumberWithoutDecimalZero(sourceNum, separators)
					.replaceAll(separators, "");
			final Optional<String> targetNumOptional = nonFourDigitNumbersFromTarget
					.stream()
					.filter(num -> getNumberWithoutDecimalZero(num, separators).replaceAll(separators, "")
							.equals(plainSourceNum)).findFirst();

			if (targetNumOptional.isPresent()) {
				String targetNum = targetNumOptional.get();
				// Only differing spellings are judged: "12345" against "12,345" is, "12345"
				// against itself is not.
				if (!targetNum.equals(sourceNum)) {
					Character firstCharacter = targetNum.charAt(0);
					boolean isDigit = Character.isDigit(firstCharacter);
					targetNum = !isDigit ? targetNum.substring(1) : targetNum;
					long nonDigitCount = targetNum.chars().filter(c -> !Character.isDigit(c)).count();
					long distinctNonDigits = targetNum.chars().filter(c -> !Character.isDigit(c)).distinct().count();
					String errorNumber = !isDigit ? firstCharacter.toString().concat(targetNum) : targetNum;
					// Exactly one non-digit is taken to be a single thousand or decimal separator.
					if (nonDigitCount == 1 && targetNum.length() > 3) { // only decimal separator or thousand separator
						getNumbersWithOneNonDigitCharacterErrors(errorsMap, errorNumber, separators,
								targetDecimalSeparator, targetThousandSeparator);
					} else if (targetNum.length() > 3){ // multiple separators present
						getNumbersWithMultipleNonDigitCharacterErrors(errorsMap, errorNumber, separators,
								targetDecimalSeparator, targetThousandSeparator, distinctNonDigits);
					}
				}
			}
		} else {
			checkIfSeparatorIsCorrect(errorsMap, nonFourDigitNumbersFromTarget, targetDecimalSeparator,
					targetThousandSeparator, separators, sourceNum, false,
					hasSourceThousandSeparator, hasSourceDecimalSeparator);
		}
	}

	/**
	 * Validates the non-four-digit numbers of one list against a single format with the same
	 * one-separator and multi-separator rules; numbers of three characters or fewer after the sign
	 * are skipped.
	 */
	private void getNonFourDigitNumbersErrors(
			final Map<NumberDifferenceType, List<String>> errorsMap,
			final List<String> targetNumbers, final String separators,
			final String thousandSeparator, final String decimalSeparator) {

		List<String> nonFourDigitNumbersFromTarget = getFourDigitNumbers(targetNumbers,
				false, separators);

		for (String nonFourDigitNum : nonFourDigitNumbersFromTarget) {
			Character firstCharacter = nonFourDigitNum.charAt(0);
			boolean isDigit = Character.isDigit(firstCharacter);
			// The sign is removed for counting non-digits and put back in errorNumber, so reports
			// show the number as written.
			nonFourDigitNum = (!isDigit) ? nonFourDigitNum.replaceFirst(
					"[".concat(firstCharacter.toString()).concat("]"), "") :
				nonFourDigitNum;
			long nonDigitCount =
					nonFourDigitNum.chars().filter(c -> !Character.isDigit(c)).count();
			long distinctNonDigits =
					nonFourDigitNum.chars().filter(c -> !Character.isDigit(c)).distinct().count();
			String errorNumber = !isDigit ? firstCharacter.toString().concat(nonFourDigitNum) : nonFourDigitNum;

			if (nonDigitCount == 1 && nonFourDigitNum.length() > 3) { // only thousand or decimal separator found
				getNumbersWithOneNonDigitCharacterErrors(errorsMap, errorNumber, separators,
						decimalSeparator, thousandSeparator);
			} else if (nonFourDigitNum.length() > 3) { // multiple non digit characters found
				getNumbersWithMultipleNonDigitCharacterErrors(errorsMap, errorNumber, separators,
						decimalSeparator, thousandSeparator, distinctNonDigits);
			}
		}

	}

	/**
	 * Returns the first number in the text written with target digits, an optional sign and single
	 * separators between groups, or an empty string; the digit map is rebuilt from the two locales
	 * on each call.
	 */
	private String getNumberOnlyFromText(final Locale sourceLocale,
			final Locale targetLocale, final String separators,
			final String targetText) {
		String result = "";
		Map<String, String> numericalMap = Constants.getNumericalMap(sourceLocale,
				targetLocale);
		String targetDigitsRegex = createBasicNumberRegexp(numericalMap, false);
		String targetNumberRegex = "[-+]?" + targetDigitsRegex + "("
				+ separators + targetDigitsRegex + ")*";
		Pattern targetNumberPattern = Pattern.compile(targetNumberRegex);
		Matcher matcher = targetNumberPattern.matcher(targetText);

		if (matcher.find()) {
			result = matcher.group();
		}
		return result;
	}

	/**
	 * Extracts the three number lists in text order. A number is a digit run, signed only when
	 * math signs are on, followed by groups each joined by one separator character; with Western
	 * digits "-1,234.5" is one number, and the final dot of "5." is left out. An empty or null
	 * target returns three empty lists without reading the source.
	 */
	private List<String>[] getNumbers(final Locale sourceLocale, final String source,
			final Locale targetLocale, final String target,
			final Map<String, String> numericalMap, final String mathSignsQuantifier,
			final String separators, final List<NumberToTextRule> numberToTextRules) {
		List<String>[] result = new ArrayList[3];
		result[0] = new ArrayList<String>();
		result[1] = new ArrayList<String>();
		result[2] = new ArrayList<String>();

		if (StringUtils.isEmpty(target)) {
			return result;
		}

		// Source Numbers
		String sourceDigitsRegex = createBasicNumberRegexp(numericalMap, true);
		String sourceNumberRegex = "[-+]" + mathSignsQuantifier + sourceDigitsRegex + "("
				+ separators + sourceDigitsRegex + ")*";
		Pattern sourceNumberPattern = Pattern.compile(sourceNumberRegex);
		Matcher sourceNumberMatcher = sourceNumberPattern.matcher(source);

		while (sourceNumberMatcher.find()) {
			String match = sourceNumberMatcher.group();
			result[0].add(match);
		}

		// Target Numbers and Mapped Numbers
		if (!targetLocale.isWesternLocale() && !numberToTextRules.isEmpty()) {
			// Non-Western target with number-to-text rules: target numbers are read with the
			// source pattern, and rule texts fill the mapped list.
			handleNonWesternLocale(target, separators, numberToTextRules, targetLocale, sourceNumberPattern, result);
		} else {
			// Otherwise the mapped list holds numbers written in the target's own digits.
			handleWesternLocale(target, numericalMap, separators, sourceNumberPattern, result, mathSignsQuantifier);
		}

		return result;
	}


	/**
	 * Chooses which target numbers take part in the separator check. Digits-only forms of source
	 * numbers flagged by the source format check are gathered first. A target is kept if it is not
	 * among them and lacks four digits, if it has four digits and the format wants four-digit
	 * separators, or, with that option off, if it is not among them and has five characters:
	 * "1.234" stays, "1234" goes.
	 */
	private List<String> getNumbersForNumberFormatCheck(
			final NumberCheckSeparatorsConfig numberCheckSeparatorsConfig,
			final Locale sourceLocale, final List<String> sourceNumbers,
			final String separators, final NumberFormat numberFormat,
			final List<String> targetNumbers, final Locale targetLocale, final String sourceNoTags) {
		List<String> result = targetNumbers;
		List<String> sourceErrors = getSourceNumbersWithErrors(numberCheckSeparatorsConfig,
				sourceLocale, sourceNumbers, separators);

		result = result.stream().filter(number -> {
			// A fixed dash-including separator set is used, so digits compare alike whether or not
			// the dash option is on.
			String plainNumber = number.replaceAll("[-\u2013\u2011 .,\u00A0'\u060C\u066B]", "");

			// Calculate length of number
			int numberLength = plainNumber.length();

			// Check if the number is four digits long
			boolean isFourDigitNumber = numberLength == 4;

			// Check if the number is not in the source errors
			boolean isNotInSourceErrors = !sourceErrors.contains(plainNumber);

			// Check if thousand separator for four-digit numbers is enabled
			boolean isSeparatorsEnabled = numberFormat.isEnableThousandSeparatorForFourDigitNumbers();

			// Return true if any of the conditions are met
			return (isNotInSourceErrors && numberLength != 4) || (isFourDigitNumber && isSeparatorsEnabled)
					|| (isNotInSourceErrors && number.length() == 5 && !isSeparatorsEnabled);
		}).toList();

		// Returns a new mutable list in place of the stream result, which cannot be modified.
		result = excludeNumbersByRegex(result, numberCheckSeparatorsConfig.getExcludeNumberFormatFromSeparatorCheck(), sourceNoTags,
				sourceLocale, targetLocale, separators);

		return result;
	}

	/**
	 * Judges a number with several non-digit characters, sign included, against the target
	 * separators. With thousand "." and decimal ",": "1,234,567" lacks "." and gets a thousand
	 * error, "1,234.56" puts "," before "." and gets both, "1.234.567" passes. A first "." after
	 * index 3, as in "1234.567.8", also gives both errors.
	 */
	private void getNumbersWithMultipleNonDigitCharacterErrors(
			final Map<NumberDifferenceType, List<String>> errorsMap,
			final String nonFourDigitNum, final String separators,
			final String decimalSeparator, final String thousandSeparator,
			final long distinctNonDigits) {
		if (!nonFourDigitNum.contains(thousandSeparator)) {
			errorsMap.compute(NumberDifferenceType.INCORRECT_THOUSAND_SEPARATOR,
					(key, oldValue) -> Stream.concat(oldValue.stream(), Stream.of(nonFourDigitNum)).toList());
			// Two distinct separators with neither being the decimal one, as in "1 234'5", adds a
			// decimal error as well.
			if (distinctNonDigits == 2 && !nonFourDigitNum.contains(decimalSeparator)) {
				errorsMap.compute(NumberDifferenceType.INCORRECT_DECIMAL_SEPARATOR,
						(key, oldValue) -> Stream.concat(oldValue.stream(), Stream.of(nonFourDigitNum))
								.toList());
			}
		} else if ((nonFourDigitNum.indexOf(decimalSeparator) < nonFourDigitNum.indexOf(thousandSeparator)
				&& nonFourDigitNum.contains(decimalSeparator))
				|| nonFourDigitNum.indexOf(thousandSeparator) > 3) {
			errorsMap.compute(NumberDifferenceType.INCORRECT_THOUSAND_SEPARATOR,
					(key, oldValue) -> Stream.concat(oldValue.stream(), Stream.of(nonFourDigitNum)).toList());
			errorsMap.compute(NumberDifferenceType.INCORRECT_DECIMAL_SEPARATOR,
					(key, oldValue) -> Stream.concat(oldValue.stream(), Stream.of(nonFourDigitNum)).toList());
		} else if (!nonFourDigitNum.contains(decimalSeparator) && distinctNonDigits > 1) {
			// With the thousand sign present, no decimal sign and a second kind of separator, as
			// in "1.234'567", a decimal error is reported.
			errorsMap.compute(NumberDifferenceType.INCORRECT_DECIMAL_SEPARATOR,
					(key, oldValue) -> Stream.concat(oldValue.stream(), Stream.of(nonFourDigitNum)).toList());
		} else if (!nonFourDigitNum.contains(decimalSeparator) && distinctNonDigits == 1) {
			// One kind of separator and no decimal sign: each group over three digits, as in
			// "1.23.4567", adds one decimal error entry.
			String[] digits = nonFourDigitNum.replaceAll(separators, DOT).split("\\" + DOT);
			for (String digit: digits) {
				if (digit.length() > 3) {
					errorsMap.compute(NumberDifferenceType.INCORRECT_DECIMAL_SEPARATOR,
							(key, oldValue) -> Stream.concat(oldValue.stream(), Stream.of(nonFourDigitNum))
									.toList());
				}
			}
		}
	}

	/**
	 * Judges a number with exactly one separator by its first two groups. Without the decimal
	 * sign, a first group over three digits or a second group not three long is a decimal error;
	 * with thousand "." and decimal ",", "12.34" gets one. Otherwise a three-digit second group
	 * without the thousand sign, as in "12,345", is a thousand error.
	 */
	private void getNumbersWithOneNonDigitCharacterErrors(
			final Map<NumberDifferenceType, List<String>> errorsMap,
			final String nonFourDigitNum, final String separators,
			final String decimalSeparator, final String thousandSeparator) {
		String[] digits = nonFourDigitNum.replaceAll(separators, DOT).split("\\" + DOT);
		// if at most 3 digits long and second part 3 digits long no decimal separator
		if ((digits[0].length() > 3 || digits[1].length() != 3)
				&& !nonFourDigitNum.contains(decimalSeparator)) {
			errorsMap.compute(NumberDifferenceType.INCORRECT_DECIMAL_SEPARATOR,
					(key, oldValue) -> Stream.concat(oldValue.stream(), Stream.of(nonFourDigitNum))
							.toList());
		} else if (!nonFourDigitNum.contains(thousandSeparator) && digits[1].length() == 3){
			errorsMap.compute(NumberDifferenceType.INCORRECT_THOUSAND_SEPARATOR,
					(key, oldValue) -> Stream.concat(oldValue.stream(), Stream.of(nonFourDigitNum))
							.toList());
		}
		// have more digits and no thousand separator present
		if (digits[0].length() > 3 && !digits[0].contains(thousandSeparator)) {
			// A first group over three digits also gets a thousand error, so "1234,5" is flagged
			// here, and "1234.5" ends up under both types.
			errorsMap.compute(NumberDifferenceType.INCORRECT_THOUSAND_SEPARATOR,
					(key, oldValue) -> Stream.concat(oldValue.stream(), Stream.of(nonFourDigitNum)).toList());
		}
	}

	/**
	 * Returns the rules of the first locale-map entry that has an enabled locale equal to the
	 * given one, or else an enabled locale equal to its language alone; an empty list means no
	 * entry applies. Entries are tried in order, so an earlier language-only match beats a later
	 * exact one.
	 */
	private List<NumberToTextRule> getNumberToTextRules(
			final NumberCheckNumberToTextMap numberCheckNumberToTextMap,
			final Locale targetLocale) {
		List<NumberToTextRule> targetNumberToTextRules = new ArrayList<NumberToTextRule>();
		for (NumberCheckNumberToTextMapLocale numberCheckNumberToTextMapLocale : numberCheckNumberToTextMap
				.getNumberCheckNumberToTextMapLocales()) {
			// Exact locale first, then language, within this entry only; each configured locale is
			// rebuilt from its code with Locale.makeLocale before comparing.
			final ConfigurationLocale locale = numberCheckNumberToTextMapLocale.getLocales()
					.stream()
					.filter(l -> Locale.makeLocale(l.getLocale()
							.getCode()).equals(targetLocale) && l.isEnabled())
					.findFirst().orElseGet(() -> numberCheckNumberToTextMapLocale.getLocales()
							.stream()
							.filter(l -> Locale.makeLocale(l.getLocale()
									.getCode()).equals(Locale.makeLocale(targetLocale.getLanguage())) &&
									l.isEnabled())
					.findFirst()
					.orElse(null));
					if (locale != null) {
						targetNumberToTextRules = numberCheckNumberToTextMapLocale.getNumberToTextRules();
						break;
					}

		}

		return targetNumberToTextRules;
	}

	/**
	 * Removes a trailing decimal part of one or two zeros from numbers like:
	 *           0.0 -> 0
	 *           0.00 -> 0
	 *           -1.0 -> -1
	 *           10.00 -> 10
	 *           A number like "1.000" is kept as it is, since three zeros
	 *           are taken as a thousands group rather than decimals.
	 *
	 * @param number
	 *            String
	 * @return String - the number that had decimal zeros removed
	 */

	private String getNumberWithoutDecimalZero(final String number, final String separators) {
		String result = number;

		// For "1 250,00" the match is the whole number.
		String current = checkForTrailingZeros(number);
		if (!current.isEmpty()) {
			String[] digits = current.replaceAll(separators, DOT).split("\\" + DOT);
			// Only the last group's zeros are counted; the cut removes them plus the single
			// separator before them from the end of the number, so "1 250,00" becomes "1 250".
			int numOfZeros = digits[digits.length - 1].length();
			result = number.substring(0, number.length() - numOfZeros - 1);
		}

		return result;
	}

	/**
	 * Runs the single-format check over the source numbers with the source locale's format and
	 * returns the digits-only form of every number flagged under any type. It also removes invalid
	 * numbers from sourceNumbers; with no source format nothing is checked and the result is
	 * empty.
	 */
	private List<String> getSourceNumbersWithErrors(
			final NumberCheckSeparatorsConfig numberCheckSeparatorsConfig,
			final Locale sourceLocale, final List<String> sourceNumbers,
			final String separators) {
		final List<String> result = new ArrayList<>();

		final Map<NumberDifferenceType, List<String>> sourceErrorsMap = initializeErrorsMap();
		final NumberFormat sourceNumberFormat = getNumberFormat(numberCheckSeparatorsConfig,
				sourceLocale);

		if (sourceNumberFormat != null) {
			// This overload takes separator characters, so the format's configured separators are
			// converted first.
			numberFormatCheck(sourceErrorsMap, sourceNumbers, separators, sourceNumberFormat,
					DigitSeparatorType.getCharacter(sourceNumberFormat.getThousandSeparator()),
					DigitSeparatorType
							.getCharacter(sourceNumberFormat.getDecimalSeparator()));
		}

		for (Entry<NumberDifferenceType, List<String>> entry : sourceErrorsMap.entrySet()) {
			for (String number : entry.getValue()) {
				// Separators, hyphens and dashes are stripped, so flagged numbers compare by
				// digits with the target numbers in getNumbersForNumberFormatCheck.
				result.add(number.replaceAll("[-\u2013\u2011 .,\u00A0'\u060C\u066B]", ""));
			}
		}

		return result;
	}

	/**
	 * Target numbers are read with the source-digit pattern; each rule text found anywhere in the
	 * target as a substring, and not equal to an extracted number, joins the mapped list once,
	 * however often it occurs.
	 */
	private void handleNonWesternLocale(String target, String separators, List<NumberToTextRule> numberToTextRules,
			Locale targetLocale, Pattern sourceNumberPattern, List<String>[] result) {
		Matcher targetNumberMatcher = sourceNumberPattern.matcher(target);
		extractNumbers(targetNumberMatcher, separators, result[1]);
		final Set<String> tgtDigits = new HashSet<>(result[1]);

		for (NumberToTextRule rule : numberToTextRules) {
			for (String text : rule.getTexts()) {
				if (target.contains(text) && !tgtDigits.contains(text)) {
					result[2].add(text);
				}
			}
		}
	}

	/**
	 * Reads the target twice: with the source-digit pattern into the target list, and with the
	 * target-digit pattern into the mapped list. Only mapped matches whose separator-unified form
	 * was not already found are kept, so with a Western-to-Western map both patterns find the same
	 * numbers and the mapped list stays empty.
	 */
	private void handleWesternLocale(String target, Map<String, String> numericalMap, String separators,
			Pattern sourceNumberPattern, List<String>[] result, String mathSignsQuantifier) {
		String targetDigitsRegex = createBasicNumberRegexp(numericalMap, false);
		String targetNumberRegex = "[-+]" + mathSignsQuantifier + targetDigitsRegex + "("
				+ separators + targetDigitsRegex + ")*";
		Pattern targetNumberPattern = Pattern.compile(targetNumberRegex);

		// Target Numbers
		Matcher targetNumberMatcher = sourceNumberPattern.matcher(target);
		extractNumbers(targetNumberMatcher, separators, result[1]);

		// Mapped Target Numbers
		Matcher mappedTargetNumberMatcher = targetNumberPattern.matcher(target);
		// Separators are unified to ¦ so that "1.000" and "1,000" count as the same number here.
		Set<String> existingNumbers = new HashSet<>(
				result[1].stream()
						.map(num1 -> num1.replaceAll(separators, "\u00A6"))
						.collect(Collectors.toList()));

		// Iterate through matched numbers
		while (mappedTargetNumberMatcher.find()) {
			String num = mappedTargetNumberMatcher.group();
			String plainNum = num.replaceAll(separators, "\u00A6");
			if (!existingNumbers.contains(plainNum)) {
				result[2].add(num);
			}
		}
	}

	/**
	 * Logs and returns false when the target locale has no format, which sends checkSegment to the
	 * plain comparison.
	 */
	private boolean hasTargetNumberFormat(final TransCheckConfig config,
			final XliffSegment segment) {
		final NumberCheckSeparatorsConfig numberCheckSeparatorsConfig =
				config.getNumberCheckSeparatorsConfig();
		final Locale targetLocale = segment.getTargetLocale();
		final NumberFormat targetNumberFormat = getNumberFormat(numberCheckSeparatorsConfig, targetLocale);

		if (targetNumberFormat == null) {
			LOG.error("There is no number format defined for target language! Check is just matching target to the source!");
			return false;
		}

		return true;
	}

	/**
	 * One empty mutable list per NumberDifferenceType in declaration order; that order fixes the
	 * order of sentences in getErrors and of highlighted numbers. The merge function is never
	 * called, since enum constants are unique keys.
	 */
	private Map<NumberDifferenceType, List<String>> initializeErrorsMap() {
		return Arrays.stream(NumberDifferenceType.values())
			.collect(Collectors.toMap(
					type -> type,
					type -> new ArrayList<String>(),
					(oldValue, newValue) -> newValue,
					LinkedHashMap::new));
	}

	/**
	 * Replaces each single character that is a key of the map with its target digit and keeps all
	 * others, so separators and signs survive and only digits change.
	 */
	private String mapNumberToTargetAlphabet(final String number,
			final Map<String, String> numericalMap) {
		StringBuffer result = new StringBuffer();
		for (int i = 0, max = number.length(); i < max; i++) {
			String ch = number.substring(i, i + 1);
			String mappedChar = numericalMap.get(ch);

			result.append(mappedChar != null ? mappedChar : ch);
		}
		return result.toString();
	}

	/**
	 * For non-Western targets with rules, finds a rule whose number equals the normalized source
	 * number as configured and returns the last of its texts that is in the mapped target list. If
	 * none is, the result is an empty string, which matches nothing. In all other cases the number
	 * is translated character by character through the digit map.
	 */
	private String mapNumberToTargetAlphabet(final String srcNumber,
			final Map<String, String> numericalMap,
			final List<NumberToTextRule> numberToTextRules,
			final Locale targetLocale,
			final ArrayList<String> mappedTgtDigits,
			final ArrayList<String> tgtDigits,
			final Map<NumberDifferenceType, List<String>> errorsMap,
			final ArrayList<String> srcDigitsFull,
			final ArrayList<String> srcDigits) {
		String mappedSrcNumber = "";

		if (!numberToTextRules.isEmpty() && !targetLocale.isWesternLocale()) {
			Optional<NumberToTextRule> ruleOptional = numberToTextRules.stream()
					.filter(rule -> srcNumber.equals(rule.getNumber()))
					.findFirst();

			if (ruleOptional.isPresent()) {
				for (String text : ruleOptional.get().getTexts()) {
					if (mappedTgtDigits.contains(text)) {
						mappedSrcNumber = text;
						if (!tgtDigits.contains(srcNumber) &&
								!tgtDigits.contains(mappedSrcNumber) &&
								!mappedTgtDigits.contains(mappedSrcNumber)) {
							errorsMap.compute(NumberDifferenceType.SOURCE_NUM_NOT_FOUND_IN_TARGET,
									(key, oldValue) -> Stream
											.concat(oldValue.stream(), Stream.of(srcDigitsFull
													.get(srcDigits.indexOf(srcNumber))))
											.toList());
						}
					}
				}
			}
		} else {
			mappedSrcNumber = mapNumberToTargetAlphabet(srcNumber, numericalMap);
		}

		return mappedSrcNumber;
	}

	/**
	 * Compares separator use between paired source and target numbers. Separators from both
	 * formats are turned into characters, the targets are split once into four-digit and other
	 * lists, and every source number is tried against both. The lists are shared across the loop
	 * and shrink as matches are consumed.
	 */
	private void numberFormatCheck(
			final Map<NumberDifferenceType, List<String>> errorsMap,
			final List<String> targetNumbers,
			final List<String> sourceNumbers,
			final String separators,
			final NumberFormat sourceNumberFormat,
			final NumberFormat targetNumberFormat) {

		final String targetDecimalSeparator =
				DigitSeparatorType.getCharacter(targetNumberFormat.getDecimalSeparator());
		final String targetThousandSeparator =
				DigitSeparatorType.getCharacter(targetNumberFormat.getThousandSeparator());

		final String sourceThousandSeparator =
				DigitSeparatorType.getCharacter(sourceNumberFormat.getThousandSeparator());
		final String sourceDecimalSeparator =
				DigitSeparatorType.getCharacter(sourceNumberFormat.getDecimalSeparator());

		final List<String> fourDigitNumbersFromTarget = getFourDigitNumbers(targetNumbers,
				true, separators);
		final List<String> nonFourDigitNumbersFromTarget =
				getFourDigitNumbers(targetNumbers, false, separators);

		for (String sourceNum : sourceNumbers) {
			getFourDigitNumberErrors(errorsMap, sourceNum, sourceThousandSeparator,
					fourDigitNumbersFromTarget, targetThousandSeparator, separators,
					sourceDecimalSeparator, targetDecimalSeparator, targetNumberFormat);
			getNonFourDigitNumberErrors(errorsMap, sourceNum, sourceThousandSeparator,
					nonFourDigitNumbersFromTarget, targetThousandSeparator, separators,
					sourceDecimalSeparator, targetDecimalSeparator, targetNumberFormat);
		}
	}

	/**
	 * Validates one list against one format in fixed order, with separators given as characters:
	 * invalid numbers are reported and removed first, so the four-digit and other-number checks
	 * only see the rest.
	 */
	private void numberFormatCheck(
			final Map<NumberDifferenceType, List<String>> errorsMap,
			final List<String> sourceNumbers,
			final String separators,
			final NumberFormat numberFormat,
			final String thousandSeparator,
			final String decimalSeparator) {

		// break down numbers, check for errors and remove invalid numbers
		getInvalidNumbers(errorsMap, sourceNumbers, separators);

		// check four digit numbers
		getFourDigitNumbersErrors(errorsMap, sourceNumbers, separators, numberFormat,
				thousandSeparator, decimalSeparator);

		// check numbers that are not four digits long
		getNonFourDigitNumbersErrors(errorsMap, sourceNumbers, separators,
				thousandSeparator, decimalSeparator);
	}
	/**
	 * With number-to-text mapping on, missing source numbers spelled out in the target text and
	 * extra target numbers spelled out in the source text are cleared, each with that side's
	 * locale rules.
	 */
	private void numberToTextMappingCheck(final TransCheckConfig config,
			final Map<NumberDifferenceType, List<String>> errorsMap,
			final Locale targetLocale,
			final String targetNoTags,
			final Locale sourceLocale,
			final String sourceNoTags,
			final String separators) {
		if (config.isNumberCheckEnableNumberToTextMap()) {
			applyNumberToTextMapping(errorsMap, config, targetLocale,
					NumberDifferenceType.SOURCE_NUM_NOT_FOUND_IN_TARGET, targetNoTags, separators);
			applyNumberToTextMapping(errorsMap, config, sourceLocale,
					NumberDifferenceType.TARGET_NUMBER_NOT_FOUND_IN_SOURCE, sourceNoTags, separators);
		}
	}
	/**
	 * Drops pairs of an unmatched source number and a leftover target number that are equal once
	 * leading zeros are stripped, for example source "007" and target "7". The stripped list
	 * mirrors sourceNumNotFound index by index so both can shrink at the same position; target
	 * removals go to a copy and are applied with retainAll after the loop.
	 */
	private void removeNumberErrorsWithLeadingZeros(
			final ArrayList<String> sourceNumNotFound,
			final ArrayList<String> tgtDigitsFull) {
		ArrayList<String> sourceLeadingZerosStripped = new ArrayList<String>();
		ArrayList<String> tempTargetNumbers = new ArrayList<String>();

		for (String sourceNum : sourceNumNotFound) {
			sourceNum = stripLeadingZeros(sourceNum);
			sourceLeadingZerosStripped.add(sourceNum);
		}

		tempTargetNumbers.addAll(tgtDigitsFull);

		for (String targetNum : tgtDigitsFull) {
			String tempTargetNum = stripLeadingZeros(targetNum);
			if (sourceLeadingZerosStripped.contains(tempTargetNum)) {
				// indexOf runs before the removals, and remove(Object) then deletes that same
				// first occurrence, so the two source lists stay aligned.
				sourceNumNotFound
						.remove(sourceLeadingZerosStripped.indexOf(tempTargetNum));
				sourceLeadingZerosStripped.remove(tempTargetNum);
				tempTargetNumbers.remove(targetNum);
			}
		}

		// retainAll keeps every copy of a value that is still present in the temp list.
		tgtDigitsFull.retainAll(tempTargetNumbers);
	}

	/**
	 * Strips the first run of zeros from numbers that start with 0 or with a sign followed by 0:
	 * "-007" becomes "-7", and an all-zero "000" becomes "0" instead of empty.
	 */
	private String stripLeadingZeros(final String number) {
		String result = number;

		if (number.startsWith(ZERO) ||
				(number.length() > 1 && number.charAt(1) == '0' &&
				(number.startsWith("+") || number.startsWith("-")))) {
			result = number.replaceFirst(LEADING_ZEROS_REGEX, "").isEmpty() ? ZERO
					: number.replaceFirst(LEADING_ZEROS_REGEX, "");
		}

		return result;
	}
}
