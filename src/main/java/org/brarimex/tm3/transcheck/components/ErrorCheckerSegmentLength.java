/*
 * Compares the length of a segment's target text with configured limits and reports each limit
 * that is broken. checkSegment first lets the base class's canCheckSegment skip the segment based
 * on the two unedited-match options. It then reads the flags and limits from TransCheckConfig and
 * runs up to four independent groups: strict minimum and maximum length, character expansion, word
 * expansion and the segment's own maxlen attribute. Each private helper returns how far past its
 * limit the text is, or zero when its check is disabled or the target is empty. Every positive
 * result becomes one error with this check type and the given severity. getPossibleConfigurations
 * lists the option keys and their defaults.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.transcheck.ConfigurationTypesEnum;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.TransCheckComponent;
import org.brarimex.tm3.transcheck.TransCheckConfig;

/**
 * Checks for segment length in the target segments against configured set of
 * rules.
 */
public class ErrorCheckerSegmentLength extends BaseErrorChecker implements TransCheckComponent {

	// Configuration options
	public static final ValidationCheckType s_check = ValidationCheckType.CHECKSEGMENTLENGTH;
	/**
	 * These keys only label the entries built in getPossibleConfigurations; checkSegment reads the
	 * same settings through TransCheckConfig getters rather than by key.
	 */
	public static final String CONFIG_SKIP_UNEDITED_EXACTS = "transcheck.segmentlength.skip.uneditedexactmatches"; //$NON-NLS-1$
	public static final String CONFIG_SKIP_UNEDITED_CONTEXTS = "transcheck.segmentlength.skip.uneditedcontextmatches"; //$NON-NLS-1$
	public static final String CONFIG_CHECK_STRICTCHARLEN = "transcheck.segmentlength.check.strictcharlen"; //$NON-NLS-1$
	public static final String CONFIG_CHECK_CHAREXPANSION = "transcheck.segmentlength.check.charexpansion"; //$NON-NLS-1$
	public static final String CONFIG_CHECK_WORDEXPANSION = "transcheck.segmentlength.check.wordexpansion"; //$NON-NLS-1$
	public static final String CONFIG_CHECK_MAXLEN_ATTRIBUTE = "transcheck.segmentlength.check.maxlenattribute"; //$NON-NLS-1$
	public static final String CONFIG_MINLEN = "transcheck.segmentlength.minlen"; //$NON-NLS-1$
	public static final String CONFIG_MAXLEN = "transcheck.segmentlength.maxlen"; //$NON-NLS-1$
	public static final String CONFIG_MINEXPANSION_WORD = "transcheck.segmentlength.word.minexpansion"; //$NON-NLS-1$
	public static final String CONFIG_MAXEXPANSION_WORD = "transcheck.segmentlength.word.maxexpansion"; //$NON-NLS-1$
	public static final String CONFIG_MINEXPANSION_CHAR = "transcheck.segmentlength.char.minexpansion"; //$NON-NLS-1$
	public static final String CONFIG_MAXEXPANSION_CHAR = "transcheck.segmentlength.char.maxexpansion"; //$NON-NLS-1$

