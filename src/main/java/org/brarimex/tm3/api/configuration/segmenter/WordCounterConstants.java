/*
 * Holds the word counter's configuration keys and the names of its counting strategies as string
 * constants. The keys are dotted, under "wordcounter.". The strategy names are single lowercase
 * words.
 */
package org.brarimex.tm3.api.configuration.segmenter;

public class WordCounterConstants {

	public static final String CONFIG_COUNT_DASHED_TOKENS = "wordcounter.strategy.icu.countDashedTokens";

	public static final String CONFIG_COUNT_NUMERIC = "wordcounter.strategy.icu.countNumerics";

	public static final String CONFIG_WORDCOUNTER_KOREAN_COUNTASCHAR = "wordcounter.korean.countAsChar";

	public static final String KEY_WORDCOUNTER_STRATEGY_DEFAULT = "wordcounter.default.strategy";

	/**
	 * These values are strategy names rather than configuration keys. The strategy chosen under
	 * KEY_WORDCOUNTER_STRATEGY_DEFAULT would be compared against them.
	 */
	public static final String WORDCOUNTER_BWIRE = "bwire";

	public static final String WORDCOUNTER_GLOBALLINK = "globallink";

	/**
	 * The "icu" and "trados" values are equal to the segmenter's strategy names of the same
	 * spelling.
	 */
	public static final String WORDCOUNTER_ICU = "icu";

	public static final String WORDCOUNTER_SDLX = "sdlx";

	public static final String WORDCOUNTER_TRADOS = "trados";

	public static final String WORDCOUNTER_WORD = "word";

	public static final String WORDCOUNTER_WORDFAST = "wordfast";

}
