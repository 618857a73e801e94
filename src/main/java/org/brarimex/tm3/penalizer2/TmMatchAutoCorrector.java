package org.brarimex.tm3.penalizer2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.xliff.model.XliffTargetReplacement;
import org.brarimex.tm3.api.AutoCorrectionRegexp;
import org.brarimex.tm3.api.MatchEvaluation;
import org.brarimex.tm3.api.configuration.penalizer.AutoCorrectorConfiguration;
import org.brarimex.tm3.penalizer.util.TextTagList;
import org.brarimex.tm3.penalizer.util.TextTagList.Text;

/**
 * Object of this class autocorrects all TMMatches and partial matches in a
 * request which fail on regular expressions (typically such as SKU codes, part
 * numbers, or atomics) or on trailing punctuation.
 * 
 */
public class TmMatchAutoCorrector {
	private static final Log logger = LogFactory.getLog(TmMatchAutoCorrector.class);
	private AutoCorrectorConfiguration _config;
	/**
	 * Read once when the class loads, so a later log-level change has no effect. Output goes to
	 * System.err, not to the logger.
	 */
	private static boolean debug = logger.isDebugEnabled();

	/**
	 * Creates an autocorrector with default configuration.
	 */
	public TmMatchAutoCorrector() {
		_config = new AutoCorrectorConfiguration();
	}

	/**
	 * A null config makes autoCorrectList a no-op.
	 */
	public TmMatchAutoCorrector(AutoCorrectorConfiguration config) {
		_config = config;
	}

	/**
	 * Autocorrects all matches in a list and adds new matches at the beginning of
	 * the list, one per successfully corrected original match, identical with the
	 * original, except for source, target, score and evaluation which have been
	 * recreated to reflect successful autocorrection. The modifier of the new match
	 * will be set to "replacer", the new modification date will be the current
	 * system date.
	 * 
	 * @param matches        The candidate matches to autocorrect. These matches are
	 *                       unchanged, but as many corrected matches as could be
	 *                       generated are added to the beginning of the list.
	 * @param docSegmentList The segment we are trying to look up.
	 */
	public void autoCorrectList(List<Match> matches, TextTagList docSegmentList) {
		if (_config == null) {
			return;
		}
		ArrayList<Match> corrections = new ArrayList<Match>();
		Date now = new Date();

		// autocorrection loop
		for (Match tu : matches) {
			// Machine translations and matches created by "MT!", "ALIGN!" or "TALIGN!" are never
			// corrected.
			if (tu.isMt() || "MT!".equals(tu.getCreationUser()) || "ALIGN!".equals(tu.getCreationUser())
					|| "TALIGN!".equals(tu.getCreationUser())) {
				continue;
			}
			TextTagList doc = docSegmentList;
			TextTagList src = tu.getSourceList();
			TextTagList trg = tu.getTargetList();

			// All three need at least one text item. correctSpecialChars relies on getLastText of
			// each.
			if (doc.getTextCount() == 0 || src.getTextCount() == 0 || trg.getTextCount() == 0) {
				continue;
			}

			// A 100 match whose text already equals the document has nothing to correct.
			if (tu.getScore() == 100 && doc.getTextList().equals(src.getTextList())) {
				continue;
			}
			// we have a match to correct
			TextTagList srcCandidate = new TextTagList(src);
			TextTagList trgCandidate = new TextTagList(trg);
			MatchEvaluation evaluation = new MatchEvaluation(tu.getEvaluation());
			List<XliffTargetReplacement> autoCorrectionTypes = new ArrayList<XliffTargetReplacement>();
			//
			// apply corrections
			//
			if (_config.isCorrectSpecialChars()) {
				boolean applied = correctSpecialChars(srcCandidate, trgCandidate, doc, evaluation);
				if (applied) {
					autoCorrectionTypes.add(XliffTargetReplacement.PUNCTUATION);
				}
			}
			// Regexps run only if the special-char step did not already make the texts equal.
			if (!doc.getTextList().equals(srcCandidate.getTextList())) {
				List<AutoCorrectionRegexp> regexps = _config.getRegexps();
				// Regexps apply in configured order, and each one sees the texts as changed by
				// earlier ones.
				for (AutoCorrectionRegexp regexp : regexps) {
					boolean correctionApplied = correctRegexp(regexp, srcCandidate, trgCandidate, doc, evaluation);
					if (correctionApplied && Objects.nonNull(regexp.getAutoCorrectionType())) {
						autoCorrectionTypes.add(regexp.getAutoCorrectionType());
					}
				}
			}
			// end corrections
			if (debug) {
				System.err.println("Correction OK: " + evaluation.toString());
				System.err.println("  Doc    = " + doc.getTextString());
				System.err.println("  Source = " + srcCandidate.getTextString());
				System.err.println("  Target = " + trgCandidate.getTextString());
				System.err.println("  equal  = " + doc.getTextString().equals(srcCandidate.getTextString()));
			}
			// A candidate is kept only if its full text string equals the document exactly. Partly
			// corrected candidates are discarded.
			if (doc.getTextString().equals(srcCandidate.getTextString())) {
				Match newMatch = new Match(tu, true);
				newMatch.setXliffSourceList(srcCandidate);
				newMatch.setXliffTargetList(trgCandidate);
				newMatch.setScore(100);
				evaluation.setScore(100);
				newMatch.setEvaluation(evaluation);
				newMatch.setModificationDate(now);
				newMatch.setModificationUser("replacer");
				newMatch.getAutoCorrectionTypes().addAll(autoCorrectionTypes);
				corrections.add(newMatch);
			} else {
				if (debug) {
					System.err.println("Corrections failed.");
				}
			}
		} // loop over matches
		// Collected separately because adding to matches during the loop would break the
		// iteration. Corrections go first, in the order of their originals, so matches must be a
		// modifiable list.
		matches.addAll(0, corrections);
	}