	@Override
	public List<SegmentError> checkSegment(ValidationResultType severity, XliffSegment segment,
			TransCheckConfig config) {
		List<SegmentError> result = new ArrayList<>();

		// Exclusion options
		boolean skipUneditedExacts = config.isSegmentlengthCheckExludeExactMatches();
		boolean skipUneditedContexts = config.isSegmentlengthCheckExludeContextMatches();

		// A skipped segment yields the empty list, so none of the checks below run.
		if (!super.canCheckSegment(segment, skipUneditedExacts, skipUneditedContexts)) {
			return result;
		}

		// Check flags
		boolean checkStrictLength = config.isSegmentlengthCheckStrictCharLen();
		boolean checkCharExpansion = config.isSegmentlengthCheckCharExpansion();
		boolean checkWordExpansion = config.isSegmentlengthCheckWordExpansion();
		boolean checkMaxlenAttribute = config.isSegmentlengthCheckMaxlenAttribute();

		// Limit values
		int minlen = config.getSegmentlengthCheckMinLength();
		int maxlen = config.getSegmentlengthCheckMaxLength();
		int minCharExpansionValue = config.getSegmentlengthCheckMinPartialCharExpansion();
		int maxCharExpansionValue = config.getSegmentlengthCheckMaxPartialCharExpansion();
		int minWordExpansionValue = config.getSegmentlengthCheckMinPartialWordExpansion();
		int maxWordExpansionValue = config.getSegmentlengthCheckMaxPartialWordExpansion();

		String targetNoTags, sourceNoTags;

		sourceNoTags = segment.getSource().getAcceptedChangesTextWithWhite();
		// A segment without a target gives a null target; every helper then returns 0 through
		// StringUtils.isEmpty, so no length error is raised.
		targetNoTags = (segment.getTarget() != null) ? segment.getTarget().getAcceptedChangesTextWithWhite() : null;

		// This group has no blank guard, so a whitespace-only target is still measured against
		// both limits.
		if (checkStrictLength) {
			// Example: with minlen 10 and a 7-character target, the difference is 3, which is
			// positive, so one error reports 3 and 10. A target longer than minlen gives a
			// negative difference and no error.
			int diff = checkMinLen(targetNoTags, minlen);

			if (diff > 0) {
				String message = String.format(Messages.getString("TransCheckValidator.26"), Integer.valueOf(diff), //$NON-NLS-1$
						Integer.valueOf(minlen));

				String explanation = Messages.getString("TransCheckExplanation.80"); //$NON-NLS-1$

				addError(result, s_check, severity, message, explanation);
			}

			diff = checkMaxLen(targetNoTags, maxlen);

			if (diff > 0) {
				String message = String.format(Messages.getString("TransCheckValidator.27"), Integer.valueOf(diff), //$NON-NLS-1$
						Integer.valueOf(maxlen));

				String explanation = Messages.getString("TransCheckExplanation.81"); //$NON-NLS-1$

				addError(result, s_check, severity, message, explanation);
			}
		}

		// isNotBlank skips null, empty and whitespace-only targets for both expansion checks.
		if (checkCharExpansion && StringUtils.isNotBlank(targetNoTags)) {
			// Example: a 50-character source with a minimum of 100 percent requires 50 characters;
			// a 42-character target returns 8.
			int diff = checkMinCharExpansion(sourceNoTags, targetNoTags, minCharExpansionValue);

			if (diff > 0) {
				String message = String.format(Messages.getString("TransCheckValidator.28"), Integer.valueOf(diff), //$NON-NLS-1$
						Integer.valueOf(minCharExpansionValue));

				String explanation = Messages.getString("TransCheckExplanation.82"); //$NON-NLS-1$

				addError(result, s_check, severity, message, explanation);
			}

			diff = checkMaxCharExpansion(sourceNoTags, targetNoTags, maxCharExpansionValue);

			if (diff > 0) {
				String message = String.format(Messages.getString("TransCheckValidator.29"), Integer.valueOf(diff), //$NON-NLS-1$
						Integer.valueOf(maxCharExpansionValue));

				String explanation = Messages.getString("TransCheckExplanation.83"); //$NON-NLS-1$

				addError(result, s_check, severity, message, explanation);
			}
		}

		if (checkWordExpansion && StringUtils.isNotBlank(targetNoTags)) {
			// Each word list is built once, using its own side's locale, and is shared by the
			// minimum and maximum word checks.
			List<String> sourceWords = getWords(sourceNoTags, segment.getSourceLocale());
			List<String> targetWords = getWords(targetNoTags, segment.getTargetLocale());

			// The target string is passed only for its emptiness test; the comparison itself uses
			// the sizes of the word lists.
			int diff = checkMinWordExpansion(targetNoTags, minWordExpansionValue, sourceWords, targetWords);

			if (diff > 0) {
				String message = String.format(Messages.getString("TransCheckValidator.30"), Integer.valueOf(diff), //$NON-NLS-1$
						Integer.valueOf(minWordExpansionValue));

				String explanation = Messages.getString("TransCheckExplanation.84"); //$NON-NLS-1$

				addError(result, s_check, severity, message, explanation);
			}

			diff = checkMaxWordExpansion(targetNoTags, maxWordExpansionValue, sourceWords, targetWords);

			if (diff > 0) {
				String message = String.format(Messages.getString("TransCheckValidator.31"), Integer.valueOf(diff), //$NON-NLS-1$
						Integer.valueOf(maxWordExpansionValue));

				String explanation = Messages.getString("TransCheckExplanation.85"); //$NON-NLS-1$

				addError(result, s_check, severity, message, explanation);
			}
		}

		if (checkMaxlenAttribute) {
			// The limit comes from the segment itself rather than from the configuration, and
			// checkMaxLen ignores a value of zero or below.
			int maxlenVal = segment.getMaxlen();
			int diff = checkMaxLen(targetNoTags, maxlenVal);

			if (diff > 0) {
				String message = String.format(Messages.getString("TransCheckValidator.32"), Integer.valueOf(diff), //$NON-NLS-1$
						Integer.valueOf(maxlenVal));

				String explanation = Messages.getString("TransCheckExplanation.86"); //$NON-NLS-1$

				addError(result, s_check, severity, message, explanation);
			}
		}

		return result;
	}

