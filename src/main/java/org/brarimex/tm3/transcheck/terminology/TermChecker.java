package org.brarimex.tm3.transcheck.terminology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.transcheck.generic.PhraseUtils;

/**
 * Checks that every glossary source term found in a source segment is matched, occurrence for
 * occurrence, by one of its allowed translations in the target segment. Per-call state lives in
 * _sourceTermHits, so one instance must not validate two segments at once.
 */
public class TermChecker {
	private boolean debug = false;

	private HashMap<String, WFTerm> _termDB;
	private PhraseUtils _phraseUtils;
	private Locale _sourceLocale;
	private Locale _targetLocale;
	private int _sourceLocaleType;
	private int _targetLocaleType;

	private HashMap<String, ArrayList<String>> _sourceTermHits;
	private ArrayList<Phrase> _sourceTermPhrases;

	private boolean compareWesternTermsAsFuzzy = false;
	private boolean compareWesternTermsIgnoringCase = true;

	public TermChecker(Locale srcLocale, Locale trgLocale) {
		_sourceLocale = srcLocale;
		_targetLocale = trgLocale;

		_sourceLocaleType = PhraseUtils.getLocaleType(srcLocale);
		_targetLocaleType = PhraseUtils.getLocaleType(trgLocale);

		_phraseUtils = new PhraseUtils();
		_sourceTermPhrases = new ArrayList<Phrase>();
		_termDB = new HashMap<String, WFTerm>();
	}

	public void addTerm(String source, String[] targets) {
		setTerm(source, targets);
	}

	public void clearTerms() {
		// Nulling rather than emptying is what makes validateTerminology return an empty result;
		// setTerm and setSourceTermPhrases recreate both collections on the next add.
		_termDB = null;
		_sourceTermPhrases = null;
	}

	public boolean isCompareWesternTermsAsFuzzy() {
		return this.compareWesternTermsAsFuzzy;
	}

	public boolean isCompareWesternTermsIgnoringCase() {
		return this.compareWesternTermsIgnoringCase;
	}

	public void setCompareWesternTermsAsFuzzy(boolean compareWesternTermsAsFuzzy) {
		this.compareWesternTermsAsFuzzy = compareWesternTermsAsFuzzy;
	}

	public void setCompareWesternTermsIgnoringCase(boolean compareWesternTermsIgnoringCase) {
		this.compareWesternTermsIgnoringCase = compareWesternTermsIgnoringCase;
	}

	public void setTerms(List<Term> terms) {
		// Replaces all terms. A null list leaves the checker with no terms, so every later
		// validation reports no errors.
		clearTerms();
		if (terms == null)
			return;

		int max = terms.size();
		for (int i = 0; i < max; i++) {
			Term term = terms.get(i);
			// Each Term gives exactly one allowed target. A repeated source text keeps only the
			// last target in _termDB but adds another entry to _sourceTermPhrases.
			setTerm(term.getSource(), new String[] { term.getTarget() });
		}
	}

