package org.brarimex.tm3.penalizer2;

import java.util.Comparator;

import org.brarimex.tm3.api.TmSegmentMatch;

/**
 * Compares matches by descending score.
 * 
 * Second criterion: golden TUs come before non-golden ones.
 */

public class TuByScoreAndEvaluationComparator implements Comparator<TmSegmentMatch> {

	/**
	 * Higher score comes first. On a tie, golden TUs come first. Otherwise 0, so a stable sort
	 * keeps the existing order. getEvaluation must be non-null for both.
	 */
	@Override
	public int compare(TmSegmentMatch s1, TmSegmentMatch s2) {
		if (s1.getScore() < s2.getScore()) {
			return 1;
		} else if (s1.getScore() > s2.getScore()) {
			return -1;
		}
		
		if (s1.getEvaluation().isGoldenTu() && !s2.getEvaluation().isGoldenTu()) {
			return -1;
		} 
		if (!s1.getEvaluation().isGoldenTu() && s2.getEvaluation().isGoldenTu()) {
			return 1;
		} 
		return 0;
	}
}
