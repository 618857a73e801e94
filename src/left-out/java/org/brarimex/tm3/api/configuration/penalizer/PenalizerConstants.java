/*
 * Holds string keys for penalizer settings as public static final constants, with no methods or
 * state. Most values are dot-separated paths under the penalizer namespace, and related keys
 * extend a shared stem; the autocorrection tag keys, for example, all begin with the tag key's
 * value. Java inlines String constants at compile time, so another class picks up a changed value
 * only after it is recompiled.
 */
package org.brarimex.tm3.api.configuration.penalizer;

public class PenalizerConstants {

	/**
	 * Starts with a dot so it can be appended to a stem without adding a separator: joined to
	 * CONFIG_AUTOCORRECT_REGEXP_PREFIX it gives penalizer.autocorrection.regexp.enabled.
	 */
	public static final String CONFIG_AUTOCORRECT_REGEXP_ENABLED_SUFFIX = ".enabled";

	public static final String CONFIG_AUTOCORRECT_REGEXP_PREFIX = "penalizer.autocorrection.regexp";

	public static final String CONFIG_AUTOCORRECT_SPECIALCHARS = "penalizer.autocorrection.specialchars";

	public static final String CONFIG_AUTOCORRECT_TAG = "penalizer.autocorrection.tag";

	/**
	 * This key and the next three each add one segment to the value of CONFIG_AUTOCORRECT_TAG, so
	 * a prefix match on that stem also matches all four.
	 */
	public static final String CONFIG_AUTOCORRECT_TAG_DIFFERENT_NUMBER = "penalizer.autocorrection.tag.differentNumberOfTags";

	public static final String CONFIG_AUTOCORRECT_TAG_INSERT_SOURCE_TAGS_TO_TARGET = "penalizer.autocorrection.tag.insertSourceTagsToTarget";

	public static final String CONFIG_AUTOCORRECT_TAG_REMOVE_TAGS = "penalizer.autocorrection.tag.removeTmTagsInTarget";

	public static final String CONFIG_AUTOCORRECT_TAG_SAME_NUMBER = "penalizer.autocorrection.tag.sameNumberOfTags";

	public static final String CONFIG_PENALIZER_ALIGN = "penalizer.tm.align";

	/**
	 * Deprecated, so any reference to it draws a compiler warning. Its value is identical to
	 * CONFIG_PENALIZER_ATTRIBUTES_ATTRIBUTES_PREFIX, so both constants name the same key.
	 */
	@Deprecated
	public static final String CONFIG_PENALIZER_ATTRIBUTES = "penalizer.tm.attributes";

	/**
	 * The name, op, penalty and value keys each add one segment to the attributes stem. The
	 * context group below follows the same pattern but has no penalty key.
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
	 * Every golden key is deprecated. The golden prefix has the same value as
	 * CONFIG_PENALIZER_GOLDEN_TU, which is also deprecated.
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

	@Deprecated
	public static final String CONFIG_PENALIZER_GOLDEN_TU = "penalizer.tm.golden";

	public static final String CONFIG_PENALIZER_KEY_ORIGFILENAME_REGEXP = "penalizer.originalfilenamehelper.regexp";

	public static final String CONFIG_PENALIZER_KEY_ORIGFILENAME_REPLACEMENT = "penalizer.originalfilenamehelper.replacement";

	public static final String CONFIG_PENALIZER_LOCAL_TM = "penalizer.tm.local";

	public static final String CONFIG_PENALIZER_MT = "penalizer.tm.mt";

	public static final String CONFIG_PENALIZER_MULTIPLE_TRANSLATIONS = "penalizer.tu.multiple.translations";

	public static final String CONFIG_PENALIZER_MULTITRANSINCONTEXTTUS = "penalizer.enableMultiTransInContextTUs";

	public static final String CONFIG_PENALIZER_NON_LITERAL = "penalizer.tu.nonliteral";

	/**
	 * The nonliteral, tag and whitespace min and max keys each extend their base key by one
	 * segment; for example, penalizer.tu.nonliteral becomes penalizer.tu.nonliteral.max.
	 */
	public static final String CONFIG_PENALIZER_NON_LITERAL_MAX = "penalizer.tu.nonliteral.max";

	public static final String CONFIG_PENALIZER_NON_LITERAL_MIN = "penalizer.tu.nonliteral.min";

	public static final String CONFIG_PENALIZER_PRIVATECONTEXTTUS = "penalizer.enablePrivateContextTUs";

	public static final String CONFIG_PENALIZER_PRIVATE_TU = "penalizer.tu.private";

	public static final String CONFIG_PENALIZER_PUBLIC_TU = "penalizer.tu.public";

	public static final String CONFIG_PENALIZER_REMOTE_TM = "penalizer.tm.remote";

	public static final String CONFIG_PENALIZER_SECONDARY_TM = "penalizer.tm.secondarytm";

	public static final String CONFIG_PENALIZER_SINGLEWORD = "penalizer.tu.singleword";

	public static final String CONFIG_PENALIZER_SINGLEWORD_LIST = "penalizer.tu.singleword.words";

	public static final String CONFIG_PENALIZER_TAG = "penalizer.tu.tag";

	/**
	 * Unlike the other keys in this class, this value sits under analyzer rather than penalizer,
	 * so a prefix search for penalizer keys does not find it.
	 */
	public static final String CONFIG_PENALIZER_TAG_CORRECTION = "analyzer.tu.tag.correction";

	public static final String CONFIG_PENALIZER_TAG_MAX = "penalizer.tu.tag.max";

	public static final String CONFIG_PENALIZER_TAG_MIN = "penalizer.tu.tag.min";

	public static final String CONFIG_PENALIZER_WHITESPACE = "penalizer.tu.whitespace";

	public static final String CONFIG_PENALIZER_WHITESPACE_MAX = "penalizer.tu.whitespace.max";

	public static final String CONFIG_PENALIZER_WHITESPACE_MIN = "penalizer.tu.whitespace.min";

	/**
	 * The only value in this class without a dot: a bare word rather than a dotted path.
	 */
	public static final String REPLACER_USER = "replacer";

}
