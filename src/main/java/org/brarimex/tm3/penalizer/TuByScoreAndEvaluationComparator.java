package org.brarimex.tm3.penalizer;

import java.util.Comparator;

import org.brarimex.tm3.api.TmSegmentMatch;

/**
 * Compares matches for sorting according to score / evaluation type
 */
public class TuByScoreAndEvaluationComparator implements Comparator<TmSegmentMatch> {
	/**
	 * Higher score first; on equal scores golden TUs go first, otherwise 0 leaves the order to the
	 * sort.
	 */
	@Override
	public int compare(TmSegmentMatch s1, TmSegmentMatch s2) {
		if (s1.getScore() < s2.getScore()) {
			return 1;
		}
		if (s1.getScore() > s2.getScore()) {
			return -1;
		}
		// want golden to be on top
		if (s1.getEvaluation().isGoldenTu() && !s2.getEvaluation().isGoldenTu()) {
			return -1;
		}
		if (!s1.getEvaluation().isGoldenTu() && s2.getEvaluation().isGoldenTu()) {
			return 1;
		}
		return 0;
	}
}
