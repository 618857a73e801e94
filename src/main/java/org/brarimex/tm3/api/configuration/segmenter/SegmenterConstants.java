/*
 * Holds the segmenter's configuration keys and the short names of its strategies as string
 * constants, with no logic. The dotted keys name stored settings, mostly under "segmenter." or
 * "breakiterator.". The short lowercase values name choices, such as break iterators, segmenter
 * strategies and simplifiers. A strategy name read from a setting would be matched against these
 * values.
 */
package org.brarimex.tm3.api.configuration.segmenter;

public class SegmenterConstants {

	/**
	 * These four break iterator names are lowercase tokens. The "icu", "srx" and "trados" values
	 * are equal to the strings used by the segmenter strategy constants below.
	 */
	public static final String BREAKITERATOR_ICU = "icu";

	public static final String BREAKITERATOR_JDK = "jdk";

	public static final String BREAKITERATOR_SRX = "srx";

	public static final String BREAKITERATOR_TRADOS = "trados";

	public static final String CONFIG_ALWAYS_BREAK_ON_COLON = "segmenter.alwaysBreakOnColon";

	/**
	 * This key lies under the trados strategy namespace, while the other boolean segmenter keys
	 * sit directly under "segmenter.".
	 */
	public static final String CONFIG_BREAK_ON_NBSP = "segmenter.strategy.trados.breakOnNbsp";

	public static final String CONFIG_FIRST_SEGMENT_ONLY = "segmenter.firstSegmentOnly";

	public static final String CONFIG_PROHIBIT_AUTOMATIC_CONFIGURATION = "segmenter.prohibit.automatic.configuration";

	public static final String CONFIG_SEGMENTER_ENHANCED_PAIRED_TAGS = "segmenter.enhanced.paired.tags";

	public static final String CONFIG_SEGMENTER_NORMALIZE_WS = "segmenter.normalizewhitespace";

	public static final String CONFIG_SEGMENTER_NORMALIZE_WS_EXCEPTIONS = "segmenter.normalizewhitespace.exceptions";

	public static final String CONFIG_SEGMENTER_RESEGMENT = "segmenter.forceresegmentation";

	public static final String CONFIG_TRADOS_SEGMENTER_ACRONYM_REGEX = "segmenter.strategy.trados.acronym.regex";

	public static final String CONFIG_TRADOS_SEGMENTER_RULE1_ENABLED = "segmenter.strategy.trados.rule1enabled";

	public static final String CONFIG_TRADOS_SEGMENTER_RULE2_ENABLED = "segmenter.strategy.trados.rule2enabled";

	public static final String CONFIG_TRADOS_SEGMENTER_RULE3_ENABLED = "segmenter.strategy.trados.rule3enabled";

	/**
	 * These three keys are single words with no dotted namespace, unlike the other keys here.
	 */
	public static final String KEY_ABBREVIATIONS = "abbreviations";

	public static final String KEY_BREAKINGFOLLOWERS = "breakingFollowers";

	public static final String KEY_FOLLOWERS = "followers";

	public static final String KEY_SEGMENTER_BRSEGMENTER = "segmenter.default.brsegmenter";

	public static final String KEY_SEGMENTER_PARAGRAPHSEGMENTER = "segmenter.default.paragraphsegmenter";

	public static final String KEY_SEGMENTER_SIMPLIFIER_DEFAULT = "segmenter.default.simplifier";

	public static final String KEY_SEGMENTER_STRATEGY_DEFAULT = "segmenter.default.strategy";

	public static final String KEY_SENTENCE_STRATEGY_DEFAULT = "breakiterator.strategy.sentence.default";

	public static final String KEY_SRX_ITERATOR_RULES = "breakiterator.strategy.sentence.srx.rules";

	public static final String KEY_TRADOS_ITERATOR_DEBUG = "breakiterator.strategy.sentence.trados.debug";

	public static final String KEY_TRADOS_ITERATOR_ESPS = "breakiterator.strategy.sentence.trados.esps";

	public static final String KEY_WORD_STRATEGY_DEFAULT = "breakiterator.strategy.word.default";

	/**
	 * Each segmenter strategy value is one lowercase word, so two constants with the same text
	 * cannot be told apart by their value.
	 */
	public static final String SEGMENTER_STRATEGY_ICU = "icu";

	public static final String SEGMENTER_STRATEGY_PRAGMATIC_SEGMENTER = "pragmatic";
	public static final String SEGMENTER_STRATEGY_SRX = "srx";
	public static final String SEGMENTER_STRATEGY_TRADOS = "trados";

	/**
	 * The simplifier choices are plain names. The "trados" value is the same string as the trados
	 * segmenter and break iterator constants.
	 */
	public static final String SIMPLIFIER_STRATEGY_FONTFORMAT = "fontformat";
	public static final String SIMPLIFIER_STRATEGY_NONE = "none";
	public static final String SIMPLIFIER_STRATEGY_OFFICE = "office";

	public static final String SIMPLIFIER_STRATEGY_SPLITMERGE = "splitmerge";

	public static final String SIMPLIFIER_STRATEGY_TRADOS = "trados";

	public static final String SIMPLIFIER_STRATEGY_WHITESPACE = "whitespace";

	/**
	 * Although these names lack the CONFIG_ prefix, their values are dotted keys under the trados
	 * simplifier namespace.
	 */
	public static final String SIMPLIFY_NOESP = "segmenter.simplifier.trados.noesp";

	public static final String SIMPLIFY_STRICT = "segmenter.simplifier.trados.strict";
}
