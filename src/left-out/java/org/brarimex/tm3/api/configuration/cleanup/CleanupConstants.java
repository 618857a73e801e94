/*
 * Collects string constants for cleanup: six add-mode texts, configuration key names and two
 * target-state texts. The class only holds public static final strings and has no methods.
 */
package org.brarimex.tm3.api.configuration.cleanup;

public class CleanupConstants {
	/**
	 * Six add-mode texts, of which two pairs differ only by an Attribute suffix: overwrite versus
	 * overwriteAttribute, and dontOverwrite versus dontOverwriteAttribute.
	 */
	public static final String ADDMODE_ALWAYSADD_TEXT = "alwaysAdd";

	public static final String ADDMODE_DONTADD_TEXT = "dontAdd";

	public static final String ADDMODE_DONTOVERWRITEATTRIBUTE_TEXT = "dontOverwriteAttribute";

	public static final String ADDMODE_DONTOVERWRITE_TEXT = "dontOverwrite";

	public static final String ADDMODE_OVERWRITEATTRIBUTE_TEXT = "overwriteAttribute";

	public static final String ADDMODE_OVERWRITE_TEXT = "overwrite";

	/**
	 * Most keys share the cleaner. prefix. The exceptions are CONFIG_CLEANUP_FILENAME_VALUE and
	 * the two locale acceptance keys, which begin with tm., while the throw-on-empty-target,
	 * session comment and session user keys sit under cleaner.tm.
	 */
	public static final String CONFIG_CLEANER_BATCH_SIZE = "cleaner.batch.size";

	/**
	 * The regexp and replacement keys come as a pair under cleaner.originalfilenamehelper.
	 */
	public static final String CONFIG_CLEANER_KEY_ORIGFILENAME_REGEXP = "cleaner.originalfilenamehelper.regexp";

	public static final String CONFIG_CLEANER_KEY_ORIGFILENAME_REPLACEMENT = "cleaner.originalfilenamehelper.replacement";

	public static final String CONFIG_CLEANER_UPDATE_ATTRIBUTE = "cleaner.update.attribute";

	public static final String CONFIG_CLEANER_WRITE_UNEDITED_ALIGNED = "cleaner.writeUneditedAlignedTUs";

	/**
	 * Key spellings are not uniform: the aligned and client-provided keys end in TUsWithState,
	 * while the fuzzy and MT keys end in MatchesWithState. Copy keys exactly rather than deriving
	 * them from constant names.
	 */
	public static final String CONFIG_CLEANER_WRITE_UNEDITED_ALIGNED_WITH_STATE = "cleaner.writeUneditedAlignedTUsWithState";

	public static final String CONFIG_CLEANER_WRITE_UNEDITED_CLIENT_PROVIDED = "cleaner.writeUneditedClientProvidedTUs";

	public static final String CONFIG_CLEANER_WRITE_UNEDITED_CLIENT_PROVIDED_WITH_STATE = "cleaner.writeUneditedClientProvidedTUsWithState";

	public static final String CONFIG_CLEANER_WRITE_UNEDITED_FUZZY_MATCHES_WITH_STATE = "cleaner.writeUneditedFuzzyMatchesWithState";

	public static final String CONFIG_CLEANER_WRITE_UNEDITED_MT_MATCHES_WITH_STATE = "cleaner.writeUneditedMtMatchesWithState";

	public static final String CONFIG_CLEANUP_ADDMODE = "cleaner.addmode";

	public static final String CONFIG_CLEANUP_ADD_PREV_NEXT_SEGMENT_ATTRIBUTES = "cleaner.addPrevNextSegmentAttributes";

	public static final String CONFIG_CLEANUP_FILENAME_VALUE = "tm.cleanup.sourcefilename";

	/**
	 * Spelled with a lowercase exception in the middle, unlike the camel case of the other keys.
	 */
	public static final String CONFIG_CLEANUP_THROW_EXCEPTION_ON_EMPTY_TARGET = "cleaner.tm.throwexceptionOnEmptyTarget";

	public static final String CONFIG_CLEANUP_TM_SESSIONCOMMENT = "cleaner.tm.sessionComment";

	public static final String CONFIG_CLEANUP_TM_SESSIONUSER = "cleaner.tm.sessionUser";

	public static final String CONFIG_CLEANUP_WRITE_ALL_NUMBERS = "cleaner.writeAllNumbers";

	public static final String CONFIG_CLEANUP_WRITE_AUTOPROPAGATEDFUZZYMATCHES = "cleaner.writeAutopropagatedFuzzyMatches";

	public static final String CONFIG_CLEANUP_WRITE_AUTOPROPAGATEDMTMATCHES = "cleaner.writeAutopropagatedMtMatches";

	public static final String CONFIG_CLEANUP_WRITE_FREQUENTS = "cleaner.writeFrequentsTUs";

	public static final String CONFIG_CLEANUP_WRITE_UNCONFIRMED_TUS = "cleaner.writeUnconfirmedTUs";

	public static final String CONFIG_CLEANUP_WRITE_UNEDITEDEXACTMATCHES = "cleaner.writeUneditedExactMatches";

	public static final String CONFIG_CLEANUP_WRITE_UNEDITEDFUZZYMATCHES = "cleaner.writeUneditedFuzzyMatches";

	public static final String CONFIG_CLEANUP_WRITE_UNEDITEDMTMATCHES = "cleaner.writeUneditedMtMatches";

	public static final String CONFIG_SOURCE_ACCEPTANCE_LEVEL = "tm.source.write.locale.acceptance";

	public static final String CONFIG_TARGET_ACCEPTANCE_LEVEL = "tm.target.write.locale.acceptance";

	public static final String CONFIG_WRITE_CRCS = "cleaner.writeCRCs";

	public static final String CONFIG_WRITE_CRCS_EXCEPTIONS = "cleaner.writeCRCsExceptions";

	/**
	 * Lowercase hyphenated XLIFF target-state spellings of the two states that the
	 * CleanupConfiguration constructor puts in its default state lists.
	 */
	public static final String SIGNED_OFF = "signed-off";

	public static final String TRANSLATED = "translated";
}
