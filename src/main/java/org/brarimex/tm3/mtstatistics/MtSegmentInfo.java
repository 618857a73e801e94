/*
 * Holds the figures from comparing one segment's original machine-translated target with its
 * edited target. It keeps the character Levenshtein distance and its percentage, a distance taken
 * from word diffs, the word error rate and a TER alignment. It also keeps word counts, the
 * tag-free texts, the word and character diffs, and linguistic counts. Every value is set once in
 * the constructor and read through getters. getTERasPercentage, getWordSubstitutions and toString
 * derive further views from those stored fields.
 */
package org.brarimex.tm3.mtstatistics;

import java.util.HashMap;
import java.util.List;

import org.brarimex.foundation3.core.diff.DiffMatchPatch2.Diff;
import org.brarimex.foundation3.core.diff.DiffMatchPatch2.DiffOperation;
import org.brarimex.tm3.mtstatistics.linguisticeval.SegmentEval;
import org.brarimex.tm3.mtstatistics.ter.TERalignment;

public class MtSegmentInfo {

	/**
	 * Line separator of the running platform; toString uses it to start the report and to end each
	 * labelled line.
	 */
	private static transient String EOL = System.getProperty("line.separator");

	private String tuid;
	private int levenshtein;
	private float levenshteinPercent;
	private int levenshteinFromWordDiffs;
	private float wordErrorRate;
	private TERalignment TERalignment;
	private int numWordsSource;
	private int numWordsTarget;
	private int numWordsTargetHypothesis;
	private String sourceWithoutTags;
	private String originalMtTargetWihtoutTags;
	private String editedTargetWithoutTags;
	private List<Diff> targetWordDiff;
	private List<Diff> targetCharacterDiff;
	private SegmentEval linguisticCounts;

	/**
	 * Stores each argument as given, with no checks or copies: originalTargetWihtoutTags becomes
	 * the value of getOriginalMtTarget, and segmentEval becomes the value of getLinguisticCounts.
	 */
	public MtSegmentInfo(String tuid, int levenshtein, float levenshteinPercent, int levenshteinFromWordDiffs,
			float wordErrorRate, TERalignment TERalignment, int numWordsSource, int numWordsTarget,
			int numWordsTargetHypothesis, String sourceWithoutTags, String originalTargetWihtoutTags,
			String editedTargetWithoutTags, List<Diff> targetWordDiff, List<Diff> targetCharacterDiff,
			SegmentEval segmentEval) {
		super();
		this.tuid = tuid;
		this.levenshtein = levenshtein;
		this.levenshteinPercent = levenshteinPercent;
		this.levenshteinFromWordDiffs = levenshteinFromWordDiffs;
		this.wordErrorRate = wordErrorRate;
		this.TERalignment = TERalignment;
		this.numWordsSource = numWordsSource;
		this.numWordsTarget = numWordsTarget;
		this.numWordsTargetHypothesis = numWordsTargetHypothesis;
		this.sourceWithoutTags = sourceWithoutTags;
		this.originalMtTargetWihtoutTags = originalTargetWihtoutTags;
		this.editedTargetWithoutTags = editedTargetWithoutTags;
		this.targetWordDiff = targetWordDiff;
		this.targetCharacterDiff = targetCharacterDiff;
		this.linguisticCounts = segmentEval;
	}

	public String getTuid() {
		return tuid;
	}

	public int getLevenshtein() {
		return levenshtein;
	}

	public float getLevenshteinPercent() {
		return levenshteinPercent;
	}

	public int getLevenshteinFromWordDiffs() {
		return levenshteinFromWordDiffs;
	}

	public float getWordErrorRate() {
		return wordErrorRate;
	}

	public TERalignment getTERalignment() {
		return TERalignment;
	}

	/**
	 * Scales the stored TER score by 100, so a score of 0.25 gives 25.0; it needs a non-null
	 * alignment, because score() is called on it directly.
	 */
	public double getTERasPercentage() {
		return 100.0 * TERalignment.score();
	}

