package org.brarimex.foundation3.solr.concordance;

import org.brarimex.foundation3.solr.model.concordance.ConcordanceMatchInfo;

/** Scores one concordance word; this base version, for searches without scores, returns 0. */
public class WordNgramCalculator {

	/** The scoring variant: whole word 1.0, part of a word 0.5, case difference 0.8 times that. */
	static class ScoringWordNgramCalculator extends WordNgramCalculator {

		private float _weight;
		private float _multiplier;

		@Override
		public void addScoreMultiplier(ConcordanceMatchInfo info) {
			float multiplier = 1.0f;
			if ((info.getMask() & 0x03) != 0) {
				multiplier *= 0.5f;
			}
			if ((info.getMask() & 0xF0) != 0) {
				multiplier *= 0.8f;
			}
			_multiplier = Math.max(_multiplier, multiplier);
		}

		@Override
		public void addWeight(String text) {
			_weight = wordWeight(text);
		}

		@Override
		public float calculate(int count) {
			return _multiplier * _weight * (1.0f - 1.0f / (1.0f + count));
		}

		@Override
		public float getScoreMultiplier() {
			return _multiplier;
		}

		@Override
		public void reset() {
			_multiplier = 0;
		}
	}

	/**
	 * @return the scoring calculator when scores are needed, otherwise one that scores 0
	 */
	public static WordNgramCalculator newInstance(boolean needsScores) {
		return needsScores ? new ScoringWordNgramCalculator() : new WordNgramCalculator();
	}

	public static float wordWeight(String text) {
		return (float) Math.sqrt(text.length());
	}

	public void addScoreMultiplier(ConcordanceMatchInfo info) {
	}

	public void addWeight(String text) {
	}

	public float calculate(int count) {
		return 0;
	}

	public float getScoreMultiplier() {
		return 0;
	}

	public void reset() {
	}
}