	/**
	 * Tries the regexp on the source and target of the candidate. If it corrects
	 * the candidate TU, the TUs are modified in-place and the correction is added
	 * to the evaluation. This method assumes the doc, src and trg have the same
	 * number of external tags and tag the same tags.
	 * 
	 * @param regexp
	 *            - the autocorrection regexp to apply.
	 * @param src
	 *            - the source list of the candidate match. Will be corrected in
	 *            place.
	 * @param trg
	 *            - the target list of the candidate match. Will be corrected in
	 *            place.
	 * @param doc
	 *            - the document list used as reference to fix the tm candidate.
	 * @param evaluation
	 *            - the evaluation of the tm candidate. Will be updated with details
	 *            on corrections.
	 * @return true if at least one correction was applied.
	 */
	private boolean correctRegexp(AutoCorrectionRegexp regexp, TextTagList src, TextTagList trg, TextTagList doc,
			MatchEvaluation evaluation) {
		Pattern pattern = regexp.getPattern();
		boolean correctionApplied = false;
		if (debug) {
			System.err.println("ac: testing " + pattern + " on " + doc);
		}
		// Cheap exit when the pattern never hits the document text.
		if (!pattern.matcher(doc.getTextString()).find()) {
			if (debug) {
				System.err.println("ac: no match on doc: " + doc.getTextString());
			}
			return false;
		}
		ArrayList<Text> docTexts = doc.getTextList();
		ArrayList<Text> srcTexts = src.getTextList();
		ArrayList<Text> trgTexts = trg.getTextList();
		regexp.getAutoCorrectionType();
		//
		// do they have the same number of matches?
		// 1. Collect regexp matches from doc.
		// 2. For each of src, trg:
		// - collect regexp matches
		// - abort if different number from doc.
		// 3. For each doc match:
		// - if src token identical with trg token, replace it with the doc token in src and trg
		ArrayList<Occurence> docWords = getOccurences(docTexts, pattern);
		ArrayList<Occurence> srcWords = getOccurences(srcTexts, pattern);
		ArrayList<Occurence> trgWords = getOccurences(trgTexts, pattern);
		if (debug) {
			System.err.println("ac: docWords = " + docWords);
			System.err.println("ac: srcWords = " + srcWords);
			System.err.println("ac: trgWords = " + trgWords);
		}
		// Tokens are paired by position, so all three counts must agree.
		if (docWords.size() != srcWords.size() || srcWords.size() != trgWords.size()) {
			return false;
		}
		// docWords, srcWords and trgWords have the same size.
		int[] srcShift = new int[srcTexts.size()];
		int[] trgShift = new int[trgTexts.size()];
		for (int i = 0, max = docWords.size(); i < max; i++) {
			String docToken = docWords.get(i).match;
			String srcToken = srcWords.get(i).match;
			String trgToken = trgWords.get(i).match;
			// Only tokens left identical in source and target are replaced. For example, doc "Part
			// AB-12", src "Part AB-10", trg "Teil AB-10" make both src and trg use "AB-12".
			if (srcToken.equals(trgToken) && !srcToken.equals(docToken)) {
				// this is the correction routine
				Occurence srcWord = srcWords.get(i);
				Occurence trgWord = trgWords.get(i);
				Text srcText = srcTexts.get(srcWord.index);
				Text trgText = trgTexts.get(trgWord.index);
				// Replaces the token at the position of occurrence i in that text item, moved by
				// the length changes of earlier replacements in the same item. The doc token is
				// inserted literally.
				String text = srcText.getText();
				srcText.setText(text.substring(0, srcWord.start + srcShift[srcWord.index]) + docToken
						+ text.substring(srcWord.end + srcShift[srcWord.index]));
				srcShift[srcWord.index] += docToken.length() - srcToken.length();
				text = trgText.getText();
				trgText.setText(text.substring(0, trgWord.start + trgShift[trgWord.index]) + docToken
						+ text.substring(trgWord.end + trgShift[trgWord.index]));
				trgShift[trgWord.index] += docToken.length() - srcToken.length();
				evaluation.addCorrection("corrected " + pattern.toString(), srcToken, docToken);
				correctionApplied = true;
				if (debug) {
					System.err.println("ac: corrected " + pattern + " for " + docToken + ": " + srcTexts);
				}
			}
		}
		return correctionApplied;
	}