	public TermHitResults validateTerminology(String source, String target) {
		// A null hit list means hasErrors() is false, getTermHits() is null and getFailureHits()
		// is empty.
		TermHitResults result = new TermHitResults(null);

		if (_termDB == null) {
			return result;
		}

		// Markers are stripped before the blank test, so a segment that holds only tag markers is
		// treated as blank.
		source = PhraseUtils.removeWFTagMarkers(source);
		target = PhraseUtils.removeWFTagMarkers(target);

		if (StringUtils.isBlank(source) || StringUtils.isBlank(target)) {
			return result;
		}

		_sourceTermHits = new HashMap<String, ArrayList<String>>();

		// search for any source terms that appear in the source segment
		// The hits will be stored in _sourceTermHits
		int termsFoundinSource = 0;
		// locale type 1 is an Asian locale
		if (_sourceLocaleType == 1) {
			// Asian source text is always matched exactly and case-sensitively; the fuzzy and
			// ignore-case settings apply only to non-Asian locales.
			termsFoundinSource = findExactSourceTermHitsAsian(source, false);

		} else {
			// search for any of these source terms in the source text
			if (compareWesternTermsAsFuzzy) {
				termsFoundinSource = findFuzzySourceTermHits(source, compareWesternTermsIgnoringCase);
			}
			else {
				termsFoundinSource = findExactSourceTermHits(source, compareWesternTermsIgnoringCase);
			}
		}

		// now let's check for the same number of translations in the target
		if (termsFoundinSource > 0) {
			// The target locale type is tested on its own, so a Western source can pair with an
			// Asian target check and the reverse.
			if (_targetLocaleType == 1) {
				result = findExactTargetTermHitsAsian(target, _sourceTermHits, false);

			} else {
				if (compareWesternTermsAsFuzzy) {
					result = findFuzzyTargetTermHits(target, _sourceTermHits, compareWesternTermsIgnoringCase);
				}
				else {
					result = findExactTargetTermHitsWestern(target, _sourceTermHits, compareWesternTermsIgnoringCase);
				}
			}
		}

		return result;
	}

	// PRIVATE METHODS----------------------------------------------------------

	private boolean contains(String source, String term, boolean ignoreCase) {
		if (ignoreCase) {
			return StringUtils.containsIgnoreCase(source, term);

		} else {
			return source.contains(term);
		}
	}

	/**
	 * Plain substring match with no word boundaries, so "cat" is also found inside "concat".
	 * Returns the number of distinct terms found, not occurrences; callers only test it against
	 * zero.
	 */
	private int findExactSourceTermHits(String source, boolean ignoreCase) {
		int termsFoundinSource = 0;

		for (int i = 0; i < _sourceTermPhrases.size(); i++) {
			Phrase phrase = _sourceTermPhrases.get(i);
			String term = phrase.getPhraseText();
			int charCount = phrase.getCharCount();

			if (contains(source, term, ignoreCase)) {
				// for each term count the true number of hits including
				// recurrence
				ArrayList<String> recurTerms = new ArrayList<String>();
				// The list gets one entry per non-overlapping occurrence: "cat" in "cat concat"
				// gives 2. Because the search resumes charCount past each match, "aa" in "aaa"
				// gives 1.
				int index = indexOf(source, term, 0, ignoreCase);
				while (index != -1) {
					index = indexOf(source, term, charCount + index, ignoreCase);
					recurTerms.add(term);
				}
				_sourceTermHits.put(term, recurTerms);
				termsFoundinSource++;
			}
		}

		return termsFoundinSource;
	}

	/**
	 * Same counting as findExactSourceTermHits. phraseLen is the full source-term length, because
	 * Asian terms are stored as a single unit.
	 */
	private int findExactSourceTermHitsAsian(String source, boolean ignoreCase) {
		int termsFoundinSource = 0;

		// loop through the Phrases in _sourceTermPhrases to find any source terms
		for (int i = 0; i < _sourceTermPhrases.size(); i++) {
			Phrase phrase = _sourceTermPhrases.get(i);
			String term = phrase.getPhraseText();
			int phraseLen = phrase.getCharCount();

			if (contains(source, term, ignoreCase)) {
				// for each term count the true number of hits including
				// recurrence
				ArrayList<String> recurTerms = new ArrayList<String>();
				int index = indexOf(source, term, 0, ignoreCase);
				while (index != -1) {
					index = indexOf(source, term, index + phraseLen, ignoreCase);
					recurTerms.add(term);
				}
				_sourceTermHits.put(term, recurTerms);
				termsFoundinSource++;
			}
		}

		return termsFoundinSource;
	}

