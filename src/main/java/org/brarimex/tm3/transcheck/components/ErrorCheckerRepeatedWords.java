/*
 * Detects repeated words, repeated sub-word runs and repeated phrases in a segment's target text
 * and reports them all as a single segment error. checkSegment first applies the base-class skip
 * rules, then extracts source and target text and gathers three lists. Whole-word runs come from
 * getWordRepetitionsCount, applied to both source and target and then compared. Sub-word runs come
 * from a configurable regex, and phrases from two fixed patterns. getPossibleConfigurations
 * publishes the settings keys together with their defaults.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorCheckerRepeatedWords extends BaseErrorChecker implements TransCheckComponent {

	private static final Logger LOG = LoggerFactory.getLogger(ErrorCheckerRepeatedWords.class);
	/**
	 * Used both as the component name and as the check type of every error this class reports.
	 */
	public static final ValidationCheckType s_check = ValidationCheckType.CHECKREPEATEDWORDS;
	public static final String CONFIG_SKIP_UNEDITED_EXACTS = "transcheck.repeatedwords.skip.uneditedexactmatches";
	public static final String CONFIG_SKIP_UNEDITED_CONTEXTS = "transcheck.repeatedwords.skip.uneditedcontextmatches";
	public static final String CONFIG_INCLUDE_SUBWORDS = "transcheck.repeatedwords.include.subwords";
	public static final String CONFIG_INCLUDE_PHRASES = "transcheck.repeatedwords.include.phrases";
	public static final String CONFIG_INCLUDE_WORDS = "transcheck.repeatedwords.include.words";

	/**
	 * Captures 2 to 20 word characters, each optionally followed by a space, repeated at least
	 * four times in a row; for example "hahahaha" matches, with group 1 = "ha".
	 */
	public static final String DEFAULT_SUBWORDS_REGEX = "(\\w{2,20} ?)\\1{3,10}";
	/**
	 * Captures a phrase of two or more words joined by a hyphen, apostrophe, period or whitespace,
	 * followed by whitespace and the same phrase; for example "thank you thank you" yields "thank
	 * you".
	 */
	public static final String DEFAULT_PHRASES_REGEX1 = "\\b(\\b\\w+(?:[-\\'\\\u2019\\.\\s]\\w+)+\\b)\\s+\\b\\1\\b";
	/**
	 * Same as the first pattern, but the phrase must end in punctuation, so "yes sir. yes sir."
	 * yields "yes sir.".
	 */
	public static final String DEFAULT_PHRASES_REGEX2 = "\\b(\\b\\w+(?:[-\\'\\\u2019\\.\\s]\\w+)+[.,?!:;])\\s+\\b\\1";

	private static final Pattern DEFAULT_PHRASES_PATTERN1 = Pattern.compile(DEFAULT_PHRASES_REGEX1);
	private static final Pattern DEFAULT_PHRASES_PATTERN2 = Pattern.compile(DEFAULT_PHRASES_REGEX2);

	/**
	 * Base code point for separator replacement; each replaced character becomes this value plus
	 * its index in the string.
	 */
	private static final int UNICODE_OFFSET = 35328;

	@Override
	public List<SegmentError> checkSegment(ValidationResultType severity, XliffSegment segment,
			TransCheckConfig config) {
		ArrayList<SegmentError> result = new ArrayList<>();

		boolean skipUneditedExacts = config.isRepeatedwordsCheckExludeExactMatches();
		boolean skipUneditedContexts = config.isRepeatedwordsCheckExludeContextMatches();
		// Returns an empty list when the base check declines the segment under the two skip flags.
		if (!super.canCheckSegment(segment, skipUneditedExacts, skipUneditedContexts)) {
			return result;
		}

		String targetNoTags;
		String sourceNoTags;

		if (config.isIgnoreTagContent()) {
			// A missing source or target leaves the matching text null instead of failing.
			targetNoTags = (segment.getTarget() != null) ? segment.getTarget().extractTextOnly() : null;
			sourceNoTags = (segment.getSource() != null) ? segment.getSource().extractTextOnly() : null;
		} else {
			targetNoTags = (segment.getTarget() != null) ? segment.getTarget().getAcceptedChangesTextWithWhite() : null;
			sourceNoTags = (segment.getSource() != null) ? segment.getSource().getAcceptedChangesTextWithWhite() : null;
		}

		String subWordsRegex = config.getRepeatedwordsCheckIncludeSubWords();

		// Starts as two empty lists so the addAll calls below work even when the word check is
		// switched off or the target is empty.
		RepeatedWords repeats = new RepeatedWords(new ArrayList<>(), new ArrayList<>());
		if (config.isRepeatedwordsCheckReportWord() && !StringUtils.isEmpty(targetNoTags)) {
			repeats = checkRepeatedWords(targetNoTags, sourceNoTags, segment.getTargetLocale(),
					segment.getSourceLocale(), subWordsRegex);
		}

		List<String> wholeWordRepetitions = repeats.getWholeWords();
		List<String> subWordRepetitions = repeats.getSubWords();
		List<String> phrasesRepetitions = new ArrayList<>();
		if (config.isRepeatedwordsCheckReportPhrase() && !StringUtils.isEmpty(targetNoTags)) {
			phrasesRepetitions = searchPhraseRepetitions(targetNoTags);
		}

		if (CollectionUtils.isNotEmpty(wholeWordRepetitions) || CollectionUtils.isNotEmpty(subWordRepetitions)
				|| CollectionUtils.isNotEmpty(phrasesRepetitions)) {
			// Compiles the user's sub-word regex a second time, for highlighting. An invalid regex
			// is only logged here, and highlighting then proceeds with a null pattern.
			Pattern subWordsTargetPattern = null;
			try {
				subWordsTargetPattern = (StringUtils.isEmpty(subWordsRegex)) ? null : Pattern.compile(subWordsRegex);
			} catch (PatternSyntaxException ex) {
				LOG.error(ex.getMessage(), ex);
			}
			SegmentError.Highlights highlights = new SegmentError.Highlights(null, subWordsTargetPattern);

			// The message lists all three kinds of repetition. The explicit highlight list holds
			// only phrases and whole words, because sub-word matches go to Highlights as the
			// compiled pattern instead.
			List<String> allRepetitions = new ArrayList<>();
			allRepetitions.addAll(wholeWordRepetitions);
			allRepetitions.addAll(subWordRepetitions);
			allRepetitions.addAll(phrasesRepetitions);

			List<String> toBeHighlighted = new ArrayList<>();
			toBeHighlighted.addAll(phrasesRepetitions);
			toBeHighlighted.addAll(wholeWordRepetitions);
			highlights.setTargetHighlights(toBeHighlighted);
			// At most one error is added per segment, with every repetition joined by ", ".
			addError(result, s_check, severity,
					String.format(Messages.getString("TransCheckValidator.7"), StringUtils.join(allRepetitions, ", ")),
					Messages.getString("TransCheckExplanation.70"), highlights);
		}
		return result;
	}

	@Override
	public String getDescription() {
		return Messages.getString("TransCheckComponentDescription.12");
	}

	@Override
	public String getDisplayName() {
		return Messages.getString("TransCheckComponent.12");
	}

	@Override
	public String getName() {
		return s_check.type();
	}

	@Override
	public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
		// LinkedHashMap keeps the five keys in insertion order. Both skip flags default to false,
		// phrases and words default to true, and sub-words are a regex setting that defaults to
		// DEFAULT_SUBWORDS_REGEX.
		LinkedHashMap<String, ConfigurationValueHolder> result = new LinkedHashMap<>();

		result.put(CONFIG_SKIP_UNEDITED_EXACTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
				Messages.getString("ErrorCheckerRepeatedWords.1"), false));
		result.put(CONFIG_SKIP_UNEDITED_CONTEXTS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
				Messages.getString("ErrorCheckerRepeatedWords.2"), false));

		result.put(CONFIG_INCLUDE_SUBWORDS, new ConfigurationValueHolder(ConfigurationTypesEnum.REGEXP,
				Messages.getString("ErrorCheckerRepeatedWords.3"), null, DEFAULT_SUBWORDS_REGEX, false, true));

		result.put(CONFIG_INCLUDE_PHRASES, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
				Messages.getString("ErrorCheckerRepeatedWords.4"), true));

		result.put(CONFIG_INCLUDE_WORDS, new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
				Messages.getString("ErrorCheckerRepeatedWords.5"), true));

		return result;
	}

	/**
	 * Runs the whole-word comparison and the sub-word search on the target; only the whole-word
	 * search also looks at the source.
	 */
	private RepeatedWords checkRepeatedWords(String target, String source, Locale targetLocale, Locale sourceLocale,
			String subWordsRegex) {
		List<String> wholeWordRepetitions = searchWholeWordRepetitions(target, source, targetLocale, sourceLocale);
		List<String> subWordRepetitions = searchSubWordRepetitions(target, subWordsRegex);

		return new RepeatedWords(wholeWordRepetitions, subWordRepetitions);
	}

	/**
	 * Collapses consecutive equal words, ignoring case, into runs longer than one. For "The the
	 * cat cat cat dog" it yields [(The,2),(cat,3)]; the stored form is the first word of each run.
	 */
	private List<WholeWordRepetition> getWordRepetitionsCount(String segment, Locale locale) {
		List<WholeWordRepetition> result = new ArrayList<>();

		// Separators become distinct characters first, so two punctuation marks can never compare
		// equal as words.
		segment = processSpecialCharacters(segment);

		List<String> words = getWords(segment, locale);

		int wordCount = words.size();
		if (wordCount == 0) {
			return result;
		}

		String previousWord = words.get(0);
		int counter = 1;
		for (int i = 1; i < wordCount; i++) {
			String currentWord = words.get(i);
			if (previousWord.equalsIgnoreCase(currentWord)) {
				counter++;
			} else {
				if (counter > 1) {
					result.add(new WholeWordRepetition(previousWord, counter));
				}
				previousWord = currentWord;
				counter = 1;
			}
		}

		// The final run has no following word to close it in the loop, so it is added here.
		if (counter > 1) {
			result.add(new WholeWordRepetition(previousWord, counter));
		}

		return result;
	}

	// Replaces each punctuation/special character with a position-dependent character,
	// so that separators never compare equal to each other as words.
	private String processSpecialCharacters(String segment) {
		StringBuilder result = new StringBuilder(segment);

		String exceptionsRegex = "[\\.,?!:;...\"\u201c\u201d\u2018\u2019'()\\[\\]{}\u2014\\-\\/\\_\\-&@#\\$%\\^\\*~`\\|\\+=<>\\\\]";
		Pattern pattern = Pattern.compile(exceptionsRegex);
		// Matching runs on the original string while result is edited. This works because each
		// replacement keeps the length, so indices stay aligned.
		Matcher matcher = pattern.matcher(segment);

		while (matcher.find()) {
			int characterIndex = matcher.start();

			// Commas at indices 3 and 5, for example, become offset+3 and offset+5, two different
			// characters.
			char newCharacter = separatorsConverter(characterIndex);
			result.setCharAt(characterIndex, newCharacter);
		}

		return result.toString();
	}

	private List<String> searchPhraseRepetitions(String segment) {
		List<String> phraseRepetitions = new ArrayList<>();

		try {
			// Each pattern has a single group, so every find adds exactly one phrase.
			Matcher matcher1 = DEFAULT_PHRASES_PATTERN1.matcher(segment);
			Matcher matcher2 = DEFAULT_PHRASES_PATTERN2.matcher(segment);

			// Hits from the first pattern are not de-duplicated. Hits from the second pattern are
			// added only when not already present.
			while (matcher1.find()) {
				int groupCount = matcher1.groupCount();
				for (int i = 1; i <= groupCount; i++) {
					phraseRepetitions.add(matcher1.group(i));
				}
			}

			while (matcher2.find()) {
				int groupCount = matcher2.groupCount();
				for (int i = 1; i <= groupCount; i++) {
					if (!phraseRepetitions.contains(matcher2.group(i))) {
						phraseRepetitions.add(matcher2.group(i));
					}
				}
			}

		} catch (PatternSyntaxException ex) {
			LOG.error(ex.getMessage(), ex);
		}

		return phraseRepetitions;
	}

	/**
	 * An empty regex disables the search. An invalid one is logged and yields an empty list.
	 */
	private List<String> searchSubWordRepetitions(String segment, String subWordsRegex) {
		List<String> subWordRepetitions = new ArrayList<>();

		if (StringUtils.isNotEmpty(subWordsRegex)) {
			try {
				Pattern pattern = Pattern.compile(subWordsRegex);
				Matcher matcher = pattern.matcher(segment);

				while (matcher.find()) {
					int groupCount = matcher.groupCount();
					for (int i = 1; i <= groupCount; i++) {
						subWordRepetitions.add(matcher.group(i));
					}
				}

			} catch (PatternSyntaxException ex) {
				LOG.error(ex.getMessage(), ex);
			}
		}

		return subWordRepetitions;
	}

	private List<String> searchWholeWordRepetitions(String target, String source, Locale targetLocale,
			Locale sourceLocale) {
		// Runs are compared by position, not by word. The i-th run in the target is reported when
		// it has more repetitions than the i-th run in the source.
		List<WholeWordRepetition> sourceWordRepetitions = getWordRepetitionsCount(source, sourceLocale);
		List<WholeWordRepetition> targetWordRepetitions = getWordRepetitionsCount(target, targetLocale);
		List<String> wholeWordRepetitions = new ArrayList<>();

		if (!targetWordRepetitions.isEmpty()) {

			// With no source repetitions, every target run is reported.
			if (sourceWordRepetitions.isEmpty()) {
				targetWordRepetitions.stream().map(WholeWordRepetition::getWord).forEach(wholeWordRepetitions::add);
			} else {
				// For example, source [(a,2)] and target [(b,3),(c,2)]: b is reported because 3 >
				// 2, and c is reported because it has no source counterpart.
				int max = sourceWordRepetitions.size();
				for (int i = 0; i < max && i < targetWordRepetitions.size(); i++) {
					WholeWordRepetition sourceWholeWordRepetition = sourceWordRepetitions.get(i);
					WholeWordRepetition targetWholeWordRepetition = targetWordRepetitions.get(i);

					if (targetWholeWordRepetition.getNumOfRepetitions() > sourceWholeWordRepetition
							.getNumOfRepetitions()) {
						wholeWordRepetitions.add(targetWholeWordRepetition.getWord());
					}
				}

				// Target runs beyond the number of source runs have nothing to compare against and
				// are always reported.
				if (sourceWordRepetitions.size() < targetWordRepetitions.size()) {
					for (int i = sourceWordRepetitions.size(); i < targetWordRepetitions.size(); i++) {
						wholeWordRepetitions.add(targetWordRepetitions.get(i).getWord());
					}
				}
			}
		}

		return wholeWordRepetitions;
	}

	/**
	 * Different indices always give different characters, which keeps replaced separators unequal
	 * to one another.
	 */
	private Character separatorsConverter(int characterIndex) {
		return (char) (UNICODE_OFFSET + characterIndex);
	}
}
