package org.brarimex.tm3.penalizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.TmSegmentMatch;

/**
 * Scores translation-memory matches against a document segment on a 0 to 100 scale; only identical
 * cleaned text can reach 100.
 */
public class FuzzyEvaluator {
	private static final Pattern s_patternNumbers = Pattern.compile("\\p{N}+");

	private static final TuByScoreComparator s_comparator = new TuByScoreComparator();

	/**
	 * Rewrites the given list in place: rescores, drops non-MT matches below the threshold, then
	 * sorts with s_comparator.
	 */
	public static void evaluateMatches(List<TmSegmentMatch> matches, XliffSegment xliffSegment, int fuzzyThreshold) {
		if (CollectionUtils.isEmpty(matches)) {
			return;
		}

		FuzzyEvaluator evaluator = new FuzzyEvaluator(fuzzyThreshold);
		boolean isZHJP = xliffSegment.getSourceLocale().isZHJP();
		String documentSentence = xliffSegment.getSource().extractTextOnly();

		for (TmSegmentMatch match : matches) {
			if (match.isMt()) {
				// MT matches get score 0 but are still kept by the filter below.
				match.setScore(0);
			} else {
				match.setScore(evaluator.evaluateMatch(documentSentence, match.getCleanSourceText(), isZHJP));
			}
		}

		List<TmSegmentMatch> temp = new ArrayList<>();

		for (TmSegmentMatch tu : matches) {
			if (tu.isMt() || tu.getScore() >= fuzzyThreshold) {
				temp.add(tu);
			}
		}

		matches.clear();
		matches.addAll(temp);

		Collections.sort(matches, s_comparator);
	}

	private int _fuzzyThreshold = 75;

	private boolean _isCJK = false;

	public FuzzyEvaluator(int fuzzyThreshold) {
		_fuzzyThreshold = fuzzyThreshold;
	}

	public int evaluateMatch(String documentSentence, String translationUnit, boolean isCJK) {
		_isCJK = isCJK;

		return evaluate(documentSentence, translationUnit);
	}

	/**
	 * Digit runs become "0" before comparing, so numbers never lower the text rate; they only cost
	 * up to 5 points, and only when both sides have the same count. Example: "page 3 of 7" vs
	 * "page 4 of 7" gives 99.
	 */
	int evaluate(String docSeg, String memSeg) {
		List<String> docNumbers = new ArrayList<String>();
		String cleanedDocSeg = cleanUp(docSeg, docNumbers);
		List<String> tuNumbers = new ArrayList<String>();
		String cleanedMemSeg = cleanUp(memSeg, tuNumbers);

		int penalty = 0;

		// one point per differing number at the same position, at most 5
		if (docNumbers.size() == tuNumbers.size()) {
			for (int n = 0; n < docNumbers.size(); n++) {
				if (!docNumbers.get(n).equals(tuNumbers.get(n))) {
					penalty++;
				}
			}
			penalty = Math.min(5, penalty);
		}
		// Equal cleaned text skips the 98 cap below.
		if (cleanedDocSeg.equals(cleanedMemSeg)) {
			return 100 - penalty;
		}

		return Math.max(fuzzyRateTwoStrings(cleanedDocSeg, cleanedMemSeg) - penalty, 0);
	}

	private int fuzzyRateTwoStrings(String sDocSeg, String sMemSeg) {
		int i, j;
		int iResult;
		int iWordSpread;

		if (sDocSeg.length() == 0 || sMemSeg.length() == 0) {
			return 0;
		}

		if (sDocSeg.equals(sMemSeg)) {
			return 100;
		}

		i = fuzzyRateTwoStrings2(sDocSeg, sMemSeg);
		j = fuzzyRateTwoStrings2(sMemSeg, sDocSeg);
		// Averaging both directions keeps the rate from favouring the shorter string.
		iResult = (i + j) / 2;

		if (_isCJK == false) {
			// scale for length difference but do it nicely
			i = (sDocSeg.length() - sMemSeg.length()) * 2;
			// rate how hard the two documents are to compare
			j = (int) ((float) Math.abs(i) / (sDocSeg.length() + sMemSeg.length()) * 100 + 0.5);

			// scale this number according to how long the two documents are
			i = (int) ((sDocSeg.length() + sMemSeg.length()) / 14.0f + 0.5);
			// Example: lengths 20 and 10 give j=67, divisor 2, so 34 points are taken off.
			if (i > 0) {
				iResult -= (int) ((float) j / i + 0.5);
			} else {
				// set the divisor back to one if it's any smaller...
				i = 1;
			}

			// The thirds check runs only when the length gap is small, so the example above
			// (67/2=33) skips it.
			if ((j / i) < 10) {
				// examine if the first 1/3, the middle 1/3 and the final 1/3 of the docseg are found in memory
				i = (1 + (int) ((float) sDocSeg.length() * 0.33 + 0.5));
				j = 0;
				// On short segments the middle slice is cut off at the end of the string.
				try {
					if (sMemSeg.indexOf(sDocSeg.substring(0, i)) == -1) {
						j++;
					}
					if (sMemSeg.indexOf(sDocSeg.substring(i, Math.min(i + i, sDocSeg.length()))) == -1) {
						j++;
					}
					if (sMemSeg.indexOf(sDocSeg.substring(sDocSeg.length() - i)) == -1) {
						j++;
					}
				} catch (Exception ignore) {}
				// do a tougher check for the middle?
				if (j == 3) {
					// check the middle 1/2 of the document segment
					iWordSpread = sDocSeg.length() / 2;
					i = (iWordSpread / 2);
					// if it is found, the text has only been moved, so decrease j
					if (sMemSeg.indexOf(sDocSeg.substring(i, i + iWordSpread)) != -1) {
						j--;
					}
				}
				// reduce score for the probability of the two documents being the same as more the two segments look similar as better
				// the check was done
				int k = (int) (Math.abs(iResult - _fuzzyThreshold) / 7.0f);
				// k grows with the distance from the threshold, so scores far from it lose most
				// per missing third.
				iResult -= (int) (k * j * 0.8);
			}
		}	// make sure that there is no 100% check unless the two documents are DEAD same
		// Only identical strings may score 100.
		if (iResult == 100) {
			iResult = 98;
		}

		if (iResult < 0) {
			iResult = 0;
		}

		return iResult;
	}