	/**
	 * For each source term, counts target positions holding any of its distinct allowed
	 * translations. Example: term found 3 times, translations at 2 positions, giving 2 found hits
	 * and 1 not-found hit. Extra target occurrences are ignored.
	 */
	private TermHitResults findExactTargetTermHitsAsian(String target, HashMap<String, ArrayList<String>> sourceTermHits, boolean ignoreCase) {
		ArrayList<TermHit> result = new ArrayList<TermHit>();

		Iterator<String> srcTermHitItr = sourceTermHits.keySet().iterator();

		// for each source term found in the source text, let's check that
		// all 'allowable' translations of that term appear an equal number
		// of times in the target text.

		// outer loop of iterator
		while (srcTermHitItr.hasNext()) {
			// lookup list for the source term
			String term = srcTermHitItr.next();
			int recurCount = sourceTermHits.get(term).size();
			int lookupCount = 0;

			// use a LinkedHashSet to track the appropriate target phrases for
			// each
			// source phrase.
			Set<String> foundTargetTerms = new LinkedHashSet<String>();
			Set<String> notFoundTargetTerms = new LinkedHashSet<String>();
			Set<String> checkedTerms = new HashSet<String>();
			// Start indexes are shared across all translations of one term, so one index is
			// counted once. The set is reset per source term, so two source terms can both claim
			// the same target text.
			Set<Integer> termPositions = new HashSet<Integer>();

			WFTerm wfTerm = _termDB.get(term);
			Phrase[] targetLookupTerms = wfTerm.getTargetTerm();

			// inner loop of targetLookupTerms
			for (int i = 0; i < targetLookupTerms.length; i++) {
				Phrase lookupTerm = targetLookupTerms[i];

				// Duplicate translation texts are skipped so the same occurrences are not counted
				// twice.
				if (checkedTerms.contains(lookupTerm.getPhraseText())) {
					if (debug)
						System.err.println("Skipping " + lookupTerm.getPhraseText());
					continue;
				}

				checkedTerms.add(lookupTerm.getPhraseText());

				boolean found = false;
				// let's see if will find all instances of the target texts in
				// the target segment. An empty translation is found nowhere, as on the Western
				// path; String.indexOf would find it at the end of the target again and again.
				int index = lookupTerm.getPhraseText().isEmpty() ? -1 : PhraseUtils.indexOf(target, lookupTerm.getPhraseText(), 0, ignoreCase);
				while (index != -1) {
					if (!termPositions.contains(index)) {
						termPositions.add(index);
						lookupCount++;
						found = true;
					}

					// Advancing by the translation length means overlapping occurrences of one
					// translation count once.
					index = PhraseUtils.indexOf(target, lookupTerm.getPhraseText(), index + lookupTerm.getPhraseText().length(), ignoreCase);
				}

				if (found) {
					foundTargetTerms.add(lookupTerm.getPhraseText());
				}
				// Every distinct translation goes in here, found or not, so a failure hit lists
				// all allowed translations.
				notFoundTargetTerms.add(lookupTerm.getPhraseText());
			}

			// still inside outer loop
			if (lookupCount >= recurCount) {
				// Enough occurrences: no failure hits for this term.
				notFoundTargetTerms.clear();
			}

			// but create the needed ArrayList
			if (!foundTargetTerms.isEmpty()) {
				// The same Set instance is shared by every hit added for this term.
				for (int x = 0; x < Math.min(recurCount, lookupCount); x++)
					result.add(new TermHit(term, foundTargetTerms, true));
			}

			if (!notFoundTargetTerms.isEmpty()) {
				for (int x = lookupCount; x < recurCount; x++)
					result.add(new TermHit(term, notFoundTargetTerms, false));
			}
		}

		// end of outer loop
		return new TermHitResults(result);
	}

