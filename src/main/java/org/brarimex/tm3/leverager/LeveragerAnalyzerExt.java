/*
 * Leverages XLIFF segments against a connected translation-memory provider, an optional
 * machine-translation provider and a session-wide repetition store (TempTm), writes the chosen
 * translation into each segment's target, and collects per-segment statistics into a
 * LeverageInfoBean. The lifecycle is initialize, then for each document beginDocument, one or more
 * process calls and endDocument, then endSession, which disconnects everything and closes the log
 * writers. Within process, segments are first linked to their neighbours and filtered, the
 * leveragable ones are sent to the TM in one batch, and then every segment is walked again in
 * order. Each segment is counted as ignored, repeated or unique, and its target is filled by one
 * of the update, copy or clear methods. Each of those methods records a revision when the old
 * target content differs. The methods share engineMap, tempTm, now, phasename and attributes, so
 * beginDocument must run before process.
 */
package org.brarimex.tm3.leverager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.tm3.api.FuzzyBandsDescriptorFactory;
import org.brarimex.tm3.api.FuzzyBandsDescriptorImpl;
import org.brarimex.configuration.penalizer.PenalizerConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.core.utils.ObjectPair;
import org.brarimex.foundation3.placeables.Sub;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffAltTranslation;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetEngine;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.AnalyzerConfiguration;
import org.brarimex.tm3.analyzer.AnalyzerNotificationCallback;
import org.brarimex.tm3.analyzer.InitializeException;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.CustomAttributePopulator;
import org.brarimex.tm3.api.DatatypeUtils;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmIoException;
import org.brarimex.tm3.api.TmMultiException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.configuration.OriginalFilenameHelper;
import org.brarimex.tm3.api.configuration.leverage.fuzzyBands.FuzzyBandsDescriptor;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.commonlayer.TmRepositoriesProvider;
import org.brarimex.tm3.commonlayer.TmRepositoriesProviderExt;
import org.brarimex.tm3.gltm.GLTmConnectionInfo;
import org.brarimex.tm3.httpconnector.tms.TmsHttpConnectionInfo;
import org.brarimex.tm3.leverager.utils.DebugFuzzyLogWriter;
import org.brarimex.tm3.leverager.utils.DummyFuzzyLogWriter;
import org.brarimex.tm3.leverager.utils.DummyProjectTmWriter;
import org.brarimex.tm3.leverager.utils.FuzzyLogWriter;
import org.brarimex.tm3.leverager.utils.NomatchLogWriter;
import org.brarimex.tm3.leverager.utils.ProjectTmWriter;
import org.brarimex.tm3.leverager.utils.ProjectTmWriterTmx;
import org.brarimex.tm3.leverager.utils.ProjectTmWriterWf;
import org.brarimex.tm3.leverager.utils.ProjectTmWriterXmx;
import org.brarimex.tm3.leverager.utils.SetupExtHelper;
import org.brarimex.tm3.leverager.utils.SetupHelper;
import org.brarimex.tm3.leverager.utils.SortableFuzzyLogWriter;
import org.brarimex.tm3.leverager.utils.TempTm;
import org.brarimex.tm3.leveragesupport.AnalysisHelper;
import org.brarimex.tm3.leveragesupport.LeverageSupport;
import org.brarimex.tm3.leveragesupport.LeverageSupportFactory;
import org.brarimex.tm3.mt.googletranslate.GoogleTranslateTmConnectionInfo;
import org.brarimex.tm3.mt.translationservice.TranslationServiceTmConnectionInfo;
import org.brarimex.tm3.mt.translationservice.TranslationServiceType;
import org.brarimex.tm3.solr.tm.model.LocalSolrTmConnectionInfo;
import org.brarimex.tm3.util.XliffHelper;
import org.brarimex.tm3.wfa.WfaTmConnectionInfo;
import org.brarimex.tm3.wordcounter.WordCountInfoBean;
import org.brarimex.tm3.wordcounter.WordCounter;
import org.brarimex.tm3.wordcounter.WordCounterFactory;

/**
 * TM leveraging component in TM mode.
 * Two best matches are used: primary and secondary.
 * Repetitions are looked up in TempTm.
 * <p>
 * Leveraged segments are marked editStatus=LEVERAGED
 */
public class LeveragerAnalyzerExt {
	
	private static final Log logger = LogFactory.getLog(LeveragerAnalyzerExt.class);
	public static final String COMPONENTID = "leverager";
	/**
	 * Keys read in initialize; when a key is absent, the field keeps its default value. The fuzzy
	 * threshold and MT login keys are read from literal strings instead of constants.
	 */
	public static final String CONFIG_ANALYZER_LEVERAGE = "analyzer.tm.leverage";
	public static final String CONFIG_ANALYZER_MAXRESULTS = "analyzer.tm.leverage.maxresults";
	public static final String CONFIG_ANALYZER_LEVERAGE_MT_MINSCORE = "analyzer.tm.leverage.markformt.minscore";
	public static final String CONFIG_ANALYZER_LEVERAGE_MINSCORE = "analyzer.tm.leverage.minscore";
	public static final String CONFIG_ANALYZER_FUZZYREP_MINSCORE = "analyzer.tm.leverage.fuzzyrepminscore";
	public static final String CONFIG_ANALYZER_LEVERAGE_POPULATEFROMMT = "analyzer.tm.leverage.populatefrommt"; 
	public static final String CONFIG_ANALYZER_LEVERAGE_PROPAGATE = "analyzer.tm.leverage.propagate";
	public static final String CONFIG_ANALYZER_LEVERAGE_PROPAGATEUNLEVERAGED = "analyzer.tm.leverage.propagateunleveraged";
	public static final String CONFIG_ANALYZER_LEVERAGE_PROPAGATEUNLEVERAGEDNUMBER = "analyzer.tm.leverage.propagateunleveragednumbers";
	public static final String CONFIG_ANALYZER_LEVERAGE_PROPAGATEUNLEVERAGEDTAGS = "analyzer.tm.leverage.propagateunleveragedtags";
	public static final String CONFIG_ANALYZER_LEVERAGE_PROPAGATEALWAYS = "analyzer.tm.leverage.propagatealways";
	public static final String CONFIG_ANALYZER_IGNORE_TRANSLATED = "analyzer.tm.leverage.ignoretranslated";
	public static final String CONFIG_ANALYZER_IGNORE_TRANSLATEDEXACTS = "analyzer.tm.leverage.ignoretranslatedexacts";
	public static final String CONFIG_ANALYZER_IGNORE_SINGLEBYTE = "analyzer.tm.leverage.ignoresinglebyte";
	public static final String CONFIG_ANALYZER_LOCK_INCONTEXT_MATCHES = "analyzer.tm.leverage.lockincontextmatches";
	public static final String CONFIG_ANALYZER_LOCK_EXACT_MATCHES = "analyzer.tm.leverage.lockexactmatches";
	public static final String CONFIG_ANALYZER_COUNT_GOLDEN_AS_EXACTS = "analyzer.tm.countgoldenasexacts";
	public static final String CONFIG_ANALYZER_COUNT_REPETITIONS_AS_EXACTS = "analyzer.tm.countrepetitionsasexacts";
	public static final String CONFIG_ANALYZER_PERSISTENT_TEMPTM = "analyzer.temptm.persistent";
	public static final String CONFIG_ANALYZER_INRAM = "analyzer.temptm.inram";

	/**
	 * Each of these keys names an output file; a blank or missing value leaves the matching writer
	 * as a dummy or null, so nothing is written.
	 */
	public static final String CONFIG_ANALYZER_LEVERAGE_FUZZYLOGFILE = "analyzer.tm.leverage.fuzzylogfile";
	public static final String CONFIG_ANALYZER_LEVERAGE_DEBUGFUZZYLOGFILE = "analyzer.tm.leverage.debugfuzzylogfile";
	public static final String CONFIG_ANALYZER_LEVERAGE_FUZZYREPSLOGFILE = "analyzer.tm.leverage.fuzzyrepslogfile";
	public static final String CONFIG_ANALYZER_LEVERAGE_NOMATCHLOGFILE = "analyzer.tm.leverage.nomatchlogfile";
	public static final String CONFIG_ANALYZER_LEVERAGE_IGNOREDLOGFILE = "analyzer.tm.leverage.ignoredlogfile";
	public static final String CONFIG_ANALYZER_LEVERAGE_PROJECTTM = "analyzer.tm.leverage.projecttm";
	public static final String CONFIG_ANALYZER_LEVERAGE_WF_PROJECTTMFILE = "analyzer.tm.leverage.projecttm.wf";
	public static final String CONFIG_ANALYZER_LEVERAGE_TMX_PROJECTTMFILE = "analyzer.tm.leverage.projecttm.tmx";
	public static final String CONFIG_ANALYZER_LEVERAGE_XMX_PROJECTTMFILE = "analyzer.tm.leverage.projecttm.xmx";

	/**
	 * Regular expression and replacement keys passed to the original-filename helper, which maps a
	 * document's original file name before custom attributes are built from it.
	 */
	public static final String CONFIG_ANALYZER_KEY_ORIGFILENAME_REGEXP = "analyzer.originalfilenamehelper.regexp";
	public static final String CONFIG_ANALYZER_KEY_ORIGFILENAME_REPLACEMENT = "analyzer.originalfilenamehelper.replacement";
	
	/**
	 * Creation user for targets filled from MT; targets that are cleared and revisions of
	 * leveraged targets use the leverager user, and source copies use the copier user.
	 */
	private static final String MT_USER = "MT!";
	private static final String USER_LEVERAGER = "*leverager*";
	private static final String USER_COPIER = "*copier*";

	/**
	 * Progress callback; when it is null, speak does nothing.
	 */
	private AnalyzerNotificationCallback listener;
	private OriginalFilenameHelper originalFilenameHelper;
	private LeverageSupport leverageSupport;
	private WordCounter wordcounter;	
	/**
	 * The factory in initialize replaces this default, and initializeTm replaces it again with the
	 * connected TM's descriptor.
	 */
	private FuzzyBandsDescriptor fuzzyBandsDescriptor = FuzzyBandsDescriptorImpl.FUZZYBANDS_TRADOS;

	private SetupHelper setupHelper;
	private SetupExtHelper setupExtHelper;
	
