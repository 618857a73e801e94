/*
 * Collects string constants for a leverage step: dot-separated configuration keys under the
 * analyzer., analyze., mt. and tm. prefixes, three TM type labels, and three user markers. There
 * are no methods or state. Every member is a public static final String with a literal value, so
 * Java inlines it into the code that uses it. Changing a value here therefore only reaches callers
 * after they are recompiled.
 */
package org.brarimex.tm3.api.configuration.leverage;

public class LeverageConstants
{
  /**
   * One of three TM type labels, with PRIMARY_TM_TYPE and SECONDARY_TM_TYPE further down. Unlike
   * the CONFIG_ constants, these are single capitalised words with no dotted prefix.
   */
  public static final String BASELINE_TM_TYPE = "Baseline";

  /**
   * Members are ordered alphabetically by constant name, not by key value. Keys that share a
   * prefix can therefore sit apart, such as the analyzer.temptm pair at CONFIG_ANALYZER_INRAM and
   * CONFIG_ANALYZER_PERSISTENT_TEMPTM.
   */
  public static final String CONFIG_ANALYZER_BATCH_SIZE = "analyzer.batch.size";

  public static final String CONFIG_ANALYZER_COUNT_GOLDEN_AS_EXACTS = "analyzer.tm.countgoldenasexacts";

  public static final String CONFIG_ANALYZER_COUNT_REPETITIONS_AS_EXACTS = "analyzer.tm.countrepetitionsasexacts";

  public static final String CONFIG_ANALYZER_COUNT_TRANSLATED = "analyzer.tm.leverage.counttranslated";

  public static final String CONFIG_ANALYZER_FUZZYREP_MINSCORE = "analyzer.tm.leverage.fuzzyrepminscore";

  public static final String CONFIG_ANALYZER_IGNORE_ALIGNED = "analyzer.tm.leverage.ignorealigned";

  public static final String CONFIG_ANALYZER_IGNORE_LOCKED = "analyzer.tm.leverage.ignorelockedsegments";

  public static final String CONFIG_ANALYZER_IGNORE_SINGLEBYTE = "analyzer.tm.leverage.ignoresinglebyte";

  public static final String CONFIG_ANALYZER_IGNORE_STATE_QUALIFIER = "analyzer.tm.leverage.ignorestatequalifier";

  public static final String CONFIG_ANALYZER_IGNORE_TRANSLATED = "analyzer.tm.leverage.ignoretranslated";

  public static final String CONFIG_ANALYZER_IGNORE_TRANSLATED_CONTEXT = "analyzer.tm.leverage.ignoretranslatedcontextmatches";

  public static final String CONFIG_ANALYZER_IGNORE_TRANSLATEDEXACTS = "analyzer.tm.leverage.ignoretranslatedexacts";

  public static final String CONFIG_ANALYZER_INRAM = "analyzer.temptm.inram";

  /**
   * This regexp key and the replacement key below share the analyzer.originalfilenamehelper prefix
   * and differ only in their last segment.
   */
  public static final String CONFIG_ANALYZER_KEY_ORIGFILENAME_REGEXP = "analyzer.originalfilenamehelper.regexp";

  public static final String CONFIG_ANALYZER_KEY_ORIGFILENAME_REPLACEMENT = "analyzer.originalfilenamehelper.replacement";

  /**
   * The value analyzer.tm.leverage is a key in its own right and also the leading segment of most
   * other analyzer keys here. A search by that prefix therefore also matches keys such as
   * CONFIG_ANALYZER_LEVERAGE_MINSCORE.
   */
  public static final String CONFIG_ANALYZER_LEVERAGE = "analyzer.tm.leverage";

  public static final String CONFIG_ANALYZER_LEVERAGE_DEBUGFUZZYLOGFILE = "analyzer.tm.leverage.debugfuzzylogfile";

  public static final String CONFIG_ANALYZER_LEVERAGE_FUZZYLOGFILE = "analyzer.tm.leverage.fuzzylogfile";

  public static final String CONFIG_ANALYZER_LEVERAGE_FUZZYREPSLOGFILE = "analyzer.tm.leverage.fuzzyrepslogfile";

  public static final String CONFIG_ANALYZER_LEVERAGE_IGNOREDLOGFILE = "analyzer.tm.leverage.ignoredlogfile";

  public static final String CONFIG_ANALYZER_LEVERAGE_KEEPORIGINALTARGETIFNOTMMATCH = "analyzer.tm.leverage.keeporiginaltargetifnotmmatch";

  /**
   * This score key is separate from CONFIG_ANALYZER_LEVERAGE_MT_MINSCORE, whose value adds a
   * markformt segment before minscore.
   */
  public static final String CONFIG_ANALYZER_LEVERAGE_MINSCORE = "analyzer.tm.leverage.minscore";

  public static final String CONFIG_ANALYZER_LEVERAGE_MT_MINSCORE = "analyzer.tm.leverage.markformt.minscore";

  public static final String CONFIG_ANALYZER_LEVERAGE_NOMATCHLOGFILE = "analyzer.tm.leverage.nomatchlogfile";