	private TermHitResults findExactTargetTermHitsWestern(String target, HashMap<String, ArrayList<String>> sourceTermHits, boolean ignoreCase) {
		ArrayList<TermHit> result = new ArrayList<TermHit>();

		Iterator<String> srcTermHitItr = sourceTermHits.keySet().iterator();

		// get segmented words from target
		int maxPhraseLen = getMaxTargetTermPhraseLen(sourceTermHits);
		// Each flag asks getWords for phrases of that many words; a longest translation of 3 words
		// sets flags 1 to 3. No flag exists beyond 10 words.
		boolean seek1WordPhrases = maxPhraseLen >= 1;
		boolean seek2WordPhrases = maxPhraseLen >= 2;
		boolean seek3WordPhrases = maxPhraseLen >= 3;
		boolean seek4WordPhrases = maxPhraseLen >= 4;
		boolean seek5WordPhrases = maxPhraseLen >= 5;
		boolean seek6WordPhrases = maxPhraseLen >= 6;
		boolean seek7WordPhrases = maxPhraseLen >= 7;
		boolean seek8WordPhrases = maxPhraseLen >= 8;
		boolean seek9WordPhrases = maxPhraseLen >= 9;
		boolean seek10WordPhrases = maxPhraseLen >= 10;

		ArrayList<Phrase> segmentPhrases = PhraseUtils.getWords(target, seek1WordPhrases, seek2WordPhrases, seek3WordPhrases, seek4WordPhrases, seek5WordPhrases, seek6WordPhrases, seek7WordPhrases,
				seek8WordPhrases, seek9WordPhrases, seek10WordPhrases, _targetLocale);

		// for each source term found in the source text, let's check that
		// all 'allowable' translations of that term appear an equal number
		// of times in the target text.

		// outer loop of iterator
		while (srcTermHitItr.hasNext()) {
			// lookup list for a source term
			String term = srcTermHitItr.next();
			int recurCount = sourceTermHits.get(term).size();
			int lookupCount = 0;

			// use a LinkedHashSet to track the appropriate target phrases for
			// each
			// source phrase.
			Set<String> foundTargetTerms = new LinkedHashSet<String>();
			Set<String> notFoundTargetTerms = new LinkedHashSet<String>();
			Set<String> checkedTerms = new HashSet<String>();
			Set<Integer> termPositions = new HashSet<Integer>();

			// for each target text in the target text list for the source term
			WFTerm wfTerm = _termDB.get(term);
			Phrase[] targetLookupTerms = wfTerm.getTargetTerm();
			if (debug)
				System.err.println("Looking for " + recurCount + " occurences of " + term + "\n" + segmentPhrases);
			for (int i = 0; i < targetLookupTerms.length; i++) {
				Phrase lookupTerm = targetLookupTerms[i];

				if (checkedTerms.contains(lookupTerm.getPhraseText())) {
					if (debug)
						System.err.println("Skipping " + lookupTerm.getPhraseText());
					continue;
				}

				checkedTerms.add(lookupTerm.getPhraseText());

				if (debug)
					System.err.println("Checking " + lookupTerm.getPhraseText() + " for " + recurCount + " occurences");

				// inner loop of target segment phrases
				boolean found = false;
				// termPositions holds indexes into segmentPhrases. A phrase claimed by one
				// translation cannot be counted again for another translation of the same term.
				for (int j = 0; j < segmentPhrases.size(); j++) {
					if (termPositions.contains(j))
						continue;
					Phrase segmentPhrase = segmentPhrases.get(j);
					// Word counts must be equal before comparing, so a 2-word translation only
					// matches 2-word segment phrases.
					if (segmentPhrase.getWordCount() == lookupTerm.getWordCount() && _phraseUtils.compareTerms(segmentPhrase, lookupTerm, ignoreCase)) {
						if (debug)
							System.err.println("    Found " + lookupTerm.getPhraseText() + " at " + j);
						termPositions.add(j);
						lookupCount++;
						// continue the inner loop
						found = true;
					}
				}

				if (found) {
					foundTargetTerms.add(lookupTerm.getPhraseText());
				}
				notFoundTargetTerms.add(lookupTerm.getPhraseText());

			}
			// still inside outer loop
			if (debug)
				System.err.println("FOUND=" + foundTargetTerms + " " + lookupCount + " times");
			if (debug)
				System.err.println("NOT FOUND=" + notFoundTargetTerms);
			if (lookupCount >= recurCount) {
				notFoundTargetTerms.clear();
			}

			// but create the needed ArrayList
			if (!foundTargetTerms.isEmpty()) {
				for (int x = 0; x < Math.min(recurCount, lookupCount); x++)
					result.add(new TermHit(term, foundTargetTerms, true));
			}

			if (!notFoundTargetTerms.isEmpty()) {
				for (int x = lookupCount; x < recurCount; x++)
					result.add(new TermHit(term, notFoundTargetTerms, false));
			}
		}

		// end of outer loop
		return new TermHitResults(result);
	}

