/*
 * Flags text in a segment's source that must stay unchanged but does not reappear in its target.
 * checkSegment first asks the base checker whether the segment qualifies. It then runs two
 * independent passes over the accepted-changes text of source and target: one with a configured
 * word list compared as word sequences, and one with a configured regular expression compared
 * match by match. Each pass that finds something adds one error listing all its findings joined
 * with commas, so a segment yields zero, one or two errors.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.collections.CollectionUtils;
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

/**
 * This transcheck checks untranslatable text, i.e. text which must remain
 * untranslated (like product names, etc), given as a list of words and/or a
 * regular expression.
 */
public class ErrorCheckerUntranslatableText extends BaseErrorChecker implements TransCheckComponent {

	/**
	 * Serves both as the name returned by getName and as the check type of every error this class
	 * adds.
	 */
	public static final ValidationCheckType s_check = ValidationCheckType.CHECKUNTRANSLATABLE;

	/**
	 * checkSegment reads the matching skip flags through TransCheckConfig getters, not by these
	 * keys; the keys are only used to declare the options in getPossibleConfigurations.
	 */
	public static final String CONFIG_SKIP_UNEDITED_EXACTS = "transcheck.untranslatabletext.skip.uneditedexactmatches";
	public static final String CONFIG_SKIP_UNEDITED_CONTEXTS = "transcheck.untranslatabletext.skip.uneditedcontextmatches";

	/**
	 * Check words/regexp from configuration
	 */
	public static final String CONFIG_UNTRANSLATABLE_WORDS = "transcheck.untranslatabletext.words";
	public static final String CONFIG_UNTRANSLATABLE_REGEXP = "transcheck.untranslatabletext.regexp";

	/**
	 * When canCheckSegment rejects the segment, neither pass runs and the list is empty. The two
	 * passes share severity and message format but use different explanation texts, so the user
	 * can tell whether the word list or the regexp matched.
	 */
	@Override
	public List<SegmentError> checkSegment(ValidationResultType severity, XliffSegment segment,
			final TransCheckConfig config) {
		List<SegmentError> result = new ArrayList<SegmentError>();

		boolean skipUneditedExacts = config.isUntranslatableCheckExludeExactMatches();
		boolean skipUneditedContexts = config.isUntranslatableCheckExludeContextMatches();
		if (!super.canCheckSegment(segment, skipUneditedExacts, skipUneditedContexts))
			return result;

		List<String> words = config.getUntranslatableCheckUntranslatableWords();
		String untranslatableRegexp = config.getUntranslatableCheckUntranslatableRegexp();

		String sourceNoTags = segment.getSource().getAcceptedChangesTextWithWhite();
		// A missing target becomes null, and both helpers then return no findings.
		String targetNoTags = segment.getTarget() != null ? segment.getTarget().getAcceptedChangesTextWithWhite()
				: null;

		// 1) check untranslatable words
		List<String> untranslatables = checkUntranslatableWords(sourceNoTags, targetNoTags, segment.getSourceLocale(),
				segment.getTargetLocale(), words);
		if (untranslatables.size() > 0) {
			// Highlights carries the whole list, so every term is marked within one error rather
			// than one error per term.
			addError(result, s_check, severity, String.format(Messages.getString("TransCheckValidator.57"),
					StringUtils.join(untranslatables, ", ")), Messages.getString("TransCheckExplanation.130"),
					// note that we will return an advanced error consisting of
					// all untranslatables
					new SegmentError.Highlights(false, untranslatables, null));
		}

		// 2) check untranslatable regular expression
		untranslatables = checkUntranslatableRegexp(sourceNoTags, targetNoTags, untranslatableRegexp, 0);
		// The regexp pass uses group 0, the whole match, so each finding is the full matched text.
		if (untranslatables.size() > 0) {
			addError(result, s_check, severity, String.format(Messages.getString("TransCheckValidator.57"),
					StringUtils.join(untranslatables, ", ")), Messages.getString("TransCheckExplanation.131"),
					// note that we will return an advanced error consisting of
					// all untranslatables
					new SegmentError.Highlights(false, untranslatables, null));
		}

		return result;
	}