  public static final String CONFIG_ANALYZER_LEVERAGE_POPULATEFROMMT = "analyzer.tm.leverage.populatefrommt";

  /**
   * The three _PROJECTTMFILE keys below extend this key's value with one suffix each: .tmx, .wf or
   * .xmx.
   */
  public static final String CONFIG_ANALYZER_LEVERAGE_PROJECTTM = "analyzer.tm.leverage.projecttm";

  public static final String CONFIG_ANALYZER_LEVERAGE_PROPAGATE = "analyzer.tm.leverage.propagate";

  public static final String CONFIG_ANALYZER_LEVERAGE_PROPAGATEALWAYS = "analyzer.tm.leverage.propagatealways";

  public static final String CONFIG_ANALYZER_LEVERAGE_PROPAGATEUNLEVERAGED = "analyzer.tm.leverage.propagateunleveraged";

  public static final String CONFIG_ANALYZER_LEVERAGE_PROPAGATEUNLEVERAGEDNUMBER = "analyzer.tm.leverage.propagateunleveragednumbers";

  public static final String CONFIG_ANALYZER_LEVERAGE_PROPAGATEUNLEVERAGEDTAGS = "analyzer.tm.leverage.propagateunleveragedtags";

  public static final String CONFIG_ANALYZER_LEVERAGE_TMX_PROJECTTMFILE = "analyzer.tm.leverage.projecttm.tmx";

  public static final String CONFIG_ANALYZER_LEVERAGE_WF_PROJECTTMFILE = "analyzer.tm.leverage.projecttm.wf";

  public static final String CONFIG_ANALYZER_LEVERAGE_XMX_PROJECTTMFILE = "analyzer.tm.leverage.projecttm.xmx";

  public static final String CONFIG_ANALYZER_LOCK_EXACT_MATCHES = "analyzer.tm.leverage.lockexactmatches";

  public static final String CONFIG_ANALYZER_LOCK_INCONTEXT_MATCHES = "analyzer.tm.leverage.lockincontextmatches";

  public static final String CONFIG_ANALYZER_MAXRESULTS = "analyzer.tm.leverage.maxresults";

  public static final String CONFIG_ANALYZER_PERSISTENT_TEMPTM = "analyzer.temptm.persistent";

  /**
   * This key and the next begin with analyze. rather than analyzer. and contain capital letters.
   * They fall outside any analyzer. prefix and must be written exactly as shown.
   */
  public static final String CONFIG_ANALYZER_READ_CRCS = "analyze.tm.leverage.readCRCs";

  public static final String CONFIG_ANALYZER_READ_CRCS_EXCEPTIONS = "analyze.tm.leverage.readCRCsExceptions";

  public static final String CONFIG_ANALYZER_SETTRANSLATESTATE_CONTEXTMATCH = "analyzer.tm.leverage.settranslatedstate.contextmatch";

  public static final String CONFIG_ANALYZER_SETTRANSLATESTATE_EXACTMATCH = "analyzer.tm.leverage.settranslatedstate.exactmatch";

  public static final String CONFIG_CUSTOM_MT_ERROR_KEY = "mt.custom.error.key";

  public static final String CONFIG_CUSTOM_MT_HEADER = "mt.custom.header";

  public static final String CONFIG_CUSTOM_MT_JSON_KEY = "mt.custom.json.key";

  /**
   * Unlike the other custom MT keys, this value has no dot between custom and url.
   */
  public static final String CONFIG_CUSTOM_MT_URL = "mt.customurl";

  public static final String CONFIG_CUSTOM_MT_USER_PARAMS = "mt.custom.user.params";

  public static final String CONFIG_LEVERAGE_FILENAME_VALUE = "tm.leverage.sourcefilename";

  public static final String CONFIG_MT_LOGIN = "mt.loginurl";

  public static final String CONFIG_SOURCE_ACCEPTANCE_LEVEL = "tm.source.read.locale.acceptance";

  public static final String CONFIG_TARGET_ACCEPTANCE_LEVEL = "tm.target.read.locale.acceptance";

  public static final String CONFIG_TM_ATTRIBUTES_NEW = "tm.attributes.new";

  public static final String CONFIG_TM_BASELINE_LOGIN = "tm.baselinetm.loginurl";

  public static final String CONFIG_TM_DEFAULTUSER = "tm.cleanup.defaultuser";

  public static final String CONFIG_TM_FUZZYTHRESHOLD = "tm.fuzzythreshold";

  public static final String CONFIG_TM_LOGIN = "tm.loginurl";

  public static final String CONFIG_TM_PASSWORD = "tm.password";

  public static final String CONFIG_TM_SECONDARY_LOGINS = "tm.secondarytm.loginurls";

  public static final String CONFIG_TM_USER_AGENT = "tm.user.agent";

  /**
   * MT_USER and the two USER_ constants are plain markers, not configuration keys; both USER_
   * values are wrapped in asterisks.
   */
  public static final String MT_USER = "MT!";

  public static final String PRIMARY_TM_TYPE = "Primary";

  public static final String SECONDARY_TM_TYPE = "Secondary";

  public static final String USER_COPIER = "*copier*";

  public static final String USER_LEVERAGER = "*leverager*";
}