	/**
	 * Unlike the exact search, this counts every matching segment phrase, so the return value is
	 * the total number of occurrences, and entries in _sourceTermHits accumulate across phrases.
	 */
	private int findFuzzySourceTermHits(String source, boolean ignoreCase) {
		int result = 0;

		// normalized phrases from the segment for fuzzy match
		int maxPhraseLen = getMaxSourceTermPhraseLen(_sourceTermPhrases);
		boolean seek1WordPhrases = maxPhraseLen >= 1;
		boolean seek2WordPhrases = maxPhraseLen >= 2;
		boolean seek3WordPhrases = maxPhraseLen >= 3;
		boolean seek4WordPhrases = maxPhraseLen >= 4;
		boolean seek5WordPhrases = maxPhraseLen >= 5;
		boolean seek6WordPhrases = maxPhraseLen >= 6;
		boolean seek7WordPhrases = maxPhraseLen >= 7;
		boolean seek8WordPhrases = maxPhraseLen >= 8;
		boolean seek9WordPhrases = maxPhraseLen >= 9;
		boolean seek10WordPhrases = maxPhraseLen >= 10;

		ArrayList<Phrase> segmentPhrases = PhraseUtils.getWords(source, seek1WordPhrases, seek2WordPhrases, seek3WordPhrases, seek4WordPhrases, seek5WordPhrases, seek6WordPhrases, seek7WordPhrases,
				seek8WordPhrases, seek9WordPhrases, seek10WordPhrases, _sourceLocale);

		// search for any source terms that appear in the source segment
		// buffer them in _sourceTermHits

		for (int i = 0; i < segmentPhrases.size(); i++) {
			Phrase segmentPhrase = segmentPhrases.get(i);
			Set<String> countedTerms = new HashSet<String>();

			for (int j = 0; j < _sourceTermPhrases.size(); j++) {
				Phrase termPhrase = _sourceTermPhrases.get(j);

				if (segmentPhrase.getWordCount() == termPhrase.getWordCount() && _phraseUtils.compareTermsFuzzy(segmentPhrase, termPhrase, ignoreCase)
						&& countedTerms.add(termPhrase.getPhraseText())) {
					String term = termPhrase.getPhraseText();

					// buffer the term to keep track of number terms
					ArrayList<String> recurTerms = _sourceTermHits.get(term);

					if (recurTerms == null) {
						recurTerms = new ArrayList<String>();
					}
					recurTerms.add(term);
					_sourceTermHits.put(term, recurTerms);
					result++;
				}
			}
		}

		return result;
	}

