/*
 * Holds the string keys that the penalizer's configuration is looked up under, as public constants
 * with no logic. Most keys sit under the "penalizer." namespace, and several groups share a base
 * key that is extended with a dotted suffix, such as ".min", ".max", ".name" or ".op". The class
 * has no methods or state, so any code that reads these settings must use exactly these literal
 * strings. Changing a value here changes which stored setting is found.
 */
package org.brarimex.tm3.api.configuration.penalizer;

public class PenalizerConstants {

	/**
	 * This suffix starts with a dot so it can be appended to another key, for example the regexp
	 * prefix below plus this suffix gives "penalizer.autocorrection.regexp.enabled".
	 */
	public static final String CONFIG_AUTOCORRECT_REGEXP_ENABLED_SUFFIX = ".enabled";
	public static final String CONFIG_AUTOCORRECT_REGEXP_PREFIX = "penalizer.autocorrection.regexp";
	public static final String CONFIG_AUTOCORRECT_SPECIALCHARS = "penalizer.autocorrection.specialchars";
	public static final String CONFIG_AUTOCORRECT_TAG = "penalizer.autocorrection.tag";
	/**
	 * The tag autocorrection keys all extend the "penalizer.autocorrection.tag" key above with one
	 * more dotted part.
	 */
	public static final String CONFIG_AUTOCORRECT_TAG_DIFFERENT_NUMBER = "penalizer.autocorrection.tag.differentNumberOfTags";
	public static final String CONFIG_AUTOCORRECT_TAG_INSERT_SOURCE_TAGS_TO_TARGET = "penalizer.autocorrection.tag.insertSourceTagsToTarget";

	public static final String CONFIG_AUTOCORRECT_TAG_REMOVE_TAGS = "penalizer.autocorrection.tag.removeTmTagsInTarget";
	public static final String CONFIG_AUTOCORRECT_TAG_SAME_NUMBER = "penalizer.autocorrection.tag.sameNumberOfTags";
	/**
	 * This key extends the same-number-of-tags key with one more part, so the two settings are
	 * stored under different names.
	 */
	public static final String CONFIG_AUTOCORRECT_TAG_SKIP_TARGET_DIFF = "penalizer.autocorrection.tag.sameNumberOfTags.SkipTargetDiff";
	public static final String CONFIG_PENALIZER_ALIGN = "penalizer.tm.align";
	/**
	 * This deprecated key has the same value as CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_PREFIX, so
	 * both constants resolve to one setting.
	 */
	@Deprecated
	public static final String CONFIG_PENALIZER_ATTRIBUTES = "penalizer.tm.attributes"; 
			
	/**
	 * The name, op, penalty and value keys each append one part to "penalizer.tm.attributes". The
	 * context keys below follow the same pattern under "penalizer.tm.context".
	 */
	public static final String CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_NAME = "penalizer.tm.attributes.name";
	public static final String CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_OP = "penalizer.tm.attributes.op";
	public static final String CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_PENALTY = "penalizer.tm.attributes.penalty";
	public static final String CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_PREFIX = "penalizer.tm.attributes";
	public static final String CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_VALUE = "penalizer.tm.attributes.value";
	public static final String CONFIG_PENALIZER_ATTRIBUTES_CONTEXT_NAME = "penalizer.tm.context.name";
	public static final String CONFIG_PENALIZER_ATTRIBUTES_CONTEXT_OP = "penalizer.tm.context.op";
	public static final String CONFIG_PENALIZER_ATTRIBUTES_CONTEXT_PREFIX = "penalizer.tm.context";
	public static final String CONFIG_PENALIZER_ATTRIBUTES_CONTEXT_VALUE = "penalizer.tm.context.value";
	/**
	 * The deprecated golden keys repeat the name, op and value pattern under
	 * "penalizer.tm.golden".
	 */
	@Deprecated
	public static final String CONFIG_PENALIZER_ATTRIBUTES_GOLDEN_NAME = "penalizer.tm.golden.name";
	@Deprecated
	public static final String CONFIG_PENALIZER_ATTRIBUTES_GOLDEN_OP = "penalizer.tm.golden.op";
	@Deprecated
	public static final String CONFIG_PENALIZER_ATTRIBUTES_GOLDEN_PREFIX = "penalizer.tm.golden";
	@Deprecated
	public static final String CONFIG_PENALIZER_ATTRIBUTES_GOLDEN_VALUE = "penalizer.tm.golden.value";
	
