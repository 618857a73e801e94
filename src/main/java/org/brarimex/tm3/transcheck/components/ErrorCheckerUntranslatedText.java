/*
 * Reports source words that reappear unchanged in the target, limited to words made only of
 * lowercase letters. checkSegment asks the base checker whether the segment qualifies and splits
 * the accepted-changes text of source and target into words. It then adds at most one error
 * listing every such word joined with commas. Only the two skip options are configurable.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.transcheck.ConfigurationTypesEnum;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.TransCheckComponent;
import org.brarimex.tm3.transcheck.TransCheckConfig;

public class ErrorCheckerUntranslatedText extends BaseErrorChecker implements TransCheckComponent {

	/**
	 * Serves both as the name returned by getName and as the check type of the error added.
	 */
	public static final ValidationCheckType s_check = ValidationCheckType.CHECKUNTRANSLATED;

	/**
	 * checkSegment reads the matching flags through TransCheckConfig getters rather than by these
	 * keys.
	 */
	public static final String CONFIG_SKIP_UNEDITED_EXACTS = "transcheck.untranslatedtext.skip.uneditedexactmatches";
	public static final String CONFIG_SKIP_UNEDITED_CONTEXTS = "transcheck.untranslatedtext.skip.uneditedcontextmatches";

	@Override
	public List<SegmentError> checkSegment(ValidationResultType severity, XliffSegment segment,
			final TransCheckConfig config) {
		List<SegmentError> result = new ArrayList<SegmentError>();

		boolean skipUneditedExacts = config.isUntranslatedCheckExludeExactMatches();
		boolean skipUneditedContexts = config.isUntranslatedCheckExludeContextMatches();
		// A rejected segment yields an empty list without any word comparison.
		if (!super.canCheckSegment(segment, skipUneditedExacts, skipUneditedContexts))
			return result;

		String sourceNoTags = segment.getSource().getAcceptedChangesTextWithWhite();
		// A missing target becomes null, and the helper then returns no words.
		String targetNoTags = segment.getTarget() != null ? segment.getTarget().getAcceptedChangesTextWithWhite()
				: null;

		// check untranslated words
		List<String> words = checkUntranslatableWords(sourceNoTags, targetNoTags, segment.getSourceLocale(),
				segment.getTargetLocale());
		if (words.size() > 0) {
			// One error carries all the words, and Highlights marks each of them.
			addError(result, s_check, severity,
					String.format(Messages.getString("TransCheckValidator.9"), StringUtils.join(words, ", ")),
					Messages.getString("TransCheckExplanation.140"),
					// note that we will return an advanced error consisting of
					// all untranslated words
					new SegmentError.Highlights(false, words, null));
		}

		return result;
	}

	@Override
	public String getDescription() {
		return Messages.getString("TransCheckComponentDescription.20");
	}

	@Override
	public String getDisplayName() {
		return Messages.getString("TransCheckComponent.20");
	}

	@Override
	public String getName() {
		return s_check.type();
	}

	@Override
	public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
		// LinkedHashMap keeps the options in the order they are put.
		Map<String, ConfigurationValueHolder> result = new LinkedHashMap<String, ConfigurationValueHolder>();

		result.put(CONFIG_SKIP_UNEDITED_EXACTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
				Messages.getString("TransCheckCommonOption.1"), false));
		result.put(CONFIG_SKIP_UNEDITED_CONTEXTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
				Messages.getString("TransCheckCommonOption.2"), false));

		return result;
	}

	/**
	 * Returns source words, in source order, that are all lowercase and occur with exact case in
	 * the target words. A repeated source word is added once per occurrence. isAllLowerCase is
	 * false for the empty string and for any uppercase letter, digit or punctuation, so such words
	 * are never reported. For example, source words [open, the, File] and target words [öffne,
	 * the, File] give [the].
	 */
	private List<String> checkUntranslatableWords(String source, String target, Locale sourceLocale,
			Locale targetLocale) {
		List<String> result = new ArrayList<String>();
		if (target == null)
			return result;
		List<String> sourceWords = getWords(source, sourceLocale);
		List<String> targetWords = getWords(target, targetLocale);

		int max = sourceWords.size();
		for (int i = 0; i < max; i++) {
			String word = sourceWords.get(i);
			// an all-lowercase source word that also appears in target is
			// reported as untranslated
			if (StringUtils.isAllLowerCase(word) && targetWords.contains(word))
				result.add(word);
		}
		return result;
	}
}
