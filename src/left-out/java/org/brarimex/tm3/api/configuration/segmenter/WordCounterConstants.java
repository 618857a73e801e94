/*
 * Defines string keys for word counter settings and a set of short strategy names, as constants
 * with no methods or state.
 */
package org.brarimex.tm3.api.configuration.segmenter;

public class WordCounterConstants {

	public static final String CONFIG_COUNT_DASHED_TOKENS = "wordcounter.strategy.icu.countDashedTokens";

	public static final String CONFIG_COUNT_NUMERIC = "wordcounter.strategy.icu.countNumerics";

	public static final String KEY_WORDCOUNTER_CJK_NEW = "wordcounter.cjk.new";

	public static final String KEY_WORDCOUNTER_STRATEGY_DEFAULT = "wordcounter.default.strategy";

	// STRATEGIES
	public static final String WORDCOUNTER_BWIRE = "bwire";

	/**
	 * icu is also a segmenter strategy name and a break iterator name in SegmenterConstants, so
	 * the value alone does not show which setting it came from.
	 */
	public static final String WORDCOUNTER_ICU = "icu";
	public static final String WORDCOUNTER_SDLX = "sdlx";
	public static final String WORDCOUNTER_TRADOS = "trados";

	public static final String WORDCOUNTER_WORD = "word";
	public static final String WORDCOUNTER_WORDFAST = "wordfast";

}