	/**
	 * Same counting as findExactTargetTermHitsWestern, with fuzzy phrase comparison.
	 */
	private TermHitResults findFuzzyTargetTermHits(String target, HashMap<String, ArrayList<String>> sourceTermHits, boolean ignoreCase) {
		ArrayList<TermHit> result = new ArrayList<TermHit>();

		Iterator<String> srcTermHitItr = sourceTermHits.keySet().iterator();

		// get segmented words from target
		int maxPhraseLen = getMaxTargetTermPhraseLen(sourceTermHits);
		boolean seek1WordPhrases = maxPhraseLen >= 1;
		boolean seek2WordPhrases = maxPhraseLen >= 2;
		boolean seek3WordPhrases = maxPhraseLen >= 3;
		boolean seek4WordPhrases = maxPhraseLen >= 4;
		boolean seek5WordPhrases = maxPhraseLen >= 5;
		boolean seek6WordPhrases = maxPhraseLen >= 6;
		boolean seek7WordPhrases = maxPhraseLen >= 7;
		boolean seek8WordPhrases = maxPhraseLen >= 8;
		boolean seek9WordPhrases = maxPhraseLen >= 9;
		boolean seek10WordPhrases = maxPhraseLen >= 10;

		ArrayList<Phrase> segmentPhrases = PhraseUtils.getWords(target, seek1WordPhrases, seek2WordPhrases, seek3WordPhrases, seek4WordPhrases, seek5WordPhrases, seek6WordPhrases, seek7WordPhrases,
				seek8WordPhrases, seek9WordPhrases, seek10WordPhrases, _targetLocale);

		// for each source term found in the source text, let's check that
		// all 'allowable' translations of that term appear an equal number
		// of times in the target text.

		// outer loop of iterator
		while (srcTermHitItr.hasNext()) {
			// lookup list for a source term
			String term = srcTermHitItr.next();
			int recurCount = sourceTermHits.get(term).size();
			int lookupCount = 0;

			// use a LinkedHashSet to track the appropriate target phrases for
			// each
			// source phrase.
			Set<String> foundTargetTerms = new LinkedHashSet<String>();
			Set<String> notFoundTargetTerms = new LinkedHashSet<String>();
			Set<String> checkedTerms = new HashSet<String>();
			Set<Integer> termPositions = new HashSet<Integer>();

			// for each target text in the target text list for the source term
			WFTerm wfTerm = _termDB.get(term);
			Phrase[] targetLookupTerms = wfTerm.getTargetTerm();
			if (debug)
				System.err.println("Looking for " + recurCount + " occurences of " + term);
			for (int i = 0; i < targetLookupTerms.length; i++) {
				Phrase lookupTerm = targetLookupTerms[i];

				if (checkedTerms.contains(lookupTerm.getPhraseText())) {
					if (debug)
						System.err.println("Skipping " + lookupTerm.getPhraseText());
					continue;
				}

				checkedTerms.add(lookupTerm.getPhraseText());

				if (debug)
					System.err.println("Checking " + lookupTerm.getPhraseText() + " for " + recurCount + " occurences");

				// inner loop of target segment phrases
				boolean found = false;
				for (int j = 0; j < segmentPhrases.size(); j++) {
					if (termPositions.contains(j))
						continue;
					Phrase segmentPhrase = segmentPhrases.get(j);
					if (segmentPhrase.getWordCount() == lookupTerm.getWordCount() && _phraseUtils.compareTermsFuzzy(segmentPhrase, lookupTerm, ignoreCase)) {
						if (debug)
							System.err.println("    Found " + lookupTerm.getPhraseText() + " at " + j);
						termPositions.add(j);
						lookupCount++;
						// continue the inner loop
						found = true;
					}
				}

				if (found) {
					foundTargetTerms.add(lookupTerm.getPhraseText());
				}
				notFoundTargetTerms.add(lookupTerm.getPhraseText());

			}
			// still inside outer loop
			if (debug)
				System.err.println("FOUND=" + foundTargetTerms + " " + lookupCount + " times");
			if (debug)
				System.err.println("NOT FOUND=" + notFoundTargetTerms);
			if (lookupCount >= recurCount) {
				notFoundTargetTerms.clear();
			}

			// but create the needed ArrayList
			if (!foundTargetTerms.isEmpty()) {
				for (int x = 0; x < Math.min(recurCount, lookupCount); x++)
					result.add(new TermHit(term, foundTargetTerms, true));
			}

			if (!notFoundTargetTerms.isEmpty()) {
				for (int x = lookupCount; x < recurCount; x++)
					result.add(new TermHit(term, notFoundTargetTerms, false));
			}
		}

		// end of outer loop
		return new TermHitResults(result);
	}

