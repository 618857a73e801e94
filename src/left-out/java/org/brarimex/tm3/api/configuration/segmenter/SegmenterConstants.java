/*
 * Defines string keys for segmenter, simplifier, word break and sentence break settings, along
 * with several groups of short name values; the class has no methods or state. Some name values
 * repeat across groups, so a value on its own does not show which group it belongs to.
 */
package org.brarimex.tm3.api.configuration.segmenter;

public class SegmenterConstants {

	public static final String KEY_SEGMENTER_STRATEGY_DEFAULT = "segmenter.default.strategy";
	public static final String KEY_SEGMENTER_SIMPLIFIER_DEFAULT = "segmenter.default.simplifier";
	public static final String KEY_SEGMENTER_BRSEGMENTER = "segmenter.default.brsegmenter";
	public static final String KEY_SEGMENTER_PARAGRAPHSEGMENTER = "segmenter.default.paragraphsegmenter";

	// SEGMENTER STRATEGIES
	public static final String SEGMENTER_STRATEGY_TRADOS = "trados";
	/**
	 * The first strategy name above is also used as a simplifier name and a break iterator name,
	 * and icu and srx are also break iterator names, so code comparing a value must already know
	 * which key it was read from.
	 */
	public static final String SEGMENTER_STRATEGY_ICU = "icu";
	public static final String SEGMENTER_STRATEGY_SRX = "srx";
	public static final String SEGMENTER_STRATEGY_PRAGMATIC_SEGMENTER = "pragmatic";

	// SIMPLIFICATION STRATEGIES
	public static final String SIMPLIFIER_STRATEGY_TRADOS = "trados";
	public static final String SIMPLIFIER_STRATEGY_OFFICE = "office";
	public static final String SIMPLIFIER_STRATEGY_FONTFORMAT = "fontformat";
	public static final String SIMPLIFIER_STRATEGY_WHITESPACE = "whitespace";
	public static final String SIMPLIFIER_STRATEGY_SPLITMERGE = "splitmerge";
	/**
	 * none is an ordinary string value, not null, so it has to be compared with equals like the
	 * other names.
	 */
	public static final String SIMPLIFIER_STRATEGY_NONE = "none";

	// General segmenter config

	public static final String CONFIG_FIRST_SEGMENT_ONLY = "segmenter.firstSegmentOnly";
	public static final String CONFIG_SEGMENTER_NORMALIZE_WS = "segmenter.normalizewhitespace";
	/**
	 * Extends the value of CONFIG_SEGMENTER_NORMALIZE_WS by one segment, so the two keys are
	 * distinct but share a prefix.
	 */
	public static final String CONFIG_SEGMENTER_NORMALIZE_WS_EXCEPTIONS = "segmenter.normalizewhitespace.exceptions";
	public static final String CONFIG_SEGMENTER_RESEGMENT = "segmenter.forceresegmentation";

	// trados segmenter

	public static final String CONFIG_TRADOS_SEGMENTER_RULE1_ENABLED = "segmenter.strategy.trados.rule1enabled";
	public static final String CONFIG_TRADOS_SEGMENTER_RULE2_ENABLED = "segmenter.strategy.trados.rule2enabled";
	public static final String CONFIG_TRADOS_SEGMENTER_RULE3_ENABLED = "segmenter.strategy.trados.rule3enabled";

	public static final String CONFIG_PROHIBIT_AUTOMATIC_CONFIGURATION = "segmenter.prohibit.automatic.configuration";
	public static final String CONFIG_ALWAYS_BREAK_ON_COLON = "segmenter.alwaysBreakOnColon";

	public static final String CONFIG_TRADOS_SEGMENTER_ACRONYM_REGEX = "segmenter.strategy.trados.acronym.regex";
	public static final String SIMPLIFY_STRICT = "segmenter.simplifier.trados.strict";
	public static final String SIMPLIFY_NOESP = "segmenter.simplifier.trados.noesp";

	// Contextual segmentation

	public static final String KEY_SENTENCE_STRATEGY_DEFAULT = "breakiterator.strategy.sentence.default";
	/**
	 * The sentence default, the word default and the srx rules key all sit under
	 * breakiterator.strategy rather than under segmenter.
	 */
	public static final String KEY_WORD_STRATEGY_DEFAULT = "breakiterator.strategy.word.default";
	public static final String KEY_SRX_ITERATOR_RULES = "breakiterator.strategy.sentence.srx.rules";

	public static final String BREAKITERATOR_TRADOS = "trados";
	public static final String BREAKITERATOR_JDK = "jdk";
	public static final String BREAKITERATOR_ICU = "icu";
	public static final String BREAKITERATOR_SRX = "srx";
	public static final String KEY_TRADOS_ITERATOR_DEBUG = "breakiterator.strategy.sentence.trados.debug";
	public static final String KEY_TRADOS_ITERATOR_ESPS = "breakiterator.strategy.sentence.trados.esps";
	/**
	 * These three keys are bare words with no dotted stem, unlike the other keys in this class.
	 */
	public static final String KEY_FOLLOWERS = "followers";
	public static final String KEY_BREAKINGFOLLOWERS = "breakingFollowers";
	public static final String KEY_ABBREVIATIONS = "abbreviations";

}
