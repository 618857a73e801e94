/*
 * Gathers string constants in one class with no state or methods: dotted configuration keys, six
 * add-mode values, and two lowercase target-state spellings. Each field is a compile-time constant
 * String, which the Java compiler copies into every class that references it. A changed value
 * therefore reaches other classes only once they are recompiled.
 */
package org.brarimex.tm3.api.configuration.cleanup;

public class CleanupConstants {

  /**
   * The add-mode values are camel-case words. The plain overwrite forms are prefixes of their
   * Attribute forms, for example "overwrite" within "overwriteAttribute", so only a whole-string
   * comparison tells them apart.
   */
  public static final String ADDMODE_ALWAYSADD_TEXT = "alwaysAdd";

  public static final String ADDMODE_DONTADD_TEXT = "dontAdd";

  public static final String ADDMODE_DONTOVERWRITEATTRIBUTE_TEXT = "dontOverwriteAttribute";

  public static final String ADDMODE_DONTOVERWRITE_TEXT = "dontOverwrite";

  public static final String ADDMODE_OVERWRITEATTRIBUTE_TEXT = "overwriteAttribute";

  public static final String ADDMODE_OVERWRITE_TEXT = "overwrite";

  /**
   * The Java name prefix does not predict the key. Constants named CONFIG_CLEANER_,
   * CONFIG_CLEANUP_ or plain CONFIG_ can all hold keys beginning with "cleaner.". Exactly three
   * keys, the source file name and the two locale acceptance levels, begin with "tm." instead.
   */
  public static final String CONFIG_CLEANER_BATCH_SIZE = "cleaner.batch.size";

  public static final String CONFIG_CLEANER_KEY_ORIGFILENAME_REGEXP = "cleaner.originalfilenamehelper.regexp";

  public static final String CONFIG_CLEANER_KEY_ORIGFILENAME_REPLACEMENT = "cleaner.originalfilenamehelper.replacement";

  public static final String CONFIG_CLEANER_UPDATE_ATTRIBUTE = "cleaner.update.attribute";

  public static final String CONFIG_CLEANER_WRITE_UNEDITED_ALIGNED = "cleaner.writeUneditedAlignedTUs";

  public static final String CONFIG_CLEANER_WRITE_UNEDITED_ALIGNED_WITH_STATE = "cleaner.writeUneditedAlignedTUsWithState";

  public static final String CONFIG_CLEANER_WRITE_UNEDITED_CLIENT_PROVIDED = "cleaner.writeUneditedClientProvidedTUs";

  public static final String CONFIG_CLEANER_WRITE_UNEDITED_CLIENT_PROVIDED_WITH_STATE = "cleaner.writeUneditedClientProvidedTUsWithState";

  public static final String CONFIG_CLEANER_WRITE_UNEDITED_FUZZY_MATCHES_WITH_STATE = "cleaner.writeUneditedFuzzyMatchesWithState";

  public static final String CONFIG_CLEANER_WRITE_UNEDITED_MT_MATCHES_WITH_STATE = "cleaner.writeUneditedMtMatchesWithState";

  public static final String CONFIG_CLEANUP_ADDMODE = "cleaner.addmode";

  public static final String CONFIG_CLEANUP_ADD_PREV_NEXT_SEGMENT_ATTRIBUTES = "cleaner.addPrevNextSegmentAttributes";

  public static final String CONFIG_CLEANUP_FILENAME_VALUE = "tm.cleanup.sourcefilename";

  /**
   * Although "tm." appears inside this key, it begins with "cleaner.", not "tm.".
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

  public static final String CONFIG_WRITE_UNEDITED_CONTEXT_MATCHES = "cleaner.writeUneditedContextMatches";

  public static final String CONFIG_WRITE_UNEDITED_TOKENS = "cleaner.writeUneditedTokens";

  /**
   * Lowercase, hyphenated spellings that share their Java names with the XliffTargetStateEnum
   * constants used as defaults in CleanupConfiguration. Nothing in this class links the two.
   */
  public static final String SIGNED_OFF = "signed-off";

  public static final String TRANSLATED = "translated";
}
