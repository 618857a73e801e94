package org.brarimex.foundation3.solr.util;

/**
 * Score arithmetic shared by the search side and the client side.
 */
public class ScoreHelper {

	/**
	 * Combines per-field scores the way a disjunction over the fields scores a document: the best
	 * field plus 0.01 of each other one, so 2 and 1 give 2.01.
	 */
	public static float computeMultiFieldScore(float[] scores) {
		float max = 0.0f;
		float sum = 0.0f;
		for (float score : scores) {
			max = Math.max(max, score);
			sum += score;
		}
		return max + 0.01f * (sum - max);
	}

	private ScoreHelper() {
	}
}