	private int getMaxSourceTermPhraseLen(List<Phrase> sourcePhrases) {
		int result = 0;
		int max = sourcePhrases.size();
		for (int i = 0; i < max; i++) {
			result = Math.max(result, sourcePhrases.get(i).getWordCount());
		}
		return result;
	}

	/**
	 * Every key in sourceTermHits must be present in _termDB, otherwise wfTerm is null here.
	 */
	private int getMaxTargetTermPhraseLen(HashMap<String, ArrayList<String>> sourceTermHits) {
		int result = 0;

		Iterator<String> srcTermHitItr = sourceTermHits.keySet().iterator();

		while (srcTermHitItr.hasNext()) {
			String term = srcTermHitItr.next();
			WFTerm wfTerm = _termDB.get(term);
			Phrase[] targetLookupTerms = wfTerm.getTargetTerm();
			int max = targetLookupTerms.length;
			for (int i = 0; i < max; i++) {
				result = Math.max(result, targetLookupTerms[i].getWordCount());
			}
		}

		return result;
	}

	/**
	 * Case-insensitive search goes through commons-lang, since String.indexOf has no such option.
	 */
	private int indexOf(String source, String term, int index, boolean ignoreCase) {
		if (ignoreCase) {
			return StringUtils.indexOfIgnoreCase(source, term, index);
		}

		return source.indexOf(term, index);
	}

	private void setSourceTermPhrases(String srcTerm) {
		if (_sourceTermPhrases == null) {
			_sourceTermPhrases = new ArrayList<Phrase>();
		}

		// Asian source terms are kept whole, with word count 1 and no word array, and are matched
		// only by substring search.
		if (_sourceLocaleType == 1) {
			_sourceTermPhrases.add(new Phrase(srcTerm, null, 1, srcTerm.length()));

		} else {
			ArrayList<String> temp = PhraseUtils.segmentToWords(srcTerm, _sourceLocale);
			String[] words = temp.toArray(new String[temp.size()]);
			_sourceTermPhrases.add(new Phrase(srcTerm, words, words.length, srcTerm.length()));
		}
	}

	/**
	 * Blank source terms, and target arrays that are null, empty or hold a null, are dropped silently. A repeated source
	 * term replaces its _termDB entry.
	 */
	private void setTerm(String srcTerm, String[] tgtTerm) {
		if (_termDB == null) {
			_termDB = new HashMap<String, WFTerm>();
		}
		if (_sourceTermPhrases == null) {
			_sourceTermPhrases = new ArrayList<Phrase>();
		}

		// add a new term mapping only if the source term is non-blank and
		// there are target terms
		if (StringUtils.isNotBlank(srcTerm) && ArrayUtils.isNotEmpty(tgtTerm) && !ArrayUtils.contains(tgtTerm, null)) {
			// segment the target term
			Phrase[] phrases = new Phrase[tgtTerm.length];
			for (int i = 0; i < tgtTerm.length; i++) {
				// Trimming applies only to word segmentation; the Phrase keeps the untrimmed text
				// and its length.
				ArrayList<String> temp = PhraseUtils.segmentToWords(tgtTerm[i].trim(), _targetLocale);
				String[] words = temp.toArray(new String[temp.size()]);
				phrases[i] = new Phrase(tgtTerm[i], words, words.length, tgtTerm[i].length());
			}

			WFTerm wfTerm = new WFTerm(phrases, "");
			_termDB.put(srcTerm, wfTerm);

			// Called only after the _termDB entry exists, so every source phrase searched has
			// target lookups.
			setSourceTermPhrases(srcTerm);
		}
	}
}