	public static final String CONFIG_PENALIZER_AUTOCORRECT = "penalizer.autocorrection";
	
	public static final String CONFIG_PENALIZER_CASE = "penalizer.tu.case";
	public static final String CONFIG_PENALIZER_CRCCHECKTYPE = "penalizer.crccheck";
	
	public static final String CONFIG_PENALIZER_ENABLE_SECONDARY_TM_IN_CONTEXT_TUS = "penalizer.enableSecondaryTmInContextTUs";
	
	/**
	 * This deprecated key has the same value as CONFIG_PENALIZER_ATTRIBUTES_GOLDEN_PREFIX.
	 */
	@Deprecated
	public static final String CONFIG_PENALIZER_GOLDEN_TU = "penalizer.tm.golden";
	
	public static final String CONFIG_PENALIZER_KEY_ORIGFILENAME_REGEXP = "penalizer.originalfilenamehelper.regexp";
	public static final String CONFIG_PENALIZER_KEY_ORIGFILENAME_REPLACEMENT = "penalizer.originalfilenamehelper.replacement";
	
	public static final String CONFIG_PENALIZER_LOCAL_TM = "penalizer.tm.local";
	
	public static final String CONFIG_PENALIZER_MT = "penalizer.tm.mt";
	public static final String CONFIG_PENALIZER_MULTIPLE_TRANSLATIONS = "penalizer.tu.multiple.translations";
	public static final String CONFIG_PENALIZER_MULTITRANSINCONTEXTTUS = "penalizer.enableMultiTransInContextTUs";
	
	/**
	 * The nonliteral, whitespace and tag settings each pair a base key with ".min" and ".max"
	 * variants, which are stored as separate keys.
	 */
	public static final String CONFIG_PENALIZER_NON_LITERAL = "penalizer.tu.nonliteral";
	public static final String CONFIG_PENALIZER_NON_LITERAL_MAX = "penalizer.tu.nonliteral.max";
	public static final String CONFIG_PENALIZER_NON_LITERAL_MIN = "penalizer.tu.nonliteral.min";
	
	public static final String CONFIG_PENALIZER_PRIVATECONTEXTTUS = "penalizer.enablePrivateContextTUs";
	public static final String CONFIG_PENALIZER_PRIVATE_TU = "penalizer.tu.private";
	public static final String CONFIG_PENALIZER_PUBLIC_TU = "penalizer.tu.public";
	
	public static final String CONFIG_PENALIZER_REMOTE_TM = "penalizer.tm.remote";
	
	public static final String CONFIG_PENALIZER_SECONDARY_TM = "penalizer.tm.secondarytm";
	/**
	 * The ".characters" key and the singleword ".words" key below each extend their feature's base
	 * key, so the feature's switch and its parameter are kept apart.
	 */
	public static final String CONFIG_PENALIZER_SHORT_SEGMENT = "penalizer.tu.shortsegment";
	public static final String CONFIG_PENALIZER_SHORT_SEGMENT_CHARACTERS = "penalizer.tu.shortsegment.characters";
	public static final String CONFIG_PENALIZER_SINGLEWORD = "penalizer.tu.singleword";
	public static final String CONFIG_PENALIZER_SINGLEWORD_LIST = "penalizer.tu.singleword.words";
	
	public static final String CONFIG_PENALIZER_TAG = "penalizer.tu.tag";
	/**
	 * This key lies under the "analyzer." namespace rather than "penalizer.", so a search on the
	 * "penalizer." prefix does not find it.
	 */
	public static final String CONFIG_PENALIZER_TAG_CORRECTION = "analyzer.tu.tag.correction";
	public static final String CONFIG_PENALIZER_TAG_MAX = "penalizer.tu.tag.max";
	public static final String CONFIG_PENALIZER_TAG_MIN = "penalizer.tu.tag.min";
	public static final String CONFIG_PENALIZER_TU_NEW_LINES = "penalizer.tu.newlines";
	
	public static final String CONFIG_PENALIZER_WHITESPACE = "penalizer.tu.whitespace";
	public static final String CONFIG_PENALIZER_WHITESPACE_MAX = "penalizer.tu.whitespace.max";
	public static final String CONFIG_PENALIZER_WHITESPACE_MIN = "penalizer.tu.whitespace.min";

	/**
	 * This value is a single word with no dotted namespace, unlike the configuration keys above.
	 */
	public static final String REPLACER_USER = "replacer";
	
}