	@Override
	public String getDescription() {
		return Messages.getString("TransCheckComponentDescription.13"); //$NON-NLS-1$
	}

	@Override
	public String getDisplayName() {
		return Messages.getString("TransCheckComponent.13"); //$NON-NLS-1$
	}

	@Override
	public String getName() {
		return s_check.type();
	}

	@Override
	public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {

		// LinkedHashMap keeps insertion order, so the options come back in the order they are
		// added below.
		Map<String, ConfigurationValueHolder> result = new LinkedHashMap<>();

		ConfigurationValueHolder holder;

		// Strict length checking is off by default, and both of its limits default to 0, which
		// leaves that side unchecked.
		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.SUBCHECK,
				"Strict Character Length Check (Zero means unlimited)", false);
		result.put(CONFIG_CHECK_STRICTCHARLEN, holder);

		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.INT, "Minimum Segment Characters", (List<Integer>) null, 0,
				true, true);
		result.put(CONFIG_MINLEN, holder);

		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.INT, "Maximum Segment Characters", (List<Integer>) null, 0,
				true, true);
		result.put(CONFIG_MAXLEN, holder);

		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.SUBCHECK, "Character Expansion Check", false);
		result.put(CONFIG_CHECK_CHAREXPANSION, holder);

		// The character and word expansion limits default to 100 and 200 percent of the source.
		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.INT, "Minimum Character Expansion (Percentage)",
				(List<Integer>) null, 100, true, true);
		result.put(CONFIG_MINEXPANSION_CHAR, holder);

		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.INT, "Maximum Character Expansion (Percentage)",
				(List<Integer>) null, 200, true, true);
		result.put(CONFIG_MAXEXPANSION_CHAR, holder);

		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.SUBCHECK, "Word Expansion Check", false);
		result.put(CONFIG_CHECK_WORDEXPANSION, holder);

		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.INT, "Minimum Word Expansion (Percentage)",
				(List<Integer>) null, 100, true, true);
		result.put(CONFIG_MINEXPANSION_WORD, holder);

		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.INT, "Maximum Word Expansion (Percentage)",
				(List<Integer>) null, 200, true, true);
		result.put(CONFIG_MAXEXPANSION_WORD, holder);

		// Only this subcheck is on by default.
		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.SUBCHECK, "Attribute Character Max Length Check",
				true);
		result.put(CONFIG_CHECK_MAXLEN_ATTRIBUTE, holder);

		result.put(CONFIG_SKIP_UNEDITED_EXACTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
				Messages.getString("TransCheckCommonOption.1"), false)); //$NON-NLS-1$

		result.put(CONFIG_SKIP_UNEDITED_CONTEXTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
				Messages.getString("TransCheckCommonOption.2"), false)); //$NON-NLS-1$

		return result;
	}

	/**
	 * Calculates maximum char expansion.
	 * 
	 * @param source
	 * @param target
	 * @param maxPercentage
	 * @return number of char expansion
	 */
	private int checkMaxCharExpansion(String source, String target, int maxPercentage) {
		// The allowed size is computed as a double, maxPercentage times the source length over
		// 100, and the excess is truncated by the int cast. Example: a 40-character source at 200
		// percent allows 80, and a 95-character target returns 15. An excess below one character
		// truncates to 0, so no error is raised.
		if (StringUtils.isEmpty(target)) {
			return 0;
		}

		if (maxPercentage <= 0 || target.length() <= (maxPercentage * source.length() / 100.0)) {
			return 0;
		}

		return (int) (target.length() - (maxPercentage * source.length() / 100.0));
	}

	/**
	 * Calculates maximum length.
	 * 
	 * @param target
	 * @param maxlen
	 * @return length diff
	 */
	private int checkMaxLen(String target, int maxlen) {
		// If maxlen is less than or equal to zero, length is
		// not checked.
		if (maxlen <= 0 || StringUtils.isEmpty(target)) {
			// A target shorter than maxlen gives a negative result here; the caller reports only
			// positive values.
			return 0;
		}

		// Example: a 130-character target with maxlen 120 returns 10.
		return target.length() - maxlen;
	}

	/**
	 * Calculates maximum word expansion.
	 * 
	 * @param target
	 * @param maxPercentage
	 * @param sourceWords
	 * @param targetWords
	 * @return number of word expansion
	 */
	private int checkMaxWordExpansion(String target, int maxPercentage, List<String> sourceWords,
			List<String> targetWords) {
		// Example: 5 source words at 150 percent allow 7.5 words; 9 target words give 1.5, which
		// truncates to 1.
		if (StringUtils.isEmpty(target)) {
			return 0;
		}

		if (maxPercentage <= 0 || targetWords.size() <= (maxPercentage * sourceWords.size() / 100.0)) {
			return 0;
		}

		return (int) (targetWords.size() - (maxPercentage * sourceWords.size() / 100.0));
	}

	/**
	 * Calculates minimum char expansion.
	 * 
	 * @param source
	 * @param target
	 * @param minPercentage
	 * @return number of char expansion
	 */
	private int checkMinCharExpansion(String source, String target, int minPercentage) {
		if (StringUtils.isEmpty(target)) {
			return 0;
		}

		// With an empty source the required size is 0, so this check never reports.
		if (minPercentage <= 0 || target.length() >= (minPercentage * source.length() / 100.0)) {
			return 0;
		}

		return (int) (minPercentage * source.length() / 100.0 - target.length());
	}

	/**
	 * Calculates minimum length.
	 * 
	 * @param target
	 * @param minlen
	 * @return length diff
	 */
	private int checkMinLen(String target, int minlen) {
		// If minlen is less than or equal to zero, length is
		// not checked.
		if (minlen <= 0 || StringUtils.isEmpty(target)) {
			// A target longer than minlen gives a negative result here, which the caller does not
			// report.
			return 0;
		}

		return minlen - target.length();
	}

	/**
	 * Calculates minimum word expansion.
	 * 
	 * @param target
	 * @param minPercentage
	 * @param sourceWords
	 * @param targetWords
	 * @return number of word expansion
	 */
	private int checkMinWordExpansion(String target, int minPercentage, List<String> sourceWords,
			List<String> targetWords) {
		if (StringUtils.isEmpty(target)) {
			return 0;
		}

		// Example: 10 source words at 100 percent require 10 words; 7 target words return 3.
		if (minPercentage <= 0 || targetWords.size() >= (minPercentage * sourceWords.size() / 100.0)) {
			return 0;
		}

		return (int) (minPercentage * sourceWords.size() / 100.0 - targetWords.size());
	}
}