	/**
	 * One-way coverage: percent of sDocSeg characters found in sMemSeg, by fixed chunks (length/7,
	 * at least 2; 2 for CJK) or by words when there are more than 5 and not CJK.
	 */
	private int fuzzyRateTwoStrings2(String sDocSeg, String sMemSeg) {
		String sDocStr, sMemStr;
		String sOrgDocStr = null;
		int i;
		int j;
		int k;
		int l;
		int iHitCounter;
		int iStep;
		int iMinWordLength = 4;
		boolean bStepWord;
		String sChunk;
		String sSpaces;
		String[] sWords;

		sDocStr = sOrgDocStr = sDocSeg;
		sMemStr = sMemSeg;
		iHitCounter = 0;
		iStep = _isCJK ? 2 : sDocStr.length() / 7;

		if (iStep < 2) {
			iStep = 2;
		}

		bStepWord = false;
		j = iStep;
		k = 0;

		sWords = sDocSeg.split(" ");

		// word by word when there is more than 5 words and not an asian case
		if (sWords.length > 5 && _isCJK == false) {
			bStepWord = true;
			// The trailing space lets the last word end at a space like the others.
			sDocStr = sOrgDocStr + " ";
			// change step to one for easier testing and to force trying to find even short words
			iStep = 1;
			j = 1;
		}
		// run through each step
		for (i = 0; i < (sDocStr.length()); i += iStep) {
			if (bStepWord == true) {
				// find next space
				k = sDocStr.indexOf(' ', i);

				if (k == -1) {
					break;
				}
			} else {
				// standard letter based approach
				k = (i + iStep);
				if (k >= sDocStr.length()) {
					k = sDocStr.length();
				}
			}

			if (i == k) {
				if (k < sDocStr.length()) {
					k = i + 1;
				}
			}

			sChunk = sDocStr;

			if (sDocStr.length() > 1) {
				// chunk from the original string
				sChunk = sDocStr.substring(i, k);
			}
			// Check if this substr is found in the other string
			j = sMemStr.indexOf(sChunk);

			if (j == -1) {
				if (bStepWord == true) {
					// check for variations on the word
					if (k - i > iMinWordLength) {
						if (k - i > 7) {
							j = i + 3;
						} else {
							j = i + 2;
						}

						sChunk = sDocStr.substring(i, j);
						j = sMemStr.indexOf(sChunk, 1);
						// word endings and endings should be counted as just one change
						// so reduce the iHitCounter by 3 if a change occurred
						if (j != -1) {
							// A word whose 2- or 3-character prefix is found counts as one change,
							// its length less 3.
							iHitCounter -= 3;
						}
					}
				}
			}

			if (j != -1) {
				// Mark it as found
				if (bStepWord == true) {
					// The +1 counts the ending space, so a full match totals the length of
					// sDocStr.
					iHitCounter = iHitCounter + k - i + 1;
				} else {
					iHitCounter = iHitCounter + k - i;
				}

				// make it not match anymore by replacing all chunk characters with
				//spaces in the string we searched in
				sSpaces = StringUtils.repeat(" ", sChunk.length());
				// Blanking keeps the length and indices while stopping the same text from matching
				// twice.
				sMemStr = StringUtils.overlay(sMemStr, sSpaces, j, j + sChunk.length());
			}

			if (bStepWord == true) {
				// continue right after the space that ended this word
				i = k;
			}
		}

		l = (int) (((float) iHitCounter / (float) sDocStr.length()) * 100 + 0.5);

		return l;
	}

	/**
	 * Example: "Version 10.2" becomes "version 0 0" and adds "10" and "2" to contentList if it is
	 * non-null.
	 */
	String cleanUp(String segment, List<String> contentList) {
		segment = NonLiterals.reduceDashQuotesApostrophes(segment);
		segment = NonLiterals.reducePunctuation(segment);
		segment = NonLiterals.replaceAndNormalizeWhitespace(segment);
		segment = segment.trim().toLowerCase();

		Matcher matcher = s_patternNumbers.matcher(segment);
		if (matcher.find()) {
			StringBuffer sb = new StringBuffer(segment.length());
			int index = 0;

			do {
				sb.append(segment.substring(index, matcher.start())).append("0");
				index = matcher.end();

				if (null != contentList) {
					contentList.add(matcher.group());
				}
			} while (matcher.find());

			sb.append(segment.substring(index));

			segment = sb.toString();
		}

		return segment;
	}
}