	/**
	 * Corrects final special chars in-place. This method assumes the doc, src and
	 * trg have the same number of external tags and tag the same tags.
	 * 
	 * @param src
	 *            - the source list of the candidate match. Will be corrected in
	 *            place.
	 * @param trg
	 *            - the target list of the candidate match. Will be corrected in
	 *            place.
	 * @param doc
	 *            - the document list used as reference to fix the tm candidate.
	 * @param evaluation
	 *            - the evaluation of the tm candidate. Will be updated with details
	 *            on corrections.
	 * @return true if a final char was removed.
	 */
	private boolean correctSpecialChars(TextTagList src, TextTagList trg, TextTagList doc, MatchEvaluation evaluation) {
		// Tried in the order . , ; : !, and the first success stops the rest. For example, doc
		// "Save", src "Save." and trg "Speichern." all end without '.' afterwards.
		boolean correctionApplied = false;
		Text lastDocText = doc.getLastText();
		Text lastSrcText = src.getLastText();
		Text lastTrgText = trg.getLastText();

		String lastDocString = lastDocText.toString();
		// at most one end char is removed; the first successful correction stops the rest
		correctionApplied = correctionApplied
				|| tryCorrectSpecialEndChars(lastSrcText, lastTrgText, lastDocString, ".", evaluation);
		correctionApplied = correctionApplied
				|| tryCorrectSpecialEndChars(lastSrcText, lastTrgText, lastDocString, ",", evaluation);
		correctionApplied = correctionApplied
				|| tryCorrectSpecialEndChars(lastSrcText, lastTrgText, lastDocString, ";", evaluation);
		correctionApplied = correctionApplied
				|| tryCorrectSpecialEndChars(lastSrcText, lastTrgText, lastDocString, ":", evaluation);
		correctionApplied = correctionApplied
				|| tryCorrectSpecialEndChars(lastSrcText, lastTrgText, lastDocString, "!", evaluation);
		return correctionApplied;
	}

	/**
	 * Each hit records the position of its text item in list, which correctRegexp uses to find the
	 * item to edit.
	 */
	private ArrayList<Occurence> getOccurences(ArrayList<Text> list, Pattern chunkPattern) {
		ArrayList<Occurence> result = new ArrayList<Occurence>();
		for (int i = 0, max = list.size(); i < max; i++) {
			Matcher matcher = chunkPattern.matcher(list.get(i).getText());
			while (matcher.find()) {
				Occurence hit = new Occurence(i, matcher.group(), matcher.start(), matcher.end());
				result.add(hit);
			}
		}
		return result;
	}

	/**
	 * Removes the end char from source and target when both end with it and the
	 * document does not.
	 * 
	 * @param lastSrcText   the last text of the source, corrected in place
	 * @param lastTrgText   the last text of the target, corrected in place
	 * @param lastDocString the last text of the document
	 * @param ch            the end char to check
	 * @param evaluation    updated with the correction
	 * @return true if the char was removed
	 */
	private boolean tryCorrectSpecialEndChars(Text lastSrcText, Text lastTrgText, String lastDocString, String ch,
			MatchEvaluation evaluation) {
		String lastSrcString = lastSrcText.toString();
		String lastTrgString = lastTrgText.toString();
		if (lastDocString.endsWith(ch)) { // then we don't want it either way
			return false;
		}
		if (!lastSrcString.endsWith(ch)) {
			return false;
		}
		if (!lastTrgString.endsWith(ch)) {
			return false;
		}

		// Exactly one trailing char is removed from each side.
		lastSrcText.setText(lastSrcString.substring(0, lastSrcString.length() - 1));
		lastTrgText.setText(lastTrgString.substring(0, lastTrgString.length() - 1));
		evaluation.addCorrection("chars", ch, "");
		return true;
	}

	/**
	 * One regex hit: the text item index, the matched string, and its start and end in that item.
	 * toString gives the match so debug lists show tokens.
	 */
	static class Occurence {
		int index;
		int start;
		int end;
		String match;

		public Occurence(int index, String match, int start, int end) {
			this.index = index;
			this.match = match;
			this.start = start;
			this.end = end;
		}

		@Override
		public String toString() {
			return match;
		}
	}
}