	/**
	 * Holds every leveragable segment processed in the session so that later segments can be
	 * matched as exact or fuzzy repetitions; created in initializeTempTm.
	 */
	private TempTm tempTm = null;
	private boolean persistentTempTm = false;
	/**
	 * Null when no extended TM configuration exists; then leverageSegments returns null, every
	 * leveragable segment goes down the no-match path and cleared or copied targets get score -1.
	 */
	private TmRepositoriesProviderExt tm = null;
	/**
	 * MT URLs from the mt.loginurl key; nulled when a provider object is passed in configuration,
	 * so disconnectMT leaves that provider connected.
	 */
	private String[] mtLogin; 
	/**
	 * MT provider used only by updateTargetSegmentFromMT when populateFromMT is on.
	 */
	private TmRepositoriesProvider mt = null;
	/**
	 * Set to true only when the TM connects. In this mode an exact TempTm repetition is still
	 * queried against the TM and is not filled from TempTm, and TempTm stores no match for it.
	 */
	private boolean contextMode = false;
	// Engine by TM name
	private Map<String, XliffTargetEngine> engineMap = new HashMap<>();
	
	// Runtime state
	private String currentDocument = "";
	/**
	 * Paragraphs processed in the current document; with totalParagraphCount it gives the
	 * percentage that speak reports.
	 */
	private int currentParagraphCount = 0;
	/**
	 * Denominator for progress; zero makes speak report 0 percent, and endDocument resets it to
	 * zero.
	 */
	private int totalParagraphCount = 0;
	/**
	 * Phase name stamped on every target written here and on new revisions; null until
	 * setPhasename is called.
	 */
	private String phasename;
	/**
	 * Set per document in beginDocument; used as the timestamp for cleared and copied targets, for
	 * MT targets and for revisions.
	 */
	private Date now;
	
	// session counters
	private int totalSegmentCount = 0;

	// Cached values
	private Locale sourceLocale = null;
	private Locale targetLocale = null;

	// Configuration parameters
	private boolean doLeverage = true;
	/**
	 * Values of zero or less from configuration are reset to 50.
	 */
	private int maxResults = 50;
	private int fuzzyThreshold = 75;
	/**
	 * A TM match is written to the target only when its score reaches this value; the default of
	 * 100 leverages exact matches only.
	 */
	private int leverageMinScore = 100;
	/** When leverage did not find leveragable matches, mark segment for MT if this is positive */
	private int leverageMtMinScore = 0;
	/**
	 * Clamped to 0..100 and handed to TempTm as its fuzzy repetition threshold; at 100 no fuzzy
	 * repetition is ever found, because repsInfo needs a score below 100 that still reaches the
	 * threshold.
	 */
	private int fuzzyRepetitionMinScore = 100;
	private boolean populateFromMT = false;
	private boolean propagateSource = false;
	private boolean propagateUnleveraged = false;
	private boolean propagateUnleveragedNumbers = false;
	private boolean propagateUnleveragedTags = false;
	private boolean propagateAlways = false;
	private boolean lockInContextMatches = false;
	private boolean lockExactMatches = false;
	private boolean ignoreTranslated = false;
	private boolean ignoreTranslatedExacts = false;
	private boolean ignoreSingleByte = false;
	private boolean inRam = false;
	private boolean countGoldenAsExacts = true;
	private boolean countRepetitionsAsExacts = true;

	/**
	 * Dummy writers accept writes and close calls without output, so callers need no null checks;
	 * endSession puts dummies back.
	 */
	private FuzzyLogWriter fuzzyLogWriter = new DummyFuzzyLogWriter();
	private FuzzyLogWriter fuzzyRepsLogWriter = new DummyFuzzyLogWriter();
	
	private ProjectTmWriter projectTmWfWriter = new DummyProjectTmWriter();
	private ProjectTmWriter projectTmTmxWriter = new DummyProjectTmWriter();
	private ProjectTmWriter projectTmXmxWriter = new DummyProjectTmWriter();
	
	/**
	 * These three writers stay null unless configured, and their write methods check for null.
	 */
	private DebugFuzzyLogWriter debugFuzzyLogWriter = null;
	private NomatchLogWriter nomatchLogWriter = null;
	private NomatchLogWriter ignoredLogWriter = null;
	/**
	 * Empty map created in initialize; beginDocument fills a copy of it from the original file
	 * name.
	 */
	private Map<String, String> attributesTemplate; 
	/**
	 * Per-document attributes; each query adds the attributes of its segment's paragraph before
	 * going to the TM or MT.
	 */
	private Map<String, String> attributes;
	
	public void initialize(AnalyzerConfiguration configuration, AnalyzerNotificationCallback callback) throws InitializeException {
		try {
			// SetupHelper builds the MT provider from URLs, and SetupExtHelper builds the extended
			// multi-TM provider.
			setupHelper = new SetupHelper(configuration.getConnectorHelper(), configuration.getConnectionInfoHelper(),
				configuration.getConfiguration());
			setupExtHelper = new SetupExtHelper(configuration.getConnectorHelper(), configuration.getConnectionInfoHelper());

			sourceLocale = configuration.getSourceLocale();
			targetLocale = configuration.getTargetLocale();
			this.listener = callback;

			Configuration config = configuration.getConfiguration();

			mtLogin = config.getStringArray("mt.loginurl");
			
			// A provider object in the configuration takes priority over login URLs; with mt
			// already set, initializeMt returns without connecting anything.
			Object obj = config.getProperty("mt.providerObject");
			if(obj != null && obj instanceof TmRepositoriesProvider) {
				this.mt = (TmRepositoriesProvider)obj;
				this.mtLogin = null;
			}

			// For example, a configured value of -5 becomes 50.
			this.maxResults = config.getInt(CONFIG_ANALYZER_MAXRESULTS, this.maxResults);
			if (this.maxResults <= 0) {
				this.maxResults = 50;
			}
			this.fuzzyThreshold = config.getInt("tm.fuzzythreshold", this.fuzzyThreshold);
			this.doLeverage = config.getBoolean(CONFIG_ANALYZER_LEVERAGE, this.doLeverage);
			this.leverageMinScore = config.getInt(CONFIG_ANALYZER_LEVERAGE_MINSCORE, this.leverageMinScore);
			this.leverageMtMinScore = config.getInt(CONFIG_ANALYZER_LEVERAGE_MT_MINSCORE, this.leverageMtMinScore);
			// For example, 120 or -1 both become 100.
			this.fuzzyRepetitionMinScore = config.getInt(CONFIG_ANALYZER_FUZZYREP_MINSCORE, this.fuzzyRepetitionMinScore);
			if (this.fuzzyRepetitionMinScore < 0 || this.fuzzyRepetitionMinScore > 100) {
				this.fuzzyRepetitionMinScore = 100;
			}
			this.populateFromMT = config.getBoolean(CONFIG_ANALYZER_LEVERAGE_POPULATEFROMMT, this.populateFromMT);
			this.propagateSource = config.getBoolean(CONFIG_ANALYZER_LEVERAGE_PROPAGATE, this.propagateSource);
			this.propagateUnleveraged = config.getBoolean(CONFIG_ANALYZER_LEVERAGE_PROPAGATEUNLEVERAGED, this.propagateUnleveraged);
			this.propagateUnleveragedNumbers = config.getBoolean(CONFIG_ANALYZER_LEVERAGE_PROPAGATEUNLEVERAGEDNUMBER, this.propagateUnleveragedNumbers); 
			this.propagateUnleveragedTags = config.getBoolean(CONFIG_ANALYZER_LEVERAGE_PROPAGATEUNLEVERAGEDTAGS, this.propagateUnleveragedTags);
			this.propagateAlways = config.getBoolean(CONFIG_ANALYZER_LEVERAGE_PROPAGATEALWAYS, this.propagateAlways);
			this.lockInContextMatches = config.getBoolean(CONFIG_ANALYZER_LOCK_INCONTEXT_MATCHES, this.lockInContextMatches);
			this.lockExactMatches = config.getBoolean(CONFIG_ANALYZER_LOCK_EXACT_MATCHES, this.lockExactMatches);
			this.ignoreTranslated = config.getBoolean(CONFIG_ANALYZER_IGNORE_TRANSLATED, this.ignoreTranslated);
			this.ignoreTranslatedExacts = config.getBoolean(CONFIG_ANALYZER_IGNORE_TRANSLATEDEXACTS, this.ignoreTranslatedExacts);
			this.ignoreSingleByte = config.getBoolean(CONFIG_ANALYZER_IGNORE_SINGLEBYTE, this.ignoreSingleByte);

			this.inRam = config.getBoolean(CONFIG_ANALYZER_INRAM, this.inRam);

			this.countGoldenAsExacts = config.getBoolean(CONFIG_ANALYZER_COUNT_GOLDEN_AS_EXACTS, this.countGoldenAsExacts);
			this.countRepetitionsAsExacts = config.getBoolean(CONFIG_ANALYZER_COUNT_REPETITIONS_AS_EXACTS,
				this.countRepetitionsAsExacts);
			this.persistentTempTm = config.getBoolean(CONFIG_ANALYZER_PERSISTENT_TEMPTM, this.persistentTempTm);
			this.fuzzyBandsDescriptor = new FuzzyBandsDescriptorFactory().getFuzzyBandsDescriptor(config);
			this.originalFilenameHelper = new org.brarimex.tm3.api.OriginalFilenameHelper(config, CONFIG_ANALYZER_KEY_ORIGFILENAME_REGEXP, CONFIG_ANALYZER_KEY_ORIGFILENAME_REPLACEMENT);
			this.leverageSupport = new LeverageSupportFactory().getLeverageSupport(sourceLocale, targetLocale, config);
			// The word counter feeds getSegmentStatistics, and its strategy type is reported in
			// every result.
			this.wordcounter = new WordCounterFactory().getWordCounter(null, sourceLocale, config);
			
			this.attributesTemplate = new HashMap<String, String>();
			
			String temp;
			temp = config.getString(CONFIG_ANALYZER_LEVERAGE_FUZZYLOGFILE, null);
			if(StringUtils.isNotBlank(temp)) {
				this.fuzzyLogWriter = new SortableFuzzyLogWriter(temp, sourceLocale);
			}
			temp = config.getString(CONFIG_ANALYZER_LEVERAGE_FUZZYREPSLOGFILE, null);
			if(StringUtils.isNotBlank(temp)) {
				this.fuzzyRepsLogWriter = new SortableFuzzyLogWriter(temp, sourceLocale);
			}

			// Project TM files are written only when this flag is on and the file key for that
			// format is non-blank.
			boolean projectTmEnabled = config.getBoolean(CONFIG_ANALYZER_LEVERAGE_PROJECTTM, false);
			if (projectTmEnabled) {
				temp = config.getString(CONFIG_ANALYZER_LEVERAGE_WF_PROJECTTMFILE, null);
				if(StringUtils.isNotBlank(temp)) {
					this.projectTmWfWriter = new ProjectTmWriterWf(temp, sourceLocale, targetLocale);
				}
				temp = config.getString(CONFIG_ANALYZER_LEVERAGE_TMX_PROJECTTMFILE, null);
				if(StringUtils.isNotBlank(temp)) {
					this.projectTmTmxWriter = new ProjectTmWriterTmx(temp, sourceLocale, targetLocale);
				}
				temp = config.getString(CONFIG_ANALYZER_LEVERAGE_XMX_PROJECTTMFILE, null);
				if(StringUtils.isNotBlank(temp)) {
					this.projectTmXmxWriter = new ProjectTmWriterXmx(temp, sourceLocale, targetLocale);
				}
			}
			
			temp = config.getString(CONFIG_ANALYZER_LEVERAGE_DEBUGFUZZYLOGFILE, null);
			if(StringUtils.isNotBlank(temp)) {
				this.debugFuzzyLogWriter = new DebugFuzzyLogWriter(temp);
			}
			
			temp = config.getString(CONFIG_ANALYZER_LEVERAGE_NOMATCHLOGFILE, null);
			if(StringUtils.isNotBlank(temp)) {
				this.nomatchLogWriter = new NomatchLogWriter(temp);
			}

			temp = config.getString(CONFIG_ANALYZER_LEVERAGE_IGNOREDLOGFILE, null);
			if(StringUtils.isNotBlank(temp)) {
				this.ignoredLogWriter = new NomatchLogWriter(temp);
			}
			
			// Cleared so that only providers connected in this session are mapped to engines.
			this.engineMap.clear();
			
			// TM, MT and TempTm are set up in this order; a failure in one stops the rest and ends
			// up wrapped below.
			initializeTm(config, this.sourceLocale, this.targetLocale);
			initializeMt(config, this.mtLogin, this.sourceLocale, this.targetLocale);

			initializeTempTm(this.sourceLocale, this.targetLocale, config, this.fuzzyRepetitionMinScore, this.persistentTempTm, this.inRam);
		}
		catch (UserAbortException ex) {
			// An abort is rethrown unchanged so that callers can tell it apart from an
			// initialization failure.
			throw ex;
		}
		catch (Throwable ex) {
			// Every other failure, including runtime ones, becomes an InitializeException.
			throw new InitializeException("Cannot initialize leverager.", ex);
		}
	}

