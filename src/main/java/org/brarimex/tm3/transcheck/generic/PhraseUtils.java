package org.brarimex.tm3.transcheck.generic;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.transcheck.terminology.Phrase;

/**
 * Word segmentation and phrase comparison for the term check.
 */
public class PhraseUtils {

	private static final Pattern WF_TAG_MARKER = Pattern.compile("&t[A-~];");

	private static final Pattern WORD_BREAKER = Pattern.compile(Constants.wordBreakerRegex);

	/**
	 * Word endings a fuzzy comparison ignores: words agree when they share a prefix of at least three
	 * letters and neither goes on for more than this many letters past it.
	 */
	private static final int FUZZY_ENDING = 3;

	/**
	 * {@link Constants#LANGUAGE_ASIAN} for Far East and Thai locales (no spaces between words),
	 * {@link Constants#LANGUAGE_ARABIC} for Arabic script, {@link Constants#LANGUAGE_DEFAULT} otherwise.
	 */
	public static int getLocaleType(Locale locale) {
		if (locale.isFarEast() || locale.isThai()) {
			return Constants.LANGUAGE_ASIAN;
		}
		if (locale.isArabic() || locale.isFarsi() || locale.isUrdu()) {
			return Constants.LANGUAGE_ARABIC;
		}
		return Constants.LANGUAGE_DEFAULT;
	}

	public static String removeWFTagMarkers(String text) {
		return text == null ? null : WF_TAG_MARKER.matcher(text).replaceAll("");
	}

	public static int indexOf(String text, String term, int from, boolean ignoreCase) {
		return ignoreCase ? StringUtils.indexOfIgnoreCase(text, term, from) : text.indexOf(term, from);
	}

	/**
	 * The words of a text, split at white space, numbered placeholders and ; ! , ( ) : .
	 */
	public static ArrayList<String> segmentToWords(String text, Locale locale) {
		ArrayList<String> result = new ArrayList<String>();
		for (String word : WORD_BREAKER.split(StringUtils.defaultString(text))) {
			if (word.length() > 0) {
				result.add(word);
			}
		}
		return result;
	}

	/**
	 * Every run of 1 to 10 consecutive words of the text, for each length whose flag is set.
	 */
	public static ArrayList<Phrase> getWords(String text, boolean w1, boolean w2, boolean w3, boolean w4, boolean w5,
			boolean w6, boolean w7, boolean w8, boolean w9, boolean w10, Locale locale) {
		boolean[] lengths = { w1, w2, w3, w4, w5, w6, w7, w8, w9, w10 };
		List<String> words = segmentToWords(text, locale);
		ArrayList<Phrase> result = new ArrayList<Phrase>();
		for (int n = 1; n <= lengths.length; n++) {
			if (!lengths[n - 1]) {
				continue;
			}
			for (int start = 0; start + n <= words.size(); start++) {
				String[] phraseWords = words.subList(start, start + n).toArray(new String[n]);
				String phraseText = StringUtils.join(phraseWords, ' ');
				result.add(new Phrase(phraseText, phraseWords, n, phraseText.length()));
			}
		}
		return result;
	}

	/**
	 * True when both phrases have the same words.
	 */
	public boolean compareTerms(Phrase a, Phrase b, boolean ignoreCase) {
		return compare(a, b, ignoreCase, false);
	}

	/**
	 * True when the words of both phrases agree but for their endings (e.g. "file" and "files").
	 */
	public boolean compareTermsFuzzy(Phrase a, Phrase b, boolean ignoreCase) {
		return compare(a, b, ignoreCase, true);
	}

	private boolean compare(Phrase a, Phrase b, boolean ignoreCase, boolean fuzzy) {
		String[] wordsA = a.getWords() != null ? a.getWords() : new String[] { a.getPhraseText() };
		String[] wordsB = b.getWords() != null ? b.getWords() : new String[] { b.getPhraseText() };
		if (wordsA.length != wordsB.length) {
			return false;
		}
		for (int i = 0; i < wordsA.length; i++) {
			String x = ignoreCase ? wordsA[i].toLowerCase(java.util.Locale.ROOT) : wordsA[i];
			String y = ignoreCase ? wordsB[i].toLowerCase(java.util.Locale.ROOT) : wordsB[i];
			if (!x.equals(y) && !(fuzzy && sameStem(x, y))) {
				return false;
			}
		}
		return true;
	}

	private static boolean sameStem(String x, String y) {
		int prefix = StringUtils.indexOfDifference(x, y);
		return prefix >= 3 && Math.max(x.length(), y.length()) - prefix <= FUZZY_ENDING;
	}
}