	public int getNumWordsSource() {
		return numWordsSource;
	}

	public int getNumWordsTarget() {
		return numWordsTarget;
	}

	public int getNumWordsTargetHypothesis() {
		return numWordsTargetHypothesis;
	}
	
	public String getSource() {
		return sourceWithoutTags;
	}

	public String getOriginalMtTarget() {
		return originalMtTargetWihtoutTags;
	}

	public String getEditedTarget() {
		return editedTargetWithoutTags;
	}

	public List<Diff> getTargetWordDiff() {
		return targetWordDiff;
	}

	public List<Diff> getTargetCharacterDiff() {
		return targetCharacterDiff;
	}

	public SegmentEval getLinguisticCounts() {
		return linguisticCounts;
	}

	/**
	 * Counts repeated word substitutions. A substitution is a DELETE diff immediately followed by
	 * an INSERT diff. The map key is the two diffs' toString texts joined, and the value is how
	 * often that exact pair occurs. A lone DELETE or INSERT adds nothing, and a null diff list
	 * gives an empty map.
	 */
	public HashMap<String, Integer> getWordSubstitutions() {
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		// go through the diffs list
		if (targetWordDiff != null) {

			for (int i = 0; i < targetWordDiff.size(); i++) {
				Diff aDiff = targetWordDiff.get(i);
				switch (aDiff.getOperation()) {
				// This case falls through into the empty default, so a DELETE without a following
				// INSERT is simply passed over.
				case DELETE:
					// a delete directly followed by an insert is a substitution;
					// key: deleted diff + inserted diff, value: count
					if ((i < (targetWordDiff.size() - 1)) && (targetWordDiff.get(i + 1).getOperation().compareTo(DiffOperation.INSERT) == 0)) {
						String key = aDiff.toString() + targetWordDiff.get(i + 1).toString();
						if (result.get(key) != null) {
							result.put(key, new Integer(result.get(key) + 1));
						} else {
							result.put(key, 1);
						}
						// Consumes the paired INSERT, so the loop's own increment moves to the
						// diff after the pair; for DELETE, INSERT, DELETE, INSERT that yields two
						// keys.
						i++;
					}
				default:
				}
			}
		}
		return result;
	}
	
	/**
	 * Builds a report with one labelled value per line, wrapped in "MtSegmentInfo [" and "]", and
	 * omits the linguistic counts. It calls score() on the TER alignment twice, so that field must
	 * be set.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(EOL);
		sb.append("MtSegmentInfo [");
		sb.append("Tuid: ").append(getTuid()).append(EOL);
		sb.append("Levenshtein: ").append(getLevenshtein()).append(EOL);
		// The stored percentage is already multiplied by 100, so only a "%" sign is appended after
		// it.
		sb.append("Levenshtein%: ").append(getLevenshteinPercent()).append("%").append(EOL);
		sb.append("LevenshteinFromWordDiffs: ").append(getLevenshteinFromWordDiffs()).append(EOL);
		sb.append("wordErrorRate: ").append(getWordErrorRate()).append(EOL);
		sb.append("translationErrorRate: ").append(getTERalignment().score()).append(EOL);
		sb.append("translationErrorRate%: ").append(getTERasPercentage()).append(EOL);
		sb.append("numWordsSource: ").append(getNumWordsSource()).append(EOL);
		sb.append("numWordsTarget: ").append(getNumWordsTarget()).append(EOL);
		sb.append("numWordsTargetHypothesis: ").append(getNumWordsTargetHypothesis()).append(EOL);

		sb.append("sourceWithoutTags: ").append(getSource()).append(EOL);
		sb.append("editedTargetWithoutTags: ").append(getEditedTarget()).append(EOL);
		sb.append("originalMtTargetWihtoutTags: ").append(getOriginalMtTarget()).append(EOL);

		sb.append("targetWordDiff: ").append(getTargetWordDiff()).append(EOL);
		sb.append("targetCharacterDiff: ").append(getTargetCharacterDiff()).append(EOL);
		sb.append("]");
		
		return sb.toString();
	}
}