	public void endSession() {		
		if (logger.isDebugEnabled()) {
			logger.debug("LeveragerAnalyzerComponent: closing session");
		}
		
		// Connections are released first, then each file writer is closed and replaced by a dummy,
		// so any write after the session ends produces no output.
		this.disconnectTempTm();
		this.disconnectMT();
		this.disconnectTms();
		this.projectTmWfWriter.close();
		this.projectTmTmxWriter.close();
		this.projectTmXmxWriter.close();
		this.fuzzyRepsLogWriter.close();
		this.fuzzyLogWriter.close();

		this.projectTmWfWriter = new DummyProjectTmWriter();
		this.projectTmTmxWriter = new DummyProjectTmWriter();
		this.projectTmXmxWriter = new DummyProjectTmWriter();
		this.fuzzyRepsLogWriter = new DummyFuzzyLogWriter();
		this.fuzzyLogWriter = new DummyFuzzyLogWriter();
		if(this.debugFuzzyLogWriter != null) {
			this.debugFuzzyLogWriter.close();
			this.debugFuzzyLogWriter = null;
		}
		if(this.nomatchLogWriter != null) {
			this.nomatchLogWriter.close();
			this.nomatchLogWriter = null;
		}
		if(this.ignoredLogWriter != null) {
			this.ignoredLogWriter.close();
			this.ignoredLogWriter = null;
		}

		// Clearing the engine map and the running segment count lets the next initialize start
		// fresh.
		this.engineMap.clear();
		this.totalSegmentCount = 0;
	}

	public void beginDocument(AnalysisDocument doc) {
		// These values are used by process, so this method must run before the document's first
		// process call.
		this.now = new Date();
		this.currentDocument = doc.getName();
		this.currentParagraphCount = 0;
	
		String origFilename = doc.getOriginalFileName();
		// The helper maps the original file name through the configured regular expression before
		// custom attributes are built from it.
		origFilename = this.originalFilenameHelper.getOriginalFilename(origFilename);
		this.attributes = CustomAttributePopulator.fillAttributesTemplateFromDocument(attributesTemplate, origFilename, null);
	}
	
	public void endDocument(AnalysisDocument doc) {
		// Progress reads 0 percent until setTotalParagraphCount is called for the next document.
		this.totalParagraphCount = 0;
	}

	/**
	 * Leverages all segments of the given paragraphs and returns the leverage statistics.
	 */
	public LeverageInfoBean process(List<XliffParagraphHolder> paragraphHolders) throws TmException {
		// TmException passes through unchanged; any other failure, such as the runtime exception
		// thrown when a reconnect fails, is wrapped as a TmException.
		try {
			return this.processInternal(paragraphHolders);
		} catch(TmException ex) {
			throw ex;
		} catch(Throwable ex) {
			throw new TmException("Internal leveraging error", ex);
		}
	}