	@Override
	public String getDescription() {
		return Messages.getString("TransCheckComponentDescription.19");
	}

	@Override
	public String getDisplayName() {
		return Messages.getString("TransCheckComponent.19");
	}

	@Override
	public String getName() {
		return s_check.type();
	}

	@Override
	public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
		// LinkedHashMap keeps the four options in the order they are put.
		Map<String, ConfigurationValueHolder> result = new LinkedHashMap<String, ConfigurationValueHolder>();

		result.put(CONFIG_UNTRANSLATABLE_WORDS,
				new ConfigurationValueHolder(ConfigurationTypesEnum.LIST, "Untranslatable Text", null, "", false, true));
		result.put(CONFIG_UNTRANSLATABLE_REGEXP, new ConfigurationValueHolder(ConfigurationTypesEnum.REGEXP,
				"Custom Regular Expression", null, "", false, true));

		result.put(CONFIG_SKIP_UNEDITED_EXACTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
				Messages.getString("TransCheckCommonOption.1"), false));
		result.put(CONFIG_SKIP_UNEDITED_CONTEXTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
				Messages.getString("TransCheckCommonOption.2"), false));

		return result;
	}

	/**
	 * Returns each source match, in source order, whose text equals no target match. An empty
	 * regexp or a blank target gives an empty list, and an invalid regexp is dropped with no
	 * error. For example, with [A-Z]{3}\d+, source "Use ABC1 and XYZ2" and target "Nutze ABC1"
	 * give ["XYZ2"].
	 */
	private List<String> checkUntranslatableRegexp(String source, String target, String regexp, int group) {
		List<String> result = new ArrayList<String>();
		if (StringUtils.isEmpty(regexp) || StringUtils.isBlank(target))
			return result;

		Pattern pattern = null;
		try {
			// DOTALL lets "." also match line breaks, so a match can span lines of a segment.
			pattern = Pattern.compile(regexp, Pattern.DOTALL);
		} catch (PatternSyntaxException pse) {
			// silently skip this check
			return result;
		}

		// Each source match searches the whole target from the start. A source finding is
		// suppressed only when the target holds a match with the same text.
		Matcher matcher = pattern.matcher(source);
		while (matcher.find()) {
			if (matcher.groupCount() >= group) {
				// if it is found in target then silently skip this finding
				Matcher targetMatcher = pattern.matcher(target);
				boolean foundInTarget = false;
				while (!foundInTarget && targetMatcher.find()) {
					foundInTarget = StringUtils.equals(matcher.group(group), targetMatcher.group(group));
				}
				if (!foundInTarget) {
					// A term matched twice in the source and absent from the target is added
					// twice.
					result.add(matcher.group(group));
				}
			}
		}

		return result;
	}

	/**
	 * Returns the configured entries, in list order, whose words occur as a consecutive run in the
	 * source words but not in the target words. The list is empty when no entries are configured,
	 * the target is blank, or the source yields no words.
	 */
	private List<String> checkUntranslatableWords(String source, String target, Locale sourceLocale,
			Locale targetLocale, List<String> words) {
		List<String> result = new ArrayList<String>();
		if (CollectionUtils.isEmpty(words) || StringUtils.isBlank(target))
			return result;

		List<String> srcWords = getWords(source, sourceLocale);
		List<String> trgWords = getWords(target, targetLocale);
		if (srcWords.size() == 0)
			return result;

		int max = words.size();
		for (int i = 0; i < max; i++) {
			String word = words.get(i);
			// Each entry is split with the source locale and matched against both lists as a run,
			// so "Acme Cloud" is still reported when the target holds "Acme" and "Cloud" apart. An
			// entry that splits into no words is never reported, since indexOfSubList finds an
			// empty run at index 0 in both lists.
			List<String> wordWords = getWords(word, sourceLocale);
			// untranslatable words are only errors if they exist in source but
			// not in target
			// (They are compared by "words", not by "characters")
			if (Collections.indexOfSubList(srcWords, wordWords) >= 0
					&& Collections.indexOfSubList(trgWords, wordWords) < 0)
				result.add(word);
		}

		return result;
	}
}