	/**
	 * Works in two passes: the first collects and links segments and builds the batch of TM
	 * queries, and the second assigns each segment to exactly one result bucket (ignored, repeated
	 * or unique) and updates its target.
	 */
	private LeverageInfoBean processInternal(List<XliffParagraphHolder> paragraphHolders) throws TmException {
		// The count grows before speak runs, so the reported percentage already includes the
		// paragraphs about to be processed.
		this.currentParagraphCount += paragraphHolders.size();
		speak("");

		// 1. Initial processing
		LeverageInfoBean result = new LeverageInfoBean(this.fuzzyBandsDescriptor, this.countRepetitionsAsExacts, this.countGoldenAsExacts);
		// Fuzzy repetitions are reported only when the threshold is below 100, because at 100 none
		// can occur.
		result.setHasFuzzyRepetitions(this.fuzzyRepetitionMinScore < 100);
		result.setTmUrl(new String[] {"[multiple TMs]"});	
		result.setSecondaryTmUrls(null);
		result.setSourceLocale(this.sourceLocale);
		result.setTargetLocale(this.targetLocale);
		result.setWordcountingStrategy(this.wordcounter.getStrategy().getType());
		
		// 2. Collect the segments of all paragraphs
		TempTm.RepetitionInfo info = null;
		// Filled per segment in the second pass: info is an exact TempTm repetition, and repsInfo
		// is a fuzzy one at or above the TempTm threshold.
		TempTm.RepetitionInfo repsInfo = null;
		ArrayList<XliffSegment> allSegments = new ArrayList<XliffSegment>();
		for(XliffParagraphHolder paragraphHolder : paragraphHolders) {
				
			final XliffParagraph paragraph = paragraphHolder.getParagraph();
			// Empty paragraphs add no segments, so they are neither counted nor leveraged.
			if(paragraph.isEmpty()) {
				continue;
			}
			
			String datatype = DatatypeUtils.getDatatype(paragraph);
			boolean datatypeHasNoCRC = DatatypeUtils.datatypeHasNoCRC(datatype);
			
			List<XliffSegment> segments = XliffHelper.getSegmentsAsList(paragraph);
			
			// previousSegment and nextSegment are needed for CRC computation of first and last segment in paragraph.
			
			XliffSegment prevParaSegment = null;
			// The links to neighbouring paragraphs are set only for datatypes that use a CRC;
			// otherwise the first segment's previous and the last segment's next stay null.
			XliffSegment nextParaSegment = null;
			if(! datatypeHasNoCRC) {
				prevParaSegment = getLastSegment(paragraphHolder.getParagraphBefore());
				nextParaSegment = getFirstSegment(paragraphHolder.getParagraphAfter());
			}
			
			// With segments s0, s1 and s2, s0 gets the previous paragraph's last segment and s1 as
			// neighbours, and s2 gets s1 and the next paragraph's first segment.
			for(int i = 0, max = segments.size(); i < max; i++) {
				
				XliffSegment segment = segments.get(i);
				segment.setPreviousSegment( (i >= 1) ? segments.get(i - 1) : prevParaSegment);
				segment.setNextSegment( (i < max - 1) ? segments.get(i + 1) : nextParaSegment);
			}
			
			allSegments.addAll(segments);
		}
		
		// Only segments that reach the batch are sent to the TM, and the second pass relies on
		// batch order to find their matches.
		ArrayList<XliffSegment> batch = new ArrayList<>();
		for(int i = 0, max = allSegments.size(); i < max; i++) { 
			
			XliffSegment segment = allSegments.get(i);
			boolean ignore = false;

			// With propagateAlways, no segment is queried and each one is written to the ignored
			// log, although the second pass counts it as unique and copies its source.
			if(! this.propagateAlways) {
				if (this.ignoreTranslated && segment.getTarget() != null) {
					ignore = true;
				}
				else if (this.ignoreTranslatedExacts && segment.getTarget() != null && segment.getTarget().getScore().getValue() == 100) {
					ignore = true;
				}
				else if (! AnalysisHelper.isLeveragableSegment(this.leverageSupport, segment)) {
					ignore = true;
				}
				else if (this.ignoreSingleByte && ! AnalysisHelper.isLeveragableJapanese(this.leverageSupport, segment, this.sourceLocale)) {
					ignore = true;
				}
				else {
					if(! contextMode) { 
						// Outside context mode, an exact repetition already in TempTm is neither
						// queried nor logged as ignored, because the second pass fills it from
						// TempTm.
						TempTm.RepetitionInfo repToIgnore = this.tempTm.getRepetitionInfo(segment); 
						if(repToIgnore != null && repToIgnore.getTu().getTarget().getScore().getValue() == 100) { 
							// Exact repetition is taken from TempTm, the TM is not queried
							continue; 
						} 
					} 
				}
			}
			else {
				ignore = true;
			}
			if(! ignore) {  
				batch.add(segment);
			}
			else {
				this.writeIgnoredLog(segment, this.attributes);
			}
		}
		// A single call covers the whole batch; the result is null when there is no TM or the
		// batch is empty, and otherwise holds one primary/secondary pair per batch entry, in batch
		// order.
		List<ObjectPair<XliffTmSegment, XliffTmSegment>> bestMatches = this.leverageSegments(this.tm, batch);
		
		// Starts at -1 so that the first queried segment reads pair 0.
		int nextMatch = -1;
		
		int allSegmentCount = allSegments.size();

		// Loop over segments (TUs) and process matches from batch and TempTM
		for(int i = 0; i < allSegmentCount; i++) {
			
			// Both repetition holders are reset so that nothing carries over from the previous
			// segment.
			info = null;
			repsInfo = null;
			XliffSegment segment = allSegments.get(i);

			// Running number across the session, written to the fuzzy logs.
			this.totalSegmentCount++;
			SegmentInfoBean stats = this.getSegmentStatistics(segment);
			
			// for TempTm
			String filename = this.currentDocument;
			String segid = segment.getId();

			if(this.ignoreTranslated && segment.getTarget() != null) {
				stats.setIgnored(true);
				result.addIgnoredSegment(stats);
			}
			
			else if (this.ignoreTranslatedExacts && segment.getTarget() != null && segment.getTarget().getScore().getValue() == 100) {
				stats.setIgnored(true);
				result.addIgnoredSegment(stats);
			}
			
			else if(this.propagateAlways) {
				// Unlike the other branches, this one copies the source even when doLeverage is
				// off.
				result.addUniqueSegment(stats);
				this.copySourceToTargetSegment(segment.getParagraph(), segment, false, false, 0);
			}
			
			else if(! AnalysisHelper.isLeveragableSegment(this.leverageSupport, segment)) {
				// A non-leveragable segment can still receive its source as an EXCLUDED target,
				// either when propagateSource is on or when the number option is on and the
				// segment is a number.
				stats.setIgnored(true);
				result.addIgnoredSegment(stats);
				if(this.doLeverage) {
					if (this.propagateSource) {
						this.copySourceToTargetSegment(segment.getParagraph(), segment, true, false, 0);
					}
					else if (this.propagateUnleveragedNumbers && AnalysisHelper.isWFCNumber(this.leverageSupport, segment)) {
						this.copySourceToTargetSegment(segment.getParagraph(), segment, true, false, 0);
					}
				}
			}
			
			else if(this.ignoreSingleByte && ! AnalysisHelper.isLeveragableJapanese(this.leverageSupport, segment, this.sourceLocale)) {
				// Same handling as the non-leveragable case, applied when single-byte segments are
				// ignored.
				stats.setIgnored(true);
				result.addIgnoredSegment(stats);
				if(this.doLeverage) {
					if (this.propagateSource) {
						this.copySourceToTargetSegment(segment.getParagraph(), segment, true, false, 0);
					}
					else if (this.propagateUnleveragedNumbers && AnalysisHelper.isWFCNumber(this.leverageSupport, segment)) {
						this.copySourceToTargetSegment(segment.getParagraph(), segment, true, false, 0);
					}
				}
			}
			
			// Leveragable segment
			else {
				
				// nextMatch advances only for segments that were queried, which keeps it aligned
				// with bestMatches even when a segment is later served from TempTm.
				if(batch.contains(segment)) {
					nextMatch++;
				} 
				
				// Initialize result
				info = null;
				repsInfo = null;
				
 
				// A TempTm score of 100 is an exact repetition; a lower score that reaches the
				// threshold is a fuzzy one. With a threshold of 90, a score of 95 sets repsInfo
				// and a score of 80 sets neither.
				TempTm.RepetitionInfo infoMain = this.tempTm.getRepetitionInfo(segment);
				if (infoMain != null) {
					if(infoMain.getTu().getTarget().getScore().getValue() == 100) {
						info = infoMain;
					}
					else if(infoMain.getTu().getTarget().getScore().getValue() >= this.tempTm.getFuzzyRepetitionThreshold()) {
						repsInfo = infoMain;						
					}
				}
				
				// Taken from the stored repetition in the exact branch; otherwise it is recomputed
				// from leverageMtMinScore.
				boolean markForMT = false;
				
				// Outside context mode, an exact repetition copies the first occurrence's
				// statistics, MT mark and match, and no TM result is read for it.
				if(! this.contextMode && info != null) {
					segment.updateRepetition(true);
					
					stats.setPriScore(info.getPriScore());
					stats.setPriSecScore(info.getPriSecScore());
					stats.setPriLeveragable(info.isPriLeveragable());
					stats.setPriSecLeveragable(info.isPriSecLeveragable());
					stats.setPriGolden(info.isPriGolden());
					stats.setPriSecGolden(info.isPriSecGolden());
					stats.setSecondary(info.isSecondary());
					stats.setMtMatch(info.isMtMatch());

					result.addRepeatedSegment(stats);
					markForMT = info.isMarkedForMT();
					
					if(this.doLeverage) {
						// The secondary-aware score is preferred; a repetition score of 100 is
						// passed so that the target records it as a repetition.
						if (stats.isPriSecLeveragable()) {
							this.updateTargetSegment(segment.getParagraph(), segment, info.getBestMatch(), info.getPriSecScore(), 100, info.isPriSecGolden(), info.isMtMatch(), info.isSecondary(), false, info.getCreationUser(), info.getCreationDate(), info.getEngine());
						}
						else if (stats.isPriLeveragable()) {
							this.updateTargetSegment(segment.getParagraph(), segment, info.getBestMatch(), info.getPriScore(), 100, info.isPriGolden(), info.isMtMatch(), info.isSecondary(), false, info.getCreationUser(), info.getCreationDate(), info.getEngine());
						}
						else if (this.populateFromMT) {
							this.updateTargetSegmentFromMT(segment.getParagraph(), segment);
						}
						else if (this.propagateUnleveraged) {
							this.copySourceToTargetSegment(segment.getParagraph(), segment, false, markForMT, 100);
						}
						else if (this.propagateUnleveragedNumbers && AnalysisHelper.isWFCNumber(this.leverageSupport, segment)) {
							this.copySourceToTargetSegment(segment.getParagraph(), segment, false, false, 100);
						}
						else if (this.propagateUnleveragedTags) {
							this.copySourceTagsToTargetSegment(segment.getParagraph(), segment, false, markForMT, 100);
						}
						else {
							// Clear the value left from previous version plus mark for MT if needed
							this.clearTargetSegment(segment.getParagraph(), segment, markForMT, 100);
						}
					}
				}
				
				else {
					// In context mode an exact repetition is flagged but still goes through the TM
					// match handling below.
					if(this.contextMode && (info != null)) {
						segment.updateRepetition(true);
					}
					else {
						segment.updateRepetition(false);
					}		

					// Null when no TM is connected, or when the batch was empty and there is
					// nothing to read.
					ObjectPair<XliffTmSegment, XliffTmSegment> matchTriple = (bestMatches == null) ? null : bestMatches.get(nextMatch);
					boolean isCorrectableFuzzyRepetition = false;
					
					// With no TM match, the segment is still added to TempTm so that later
					// occurrences can find it as a repetition or fuzzy repetition.
					if ((matchTriple == null) || (matchTriple.getLeft() == null && matchTriple.getRight() == null)) {
						
						// No matches from TM
						// Need to add this segment into TempTM
						// It may be either repetition outside TempTM window, or unique
						
						int repscore = 0;
						// The log skips a null repsInfo and scores of 100, so only real fuzzy
						// repetitions are written.
						this.writeFuzzyRepsLog(this.totalSegmentCount, segment, repsInfo);
						if (repsInfo != null) {
							repscore = repsInfo.getTu().getTarget().getScore().getValue();
							stats.setPriFuzzyRepScore(repscore);
							stats.setPriSecFuzzyRepScore(repscore);
							
							if (repscore == 100) {
								isCorrectableFuzzyRepetition = true;
							}
						}
						
						// Mark segment for MT
						// - if there were no leveragable matches
						// - if the MT leverage score > 0 
						markForMT = this.leverageMtMinScore > 0;
						// A segment that is already an exact repetition is not stored again; new
						// entries carry no match and zero scores.
						if(info == null) {
							this.tempTm.add(segment, null, 0, 0, false, false, false, false, false, false, false, markForMT, null, null, filename, segid, 0);
						}
						// Fallback chain used when nothing is leveraged: MT, then source copy,
						// then number-only copy, then tags-only copy, and otherwise a cleared
						// target. The fuzzy repetition score goes into the target.
						if(this.doLeverage) {
							if (this.populateFromMT) {
								this.updateTargetSegmentFromMT(segment.getParagraph(), segment);
							}
							else if (this.propagateUnleveraged) {
								this.copySourceToTargetSegment(segment.getParagraph(), segment, false, markForMT, repscore);
							}
							else if (this.propagateUnleveragedNumbers && AnalysisHelper.isWFCNumber(this.leverageSupport, segment)) {
								this.copySourceToTargetSegment(segment.getParagraph(), segment, false, false, repscore);
							}
							else if (this.propagateUnleveragedTags) {
								this.copySourceTagsToTargetSegment(segment.getParagraph(), segment, false, markForMT, repscore);
							}
							else {
								// Clear the value left from previous version
								this.clearTargetSegment(segment.getParagraph(), segment, markForMT, repscore);
							}
						}

						// Counted as repeated only when it was an exact repetition (which here
						// means context mode) or a correctable fuzzy repetition.
						if(info == null && ! isCorrectableFuzzyRepetition) {
							result.addUniqueSegment(stats);
						}
						else {
							result.addRepeatedSegment(stats);
						}
					}
					else {
						// Primary and secondary are the best hits from the two result lists;
						// either may be null.
						XliffTmSegment primary = matchTriple.getLeft();
						XliffTmSegment secondary = matchTriple.getRight();
						XliffTmSegment bestMatch = null;
						XliffTarget target = null;
						
						// priSecScore starts as the primary's score and is overwritten when a
						// secondary exists.
						int priScore = 0;
						int priSecScore = 0;
						boolean isPriLeveragable = false;
						boolean isPriSecLeveragable = false;
						boolean isPriGolden = false;
						boolean isPriSecGolden = false;
						boolean isSecondary = false;
						boolean isMtMatch = false;
						boolean isContextMatch = false;
						
						// Engine number of the match whose target will be written; it is 0 when
						// the TM name is not in engineMap.
						int engine = 0;
						
						// For example, with leverageMinScore 100 a primary match scoring 95 is
						// recorded but not leveraged.
						if(primary != null) {
							target = primary.getTarget();
							engine = this.getEngineId(primary);
							priScore = priSecScore = target.getScore().getValue();
							isPriGolden = isPriSecGolden = (primary.getEvaluation() == null) ? false : primary.getEvaluation().isGoldenTu();

							if(priScore >= this.leverageMinScore) {
								bestMatch = primary;
								isPriLeveragable = true;
								isPriSecLeveragable = true;
							}
						}
						
						// When a secondary match exists, its target and engine are used for the
						// update only if it reaches leverageMinScore.
						if(secondary != null) {
							// The secondary's score replaces priSecScore even below the threshold.
							// With primary 100, secondary 80 and a minimum of 100, bestMatch stays
							// primary, priSecScore becomes 80, and isPriSecLeveragable remains
							// true from the primary.
							priSecScore = secondary.getTarget().getScore().getValue();
							isPriSecGolden = (secondary.getEvaluation() == null) ? false : secondary.getEvaluation().isGoldenTu();
							isSecondary = true;
							if(priSecScore >= this.leverageMinScore) {
								bestMatch = secondary;
								target = secondary.getTarget();
								engine = this.getEngineId(secondary);
								isPriSecLeveragable = true;
							}
						}

						// When a side has no TM score, the fuzzy repetition score fills that
						// side's statistics.
						if(priScore == 0 || priSecScore == 0) {
							this.writeFuzzyRepsLog(this.totalSegmentCount, segment, repsInfo);

							if (repsInfo != null) {
								int fuzzyRepScore = repsInfo.getTu().getTarget().getScore().getValue();
								
								if(priScore == 0) {
									stats.setPriFuzzyRepScore(fuzzyRepScore);
								}
								if(priSecScore == 0) {
									stats.setPriSecFuzzyRepScore(fuzzyRepScore);
								}
								
								if (fuzzyRepScore == 100) {
									isCorrectableFuzzyRepetition = true;
								}
							}
						}

						// No leveragable results
						if(bestMatch == null) {
							// Mark segment for MT
							// - if there were no leveragable matches
							// - if the MT leverage score > 0 
							markForMT = this.leverageMtMinScore > 0;
							
							// Entries added to TempTm keep the scores but no match, so a later
							// exact repetition of this segment will not be leveraged.
							if(info == null) {
								this.tempTm.add(segment, null, priScore, priSecScore, false, false, false, false, false, false, false, markForMT, null, null, filename, segid, 0);
							}

							// Same fallback chain as the no-match case, but with a repetition
							// score of 0.
							if(this.doLeverage) {
								if (this.populateFromMT) {
									this.updateTargetSegmentFromMT(segment.getParagraph(), segment);
								}
								else if (this.propagateUnleveraged) {
									this.copySourceToTargetSegment(segment.getParagraph(), segment, false, markForMT, 0);
								}
								else if (this.propagateUnleveragedNumbers && AnalysisHelper.isWFCNumber(this.leverageSupport, segment)) {
									this.copySourceToTargetSegment(segment.getParagraph(), segment, false, false, 0);
								}
								else if (this.propagateUnleveragedTags) {
									this.copySourceTagsToTargetSegment(segment.getParagraph(), segment, false, markForMT, 0);
								}
								else {
									// Clear the value left from previous version
									this.clearTargetSegment(segment.getParagraph(), segment, markForMT, 0);
								}
							}
						}
						else {
							// The MT and in-context flags come from whichever match was chosen.
							isMtMatch = bestMatch.isMt();
							isContextMatch = bestMatch.isContextMatch();

							// In context mode no match is stored, because there exact repetitions
							// are queried again and are not filled from TempTm.
							if(info == null) {
								this.tempTm.add(segment, this.contextMode ? null : bestMatch, priScore, priSecScore, isPriLeveragable, isPriSecLeveragable, isPriGolden, isPriSecGolden, isSecondary, isMtMatch, isContextMatch, false, bestMatch.getCreationUser(), bestMatch.getCreationDate(), filename, segid, this.getEngineId(bestMatch));
							}

							if(this.doLeverage) {
								// The secondary's target is used only when it was chosen;
								// otherwise the primary's target is used with priScore. In the
								// 100/80 example above, this writes the primary at 100.
								if (isPriSecLeveragable && bestMatch == secondary) {
									this.updateTargetSegment(segment.getParagraph(), segment, target, priSecScore, 0, isPriSecGolden, isMtMatch, isSecondary, isContextMatch, bestMatch.getCreationUser(), bestMatch.getCreationDate(), engine);
								}
								else if (isPriLeveragable) {
									this.updateTargetSegment(segment.getParagraph(), segment, target, priScore, 0, isPriGolden, isMtMatch, isSecondary, isContextMatch, bestMatch.getCreationUser(), bestMatch.getCreationDate(), engine);
								}
							}
						}

						// Statistics are set whether or not anything was leveraged, so the fuzzy
						// bands reflect the raw scores.
						stats.setPriScore(priScore);
						stats.setPriSecScore(priSecScore);
						stats.setPriLeveragable(isPriLeveragable);
						stats.setPriSecLeveragable(isPriSecLeveragable);
						stats.setPriGolden(isPriGolden);
						stats.setPriSecGolden(isPriSecGolden);
						stats.setSecondary(isSecondary);
						stats.setMtMatch(isMtMatch);

						// Context-mode exact repetitions count as repeated even though their
						// target came from the TM.
						if ((this.contextMode && (info != null)) || isCorrectableFuzzyRepetition) {
							result.addRepeatedSegment(stats);
						}
						else {
							result.addUniqueSegment(stats);
						}
							
						// Only fuzzy matches are logged; the writer call is skipped for a null
						// match and for a score of 100.
						this.writeFuzzyLog(this.totalSegmentCount, segment, bestMatch); 
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Empties the target and marks it as a no-match that still needs translation; old content,
	 * phase and segment info are captured first so that a revision can preserve them.
	 */
	private void clearTargetSegment(XliffParagraph paragraph, XliffSegment segment, boolean markForMT, int repscore) {

		XliffTarget oldTarget = segment.getTarget();
		List<TextHolder> oldContent = (oldTarget != null) ? XliffUtils.getContentAsList(oldTarget) : null;
		Map<String, String> oldSegInfos = (oldTarget != null) ? oldTarget.getSegInfo().getSegInfoAttributes() : null;
		String oldPhase = (oldTarget != null) ? oldTarget.getPhaseName() : null;

		// Replacing the target first makes every update below act on the new empty target.
		segment.updateTarget(XliffHelper.getEmptyContent());

		// Score -1 when no TM is connected
		int score = (this.tm == null ? -1 : 0);
		
		segment.getTarget().updateUserName(LeveragerAnalyzerExt.USER_LEVERAGER);
		segment.getTarget().updateTimestamp(this.now);
		segment.getTarget().updateScore(score);
		segment.getTarget().updateRepetitionScore(repscore);
		segment.getTarget().updatePhaseName(this.phasename);
		// NEEDS_TRANSLATION with NO_MATCH tells later steps that no TM result was applied.
		segment.getTarget().updateState(XliffTargetStateEnum.NEEDS_TRANSLATION);
		segment.getTarget().updateStateQualifier(XliffTargetStateQualifierEnum.NO_MATCH);
		segment.setMarkedForMT(markForMT);
		segment.setEditStatus(XliffSegmentEditStatus.LEVERAGED);
		// Commits the target changes to the segment before the new content is read back for the
		// revision comparison.
		segment.update();

		List<TextHolder> newContent = XliffUtils.getContentAsList(segment.getTarget());
		
		// A revision is recorded only when an earlier non-empty target differs from the new
		// content.
		this.createRevision(segment, oldContent, newContent, LeveragerAnalyzerExt.USER_LEVERAGER, oldPhase, oldSegInfos);
	}

	/**
	 * Copies the source as the target, stamped with the copier user; isExcluded selects the
	 * EXCLUDED state for segments that are not leveragable.
	 */
	private void copySourceToTargetSegment(XliffParagraph paragraph, XliffSegment segment, boolean isExcluded, boolean markForMT, int repscore) {
		
		XliffTarget oldTarget = segment.getTarget();
		List<TextHolder> oldContent = (oldTarget != null) ? XliffUtils.getContentAsList(oldTarget) : null;
		Map<String, String> oldSegInfos = (oldTarget != null) ? oldTarget.getSegInfo().getSegInfoAttributes() : null;
		String oldPhase = (oldTarget != null) ? oldTarget.getPhaseName() : null;

		// The source is cloned, so later edits to the target do not alter the source content.
		segment.updateTarget(XliffHelper.cloneContent(segment.getSource()));

		// Score -1 when no TM is connected
		int score = (this.tm == null ? -1 : 0);
		
		segment.getTarget().updateUserName(LeveragerAnalyzerExt.USER_COPIER);
		segment.getTarget().updateTimestamp(this.now);
		segment.getTarget().updateScore(score);
		segment.getTarget().updateRepetitionScore(repscore);
		segment.getTarget().updatePhaseName(this.phasename);
		// The NO_MATCH qualifier is used even for excluded copies, because no TM result was
		// applied.
		segment.getTarget().updateState(isExcluded ? XliffTargetStateEnum.EXCLUDED : XliffTargetStateEnum.NEEDS_TRANSLATION);
		segment.getTarget().updateStateQualifier(XliffTargetStateQualifierEnum.NO_MATCH);
		segment.setMarkedForMT(markForMT);
		segment.setEditStatus(XliffSegmentEditStatus.LEVERAGED);
		segment.update();

		List<TextHolder> newContent = XliffUtils.getContentAsList(segment.getTarget());
		
		this.createRevision(segment, oldContent, newContent, LeveragerAnalyzerExt.USER_COPIER, oldPhase, oldSegInfos);
	}
	
	// similar to copySourceToTargetSegment but extracts only tags from source
	private void copySourceTagsToTargetSegment(XliffParagraph paragraph, XliffSegment segment, boolean isExcluded, boolean markForMT, int repscore) {
		
		XliffTarget oldTarget = segment.getTarget();
		List<TextHolder> oldContent = (oldTarget != null) ? XliffUtils.getContentAsList(oldTarget) : null;
		Map<String, String> oldSegInfos = (oldTarget != null) ? oldTarget.getSegInfo().getSegInfoAttributes() : null;
		String oldPhase = (oldTarget != null) ? oldTarget.getPhaseName() : null;

		// Only the source's tags are cloned, so the target keeps the inline codes and drops the
		// text.
		segment.updateTarget(XliffHelper.cloneContentTagsOnly(segment.getSource()));

		// Score -1 when no TM is connected
		int score = (this.tm == null ? -1 : 0);
		
		segment.getTarget().updateUserName(LeveragerAnalyzerExt.USER_COPIER);
		segment.getTarget().updateTimestamp(this.now);
		segment.getTarget().updateScore(score);
		segment.getTarget().updateRepetitionScore(repscore);
		segment.getTarget().updatePhaseName(this.phasename);
		segment.getTarget().updateState(isExcluded ? XliffTargetStateEnum.EXCLUDED : XliffTargetStateEnum.NEEDS_TRANSLATION);
		segment.getTarget().updateStateQualifier(XliffTargetStateQualifierEnum.NO_MATCH);
		segment.setMarkedForMT(markForMT);
		segment.setEditStatus(XliffSegmentEditStatus.LEVERAGED);
		segment.update();

		List<TextHolder> newContent = XliffUtils.getContentAsList(segment.getTarget());
		
		this.createRevision(segment, oldContent, newContent, LeveragerAnalyzerExt.USER_COPIER, oldPhase, oldSegInfos);
	}

	/**
	 * Fills the target from the first MT result; with no MT provider or no result, the target is
	 * cleared without an MT mark.
	 */
	private void updateTargetSegmentFromMT(XliffParagraph paragraph, XliffSegment segment) {
		XliffTmSegment mtMatch = this.leverageSegmentFromMT(this.mt, segment);
		if (mtMatch == null) {
			this.clearTargetSegment(paragraph, segment, false, 0);
		} 
		else {
			// MT targets get score 0, the MT flag, the MT user and the document timestamp, so
			// updateTargetSegment sets the MT_SUGGESTION qualifier and removes the MT mark.
			int engine = this.getEngineId(mtMatch);
			this.updateTargetSegment(	paragraph, segment, 
				mtMatch.getTarget(), 
				0, 0, false, true, false, false,
				LeveragerAnalyzerExt.MT_USER, this.now, engine);
		}
	}

	/**
	 * Writes a TM, repetition or MT translation into the target and derives state, qualifier and
	 * lock from the score and flags; the revision is always attributed to the leverager user,
	 * whatever creationUser is.
	 */
	private void updateTargetSegment(XliffParagraph paragraph, XliffSegment segment, XliffTarget translation, int score, int repscore, boolean isGolden, boolean isMtMatch, boolean isSecondary, boolean isContextMatch, String creationUser, Date creationDate, int engine) {

		// Old content, segment info and phase are captured before the target is replaced, because
		// createRevision needs them.
		XliffTarget oldTarget = segment.getTarget();
		List<TextHolder> oldContent = (oldTarget != null) ? XliffUtils.getContentAsList(oldTarget) : null;
		Map<String, String> oldSegInfos = (oldTarget != null) ? oldTarget.getSegInfo().getSegInfoAttributes() : null;
		String oldPhase = (oldTarget != null) ? oldTarget.getPhaseName() : null;
			
		try {
			segment.updateTarget(XliffHelper.cloneContent(translation));
		}
		catch(Throwable ex) {
			// A failed clone is logged with both contents and rethrown as a runtime exception,
			// which process turns into a TmException.
			logger.error("Cannot update segment " + paragraph.getId() + ":" + segment.getId() + "\n"
					+ "DOC SRC=" + segment.getSource().getXliffContent() + "\n"
					+ "TU  TRG=" + translation.getXliffContent(), ex);
			throw new RuntimeException("Cannot update segment " + paragraph.getId() + ":" + segment.getId() + ": " + ex.getMessage(), ex);
		}
		
		// The target carries the match's own creation user and date, not the leverager user and
		// time.
		segment.getTarget().updateUserName(creationUser);
		segment.getTarget().updateTimestamp(creationDate);
		segment.getTarget().updateScore(score);
		segment.getTarget().updateRepetitionScore(repscore);
		segment.getTarget().updatePhaseName(this.phasename);
		
		segment.getTarget().updateSecondaryTmMatch(isSecondary);
		
		segment.getTarget().updateEngine(engine);	
		
		// Golden gives FINAL, a score of 100 gives TRANSLATED, and anything else needs
		// translation. For example, a golden match at 95 becomes FINAL with GOLDEN_MATCH, or
		// IN_CONTEXT_MATCH if it was a context match.
		if(isGolden) {
			segment.getTarget().updateState(XliffTargetStateEnum.FINAL);
			segment.getTarget().updateStateQualifier(isContextMatch ? XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH : XliffTargetStateQualifierEnum.GOLDEN_MATCH);
		}
		else if(score == 100) { 
			segment.getTarget().updateState(XliffTargetStateEnum.TRANSLATED);
			segment.getTarget().updateStateQualifier(isContextMatch ? XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH : XliffTargetStateQualifierEnum.EXACT_MATCH);
		}
		else {
			segment.getTarget().updateState(XliffTargetStateEnum.NEEDS_TRANSLATION);			
			segment.getTarget().updateStateQualifier(XliffTargetStateQualifierEnum.FUZZY_MATCH);
		}
		// MT overrides the qualifier chosen above and removes any pending MT mark.
		if(isMtMatch) {
			segment.getTarget().updateStateQualifier(XliffTargetStateQualifierEnum.MT_SUGGESTION);
			segment.setMarkedForMT(false);
		}
		// Locked for in-context matches when that option is on, or for score 100 when exact
		// locking is on; otherwise the segment is explicitly unlocked, so a lock from an earlier
		// run is removed.
		if ((isContextMatch && this.lockInContextMatches) || (score == 100 && this.lockExactMatches)) {
			segment.updateLocked(true);
		}
		else {
			segment.updateLocked(false);
		}
		segment.setEditStatus(XliffSegmentEditStatus.LEVERAGED);
		segment.update();

		List<TextHolder> newContent = XliffUtils.getContentAsList(segment.getTarget());

		this.createRevision(segment, oldContent, newContent, LeveragerAnalyzerExt.USER_LEVERAGER, oldPhase, oldSegInfos);
	}
	
	/**
	 * Adds the old target as a segment revision when it differs from the new content; it is
	 * public, while the target-writing methods here are private.
	 */
	public void createRevision(XliffSegment segment, List<TextHolder> oldContent, List<TextHolder> newContent, String creationUser, String oldPhase, Map<String, String> oldSegInfos) {
		// Nothing is recorded when there was no previous target or it was empty.
		if (oldContent == null || oldContent.size() == 0) {
			// Newly-leveraged segment
			return;
		}
		// The comparison looks only at text and tag contents, so changes in other attributes alone
		// add no revision.
		if (this.compareSegmentContent(oldContent, newContent) == false) {
			// The old content is rebuilt as segment content: placeables keep their isolated flag,
			// and empty text pieces are dropped.
			XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
			for (int i = 0, max = oldContent.size(); i < max; i++) {
				TextHolder holder = oldContent.get(i);
				if (holder instanceof TypedPlaceable) {
					TypedPlaceable placeable = (TypedPlaceable)holder;
					if (placeable.isIsolated()) {
						builder.addIsolatedPlaceable(placeable);
					}
					else {
						builder.addPlaceable(placeable);
					}
				}
				else {
					if (StringUtils.isNotEmpty(holder.getText())) {
						builder.addText(holder.getText());
					}
				}
			}

			// The revision is timestamped with the document time, and its phase is then set to the
			// old target's phase, so the revision shows the phase that produced the old text.
			XliffAltTranslation revision = segment.addSegmentRevision(creationUser, this.now, null, builder.getTranslatableContent(), this.phasename);
			revision.getTarget().updatePhaseName(oldPhase);
			if (oldSegInfos != null) {
				revision.getTarget().getSegInfo().addSegInfoAttributes(oldSegInfos);
			}
		}
	}
	
	/**
	 * Compare old leveraged content with new leveraged content for target segment.
	 * Compare only tag contents and plain text.
	 * @param oldContent
	 * @param newContent
	 * @return true if both contents are equal
	 */
	private boolean compareSegmentContent(List<TextHolder> oldContent, List<TextHolder> newContent) {
		
		// Check for null content
		if (oldContent == null && newContent == null) {
			// Both lists are null only when both sides had no target content.
			return true;
		}

		// Compare content size
		if (oldContent == null || newContent == null || oldContent.size() != newContent.size()) {
			return false;
		}
		
		// Compare each item individually
		for (int i = 0, max = oldContent.size(); i < max; i++) {
			// Items are compared by position. A placeable facing text is a mismatch, so [text "A",
			// tag] against [text "A", text] is unequal even when the printed forms match.
			TextHolder oldHolder = oldContent.get(i);
			TextHolder newHolder = newContent.get(i);
			if (oldHolder instanceof TypedPlaceable && newHolder instanceof TypedPlaceable) {
				if (StringUtils.equals(this.getTagContent(oldHolder), this.getTagContent(newHolder)) == false) {
					return false;
				}
			}
			else if (oldHolder instanceof TypedPlaceable || newHolder instanceof TypedPlaceable || StringUtils.equals(oldHolder.getText(), newHolder.getText()) == false) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Flattens a tag's content into a string for comparison; a non-placeable yields its own text.
	 */
	private String getTagContent(TextHolder holder) {
		
		if (holder instanceof TypedPlaceable) {
			TypedPlaceable tag = (TypedPlaceable)holder;
			StringBuffer sb = new StringBuffer();
			ListIterator<TextHolder> it = tag.getContent().contentIterator();
			while (it.hasNext()) {
				TextHolder tagHolder = it.next();
				// A sub is rendered as a marker with its id only, so the subflow's content does
				// not affect the comparison.
				if (tagHolder instanceof Sub) {
					Sub sub = (Sub)tagHolder;
					sb.append("<sub xid=\"").append(sub.getSubId()).append("\">");
				}
				else {
					sb.append(tagHolder.getText());
				}
			}
			return sb.toString();
		}
		else {
			return holder.getText();
		}
	}
	
	/**
	 * Copies word-counter figures into a fresh statistics bean; the scores are filled in later by
	 * processInternal.
	 */
	private SegmentInfoBean getSegmentStatistics(XliffSegment segment) {

		SegmentInfoBean result = new SegmentInfoBean();

		WordCountInfoBean info = this.wordcounter.count(segment);
		result.setTagCount(info.getTagCount());
		result.setCharCount(info.getCharCount());
		result.setFarEastCharCount(info.getFarEastCharCount());
		result.setWordCount(info.getWordCount());
		result.setWordNumericCount(info.getWordNumericCount());
		result.setWordAlphaNumericCount(info.getWordAlphaNumericCount());
		result.setNonWordCount(info.getNonWordCount());

		return result;
	}

	/**
	 * Without a TM this returns null. On an I/O failure it reconnects once and reruns the whole
	 * batch, and a second failure becomes a runtime exception.
	 */
	private List<ObjectPair<XliffTmSegment, XliffTmSegment> > leverageSegments(TmRepositoriesProviderExt tm, List<XliffSegment> segments) {

		if (tm == null) {
			return null;
		}
		try {
			return this.leverageSegmentsInternal(tm, segments);
		}
		catch (TmIoException ex) {
			try { 
				tm.reconnect();
				return this.leverageSegmentsInternal(tm, segments);
			}
			catch(Throwable ex1) {
				String message = "TM connection lost and reconnection failed.";
				throw new RuntimeException(message, ex1);
			}
		}		
	}

	private List<ObjectPair<XliffTmSegment, XliffTmSegment> > leverageSegmentsInternal(TmRepositoriesProviderExt tm, List<XliffSegment> segments) throws TmIoException {
		
		// An empty or null batch returns null, so the caller treats every segment as having no TM
		// match.
		if (CollectionUtils.isEmpty(segments)) {
			return null;
		}
	
		List<ObjectPair<XliffTmSegment,XliffTmSegment>> result = new ArrayList<ObjectPair<XliffTmSegment,XliffTmSegment>>();
		try {
			try {
				// One query per segment, each with that segment's paragraph attributes, in the
				// same order as the segments.
				ArrayList<TmQuery> queries = new ArrayList<TmQuery>();
				for(int i = 0, max = segments.size(); i < max; i++) {
					XliffSegment segment = segments.get(i);
					TmQuery query = new TmQuery(segment);	
					query.setMaxResults(this.maxResults); 
					query.setFuzzyThreshold(this.fuzzyThreshold);
					query.setAttributeMap(CustomAttributePopulator.fillAttributesTemplateFromPara(this.attributes, segment.getParagraph()));
					
					query.setSourceAcceptLocale(this.sourceLocale);
					query.setTargetAcceptLocale(this.targetLocale);
					queries.add(query);
				}
				
				// The result list is indexed in step with the queries, so entry i belongs to
				// segment i.
				List<ObjectPair<List<XliffTmSegment>, List<XliffTmSegment>>> res = tm.leverageSegments(queries);
				for(int i = 0, resultCount = segments.size(); i < resultCount; i++) {
					// From each list the first entry is taken as the best match.
					List<XliffTmSegment> priMatches = res.get(i).getLeft();
					List<XliffTmSegment> secMatches = res.get(i).getRight();
					XliffTmSegment bestPriMatch = null;
					XliffTmSegment bestSecMatch = null;
					if(priMatches.size() > 0) { 
						bestPriMatch = priMatches.get(0);
						// Up to five primary matches are copied to the project TM writers for each
						// queried segment.
						this.writeProjectTM(priMatches);
						// The debug fuzzy log gets all primary matches when the best one is below
						// 100.
						if(bestPriMatch.getTarget().getScore().getValue() < 100) {
							this.writeDebugFuzzyLog(segments.get(i), priMatches, queries.get(i).getAttributeMap());
						}
					}
					else {
						this.writeNoMatchLog(segments.get(i), queries.get(i).getAttributeMap());
					}
					if(secMatches.size() > 0) {
						bestSecMatch = secMatches.get(0);
					}
					result.add(new ObjectPair<XliffTmSegment, XliffTmSegment>(bestPriMatch, bestSecMatch));
				}
			}
			catch(TmMultiException ex) {
				// Rethrows the underlying exception held by the multi-exception, so an I/O failure
				// reaches the catch below.
				ex.throwRealException();
			}			
		}
		catch (TmIoException ex) {
			// I/O failures pass through unchanged so that leverageSegments can reconnect and
			// retry.
			throw ex;
		}
		catch (Throwable ex) {
			// The batch is known to be non-empty here, so the first segment's source can identify
			// it in the log.
			logger.error("batch leverage error in " + segments.size() + " segments starting at " + segments.get(0).getSource().getXliffContent(), ex);
			throw new RuntimeException("leverageSegments: " + ex.getMessage() + "\n" + segments.size() + " segments starting with " + segments.get(0).getSource().getXliffContent(), ex);
		}

		return result;
	}
	
	/**
	 * Same reconnect-once pattern as leverageSegments, for a single MT query.
	 */
	private XliffTmSegment leverageSegmentFromMT(TmRepositoriesProvider mt, XliffSegment segment) {
		
		if (mt == null) {
			return null;
		}
		try {
			return this.leverageSegmentFromMTInternal(mt, segment);
		}
		catch (TmIoException ex) {
			try{
				mt.reconnect();
				return this.leverageSegmentFromMTInternal(mt, segment);
			}
			catch(Throwable ex1) {
				String message = "MT connection lost and reconnection failed.";
				throw new RuntimeException(message, ex1);
			}
		}
	}
	
	/**
	 * Sends one query with the same limits and attributes as a TM query and returns the first MT
	 * result, or null.
	 */
	private XliffTmSegment leverageSegmentFromMTInternal(TmRepositoriesProvider mt, XliffSegment segment) throws TmIoException {
		
		try {
			try {
				TmQuery query = new TmQuery(segment);	

				query.setMaxResults(this.maxResults);
				query.setFuzzyThreshold(this.fuzzyThreshold);
				query.setAttributeMap(CustomAttributePopulator.fillAttributesTemplateFromPara(this.attributes, segment.getParagraph()));
				query.setSourceAcceptLocale(this.sourceLocale);
				query.setTargetAcceptLocale(this.targetLocale);
				List<XliffTmSegment> matches = mt.search(query);
				// An empty result list falls through to return null.
				if(matches.size()>0)
					return matches.get(0);
			}
			catch(TmMultiException ex) {ex.throwRealException();}
		}
		catch (TmIoException ex) {
			throw ex;
		}
	    catch (Throwable ex) {
			logger.error("MT error for " + segment.getSource().getXliffContent(), ex);
			throw new RuntimeException("leverageSegment: " + ex.getMessage() + "\nSegment=" + segment.getSource().getXliffContent(), ex);
	    }
			
		return null;
	}
	
	/**
	 * With no extended TM configuration, tm stays null and contextMode stays false.
	 */
	private void initializeTm(Configuration config, Locale source, Locale target) throws TmException {

		String message = "Connecting to TM(s)...";
		logger.debug(message);
		speak(message);

		// The provider comes from the extended setup helper and is not yet connected at this
		// point.
		this.tm = this.setupExtHelper.setupTmRepositoriesProvider(config, source, target);
		if (this.tm == null) {
			speak("No extended TM configuration found.");
			return;
		}

		try {
			// contextMode and the TM's fuzzy bands take effect only after a successful connect.
			this.tm.connect();
			this.contextMode = true;

	        this.updateEngineMap(this.tm);
			this.fuzzyBandsDescriptor = this.tm.getFuzzyBandsDescriptor();

			List<ConnectionInfo> infos = this.tm.getConnectionInfos();
			speak("Connected to " + infos.size() + (infos.size() == 1 ? " TM" : " TMs"));
			for (ConnectionInfo info : infos) {
				String name = info.getName();
				speak("Connected to TM " + name);
			}
			return;
		}
		catch (TmException ex) {
			message = "TM connection failed.";
			logger.error(message, ex);
			speak(message);
			// A connection failure is reported to the listener and rethrown, and initialize wraps
			// it.
			throw new TmException(message, ex);
		}
	}
	
	/**
	 * The field is nulled after disconnect, so a second call does nothing.
	 */
	private void disconnectTms() {
		if (this.tm != null) {
			this.tm.disconnect();
			this.tm = null;
		}
	}

	/**
	 * A provider passed in configuration is kept as is, and no URLs means no MT.
	 */
	private void initializeMt(Configuration config, String[] urls, Locale source, Locale target) throws TmException {
		
		if (this.mt != null) {
			return;
		}
		if (ArrayUtils.isEmpty(urls)) {
			return;
		}
		this.mt = this.connectToMTs(config, urls, source, target);
	}
	
	/**
	 * Builds the MT provider from the URLs with penalizer settings and connects it; failures are
	 * reported and rethrown as TmException.
	 */
	private TmRepositoriesProvider connectToMTs(Configuration config, String[] urls, Locale source, Locale target) throws TmException {

		try {
			String message = "Connecting to MT system(s) " + ArrayUtils.toString(urls, "(none)");
		
			logger.debug(message);
			speak(message);

			PenalizerConfiguration penalizerConfiguration = PenalizerConfigurationHelper.createPenalizerConfiguration(config);
			TmRepositoriesProvider result = this.setupHelper.setupTmRepositoriesProvider(Arrays.asList(urls), source, target, penalizerConfiguration);
        	// Both MT flags are set before connect.
        	result.setMtEnabled(true);
        	result.setAlwaysPerformMt(true);
			result.connect();

	        this.updateEngineMap(result);
			
			return result;
		}
		catch (TmException ex) {
			String message = "MT " + ArrayUtils.toString(urls) + " is unavailable.";
			logger.error(message, ex);
			speak(message);
			
			throw new TmException(message, ex);
		}
	}
	
	private void disconnectMT() {
		// Only a provider built from login URLs is disconnected here.
		if (this.mtLogin != null && this.mt != null) {
			this.mt.disconnect();
			this.mt = null;
			this.mtLogin = null;
		}
	}
	
	/**
	 * TempTm failures become runtime exceptions, which initialize wraps as an InitializeException.
	 */
	private void initializeTempTm(Locale source, Locale target, Configuration config, int fuzzyRepThreshold, boolean persistentTempTm, boolean inRam) {
		
		try {
			this.tempTm = new TempTm(source, target, config, persistentTempTm, false, inRam);
			// repsInfo depends on this threshold in processInternal.
			this.tempTm.setFuzzyRepetitionThreshold(fuzzyRepThreshold);
		}
		catch (TmException ex) {
		    throw new RuntimeException(ex);
		}	
	}
	
	/**
	 * The TempTm reference is kept after a normal disconnect and nulled only when disconnect
	 * throws.
	 */
	private void disconnectTempTm() {
		try {
			this.tempTm.disconnect();
		}
		catch(Throwable ex) {
			logger.error("Cannot close TempTm", ex);
			this.tempTm = null;
		}
	}
	
	/**
	 * Maps each connected TM name to its target engine.
	 */
	private void updateEngineMap(TmRepositoriesProviderExt provider) throws TmException {

		// A later provider with the same TM name overwrites the earlier entry, so MT names
		// registered after the TM win.
		List<ConnectionInfo> infos = provider.getConnectionInfos();
		for (ConnectionInfo info : infos) {
			
			String name = info.getName();
			if (info instanceof TmsHttpConnectionInfo) {
				this.engineMap.put(name, XliffTargetEngine.TM_SERVER_TM); 
			}
			else if (info instanceof GLTmConnectionInfo) {
				this.engineMap.put(name, XliffTargetEngine.WF_GL_SERVER_TM); 
			}
			else if (info instanceof LocalSolrTmConnectionInfo) {
				this.engineMap.put(name, XliffTargetEngine.LOCAL_TM); 
			}
			else if (info instanceof WfaTmConnectionInfo) {
				this.engineMap.put(name, XliffTargetEngine.WF_ANYWHERE_TM); 
			}
			else if (info instanceof GoogleTranslateTmConnectionInfo || info instanceof org.brarimex.tm3.mt.googletranslate2.GoogleTranslateTmConnectionInfo) {
				// Both connection-info classes map to the same engine.
				this.engineMap.put(name, XliffTargetEngine.GOOGLE_MACHINE_TRANSLATOR); 
			}
			else if (info instanceof TranslationServiceTmConnectionInfo) {
			    TranslationServiceTmConnectionInfo translationInfo = (TranslationServiceTmConnectionInfo)info;
				// The service type picks the engine, and unknown service types fall back to the
				// general MT engine.
				if (TranslationServiceType.BABEL_FISH.equals(translationInfo.getServiceType())) {
					this.engineMap.put(name, XliffTargetEngine.MACHINE_TRANSLATOR_GENERAL); 
				}
				else if (TranslationServiceType.GOOGLE.equals(translationInfo.getServiceType())) {
					this.engineMap.put(name, XliffTargetEngine.GOOGLE_MACHINE_TRANSLATOR); 
				}
				else if (TranslationServiceType.MICROSOFT.equals(translationInfo.getServiceType())) {
					this.engineMap.put(name, XliffTargetEngine.MICROSOFT_MACHINE_TRANSLATOR); 
				}
				else if (TranslationServiceType.WORLD_LINGO.equals(translationInfo.getServiceType())) {
					this.engineMap.put(name, XliffTargetEngine.WORDLINGO_MACHINE_TRANSLATOR); 
				}
				else {
					this.engineMap.put(name, XliffTargetEngine.MACHINE_TRANSLATOR_GENERAL); 
				}
			}
			else {
				// Connection types not listed here are treated as a general TM match.
				this.engineMap.put(name, XliffTargetEngine.TM_MATCH_GENERAL); 
			}
		}
	}
	
	/**
	 * Maps each connected TM name to its target engine.
	 */
	private void updateEngineMap(TmRepositoriesProvider provider) throws TmException {

		// Same mapping as the overload above, applied to an MT-capable provider.
		List<ConnectionInfo> infos = provider.getConnectionInfos();
		for (ConnectionInfo info : infos) {
			
			String name = info.getName();
			if (info instanceof TmsHttpConnectionInfo) {
				this.engineMap.put(name, XliffTargetEngine.TM_SERVER_TM); 
			}
			else if (info instanceof GLTmConnectionInfo) {
				this.engineMap.put(name, XliffTargetEngine.WF_GL_SERVER_TM); 
			}
			else if (info instanceof LocalSolrTmConnectionInfo) {
				this.engineMap.put(name, XliffTargetEngine.LOCAL_TM); 
			}
			else if (info instanceof WfaTmConnectionInfo) {
				this.engineMap.put(name, XliffTargetEngine.WF_ANYWHERE_TM); 
			}
			else if (info instanceof GoogleTranslateTmConnectionInfo || info instanceof org.brarimex.tm3.mt.googletranslate2.GoogleTranslateTmConnectionInfo) {
				this.engineMap.put(name, XliffTargetEngine.GOOGLE_MACHINE_TRANSLATOR); 
			}
			else if (info instanceof TranslationServiceTmConnectionInfo) {
			    TranslationServiceTmConnectionInfo translationInfo = (TranslationServiceTmConnectionInfo)info;
				if (TranslationServiceType.BABEL_FISH.equals(translationInfo.getServiceType())) {
					this.engineMap.put(name, XliffTargetEngine.MACHINE_TRANSLATOR_GENERAL); 
				}
				else if (TranslationServiceType.GOOGLE.equals(translationInfo.getServiceType())) {
					this.engineMap.put(name, XliffTargetEngine.GOOGLE_MACHINE_TRANSLATOR); 
				}
				else if (TranslationServiceType.MICROSOFT.equals(translationInfo.getServiceType())) {
					this.engineMap.put(name, XliffTargetEngine.MICROSOFT_MACHINE_TRANSLATOR); 
				}
				else if (TranslationServiceType.WORLD_LINGO.equals(translationInfo.getServiceType())) {
					this.engineMap.put(name, XliffTargetEngine.WORDLINGO_MACHINE_TRANSLATOR); 
				}
				else {
					this.engineMap.put(name, XliffTargetEngine.MACHINE_TRANSLATOR_GENERAL); 
				}
			}
			else {
				this.engineMap.put(name, XliffTargetEngine.TM_MATCH_GENERAL); 
			}
		}
	}
	
	/**
	 * Looks up the match's TM name in engineMap and returns 0 when the name is unmapped.
	 */
	private int getEngineId(XliffTmSegment match) {
	
		XliffTargetEngine engine = this.engineMap.get(match.getTmName());
		if(engine != null) {
			return engine.getNumber();
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Writes only when a no-match log file was configured.
	 */
	private void writeNoMatchLog(XliffSegment tu, Map<String, String> queryAttributes) {
		if(this.nomatchLogWriter==null) 
			return;
		this.nomatchLogWriter.writeTus(this.currentDocument, tu, queryAttributes);
	}
	
	/**
	 * Writes only when an ignored-segments log file was configured.
	 */
	private void writeIgnoredLog(XliffSegment tu, Map<String, String> queryAttributes) {
		if(this.ignoredLogWriter==null) 
			return;
		this.ignoredLogWriter.writeTus(this.currentDocument, tu, queryAttributes);
	}
	
	/**
	 * Writes only when a debug fuzzy log file was configured.
	 */
	private void writeDebugFuzzyLog(XliffSegment tu, List<XliffTmSegment> matches, Map<String, String> queryAttributes) {
		if(this.debugFuzzyLogWriter==null) 
			return;
		this.debugFuzzyLogWriter.writeTus(this.currentDocument, tu, matches, queryAttributes);
	}
	
	private void writeFuzzyLog(int count, XliffSegment tu, XliffTmSegment match) {

		// Exact matches and missing matches are left out of the fuzzy log.
		if(match == null || match.getTarget().getScore().getValue() == 100) {
			return;
		}
		this.fuzzyLogWriter.writeTu(count, this.currentDocument, tu, match);
	}
		
	private void writeFuzzyRepsLog(int count, XliffSegment tu, TempTm.RepetitionInfo match) {

		// Exact repetitions and missing repetitions are left out; the earlier occurrence's file
		// and segment id are written next to the match.
		if(match == null || match.getTu().getTarget().getScore().getValue() == 100) {
			return;
		}
		this.fuzzyRepsLogWriter.writeTu(count, this.currentDocument, tu, match.getTu(), match.getFilename(), match.getSegid());
	}
	

	private void writeProjectTM(List<XliffTmSegment> matches) {
		// At most five matches are written per segment, and each goes to all three writers; any
		// writer that was not configured is a dummy.
		for(int i = 0, max = Math.min(matches.size(), 5); i < max; i++) {
            XliffTmSegment match = matches.get(i);
            this.projectTmWfWriter.writeTu(match);
            this.projectTmTmxWriter.writeTu(match);
            this.projectTmXmxWriter.writeTu(match);
		}
	}
		
	private XliffSegment getLastSegment(XliffParagraph para) {
		if(para == null) {
			return null;
		}
		// The iterator is requested with true and stepped back once, which gives the paragraph's
		// last segment.
		return para.getSegmentIterator(true).previous();
	}

	/**
	 * Returns null for a missing paragraph, otherwise the paragraph's first segment, used as the
	 * link across the paragraph boundary.
	 */
	private XliffSegment getFirstSegment(XliffParagraph para) {
		if(para == null) {
			return null;
		}
		return para.getSegmentIterator(false).next();
	}

	private void speak(String msg) {
		if(this.listener == null) return;
		
		int percentage = 0;
		
		// For example, 30 of 120 paragraphs gives 25 percent; integer division rounds down.
		if(this.totalParagraphCount > 0) {
			percentage = this.currentParagraphCount * 100 / this.totalParagraphCount;
		}
		
		listener.handleProgress(this.currentDocument, -1, -1, percentage, msg);
	}

	/**
	 * Reports whether targets are written at all. When this is false only statistics are
	 * collected, except under propagateAlways, which still copies the source.
	 */
	public boolean getDoLeverage() {
		return this.doLeverage;
	}
	
	/**
	 * Should be set before process, since every target and revision written here is stamped with
	 * this phase.
	 */
	public void setPhasename(String phasename) {
		this.phasename = phasename;
	}
	
	/**
	 * Call this after beginDocument, because endDocument resets the count to zero.
	 */
	public void setTotalParagraphCount(int count) {
		this.totalParagraphCount = count;
	}
	
	/**
	 * Replaces the callback given to initialize; null silences progress.
	 */
	public void setListener(AnalyzerNotificationCallback listener) {
		this.listener = listener;
	}
	
}
