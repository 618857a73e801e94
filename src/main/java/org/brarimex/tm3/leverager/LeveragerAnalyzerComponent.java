/*
 * Leverages translation memory matches into XLIFF paragraphs for the analyzer framework, and
 * records per-segment word-count and match statistics in a LeverageInfoBean. initialize parses the
 * configuration and opens the optional log and project-TM writers. It also connects the baseline,
 * primary, secondary and MT repositories, recording an engine kind for each connection name in
 * engineMap. beginDocument prepares per-document attribute populators, the hidden-segment filter
 * and the revision builder, and then process is called once per paragraph. Each paragraph is
 * filtered, queried in one batch, checked against the repetition service, and has its segment
 * targets rewritten or left alone. endDocument resets the progress total, and endSession
 * disconnects everything and swaps the writers back to dummy implementations.
 */
package org.brarimex.tm3.leverager;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.configuration.attributes.populator.LeverageAttributesPopulator;
import org.brarimex.configuration.attributes.populator.PopulateAttributesPopulator;
import org.brarimex.configuration.leverage.LeverageConfigurationParser;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.core.utils.ObjectPair;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetEngine;
import org.brarimex.foundation3.xliff.model.XliffTargetReplacement;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.tm3.Version;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.AnalyzerComponent;
import org.brarimex.tm3.analyzer.AnalyzerConfiguration;
import org.brarimex.tm3.analyzer.AnalyzerNotificationCallback;
import org.brarimex.tm3.analyzer.InitializeException;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.CustomAttributeSchema;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmIoException;
import org.brarimex.tm3.api.TmMultiException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.analyzer.TmServerInfo;
import org.brarimex.tm3.api.configuration.attributes.PopulateAttributes;
import org.brarimex.tm3.api.configuration.leverage.LeverageConfiguration;
import org.brarimex.tm3.api.configuration.leverage.fuzzyBands.FuzzyBandDescriptor;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.commonlayer.TmRepositoriesProvider;
import org.brarimex.tm3.gltm.GLTmConnectionInfo;
import org.brarimex.tm3.httpconnector.tms.TmsHttpConnectionInfo;
import org.brarimex.tm3.leverager.repetition.RepetitionService;
import org.brarimex.tm3.leverager.repetition.factory.RepetitionServiceFactory;
import org.brarimex.tm3.leverager.repetition.model.RepetitionInfo;
import org.brarimex.tm3.leverager.utils.DebugFuzzyLogWriter;
import org.brarimex.tm3.leverager.utils.DummyFuzzyLogWriter;
import org.brarimex.tm3.leverager.utils.DummyProjectTmWriter;
import org.brarimex.tm3.leverager.utils.FuzzyLogWriter;
import org.brarimex.tm3.leverager.utils.NomatchLogWriter;
import org.brarimex.tm3.leverager.utils.ProjectTmWriter;
import org.brarimex.tm3.leverager.utils.ProjectTmWriterTmx;
import org.brarimex.tm3.leverager.utils.ProjectTmWriterWf;
import org.brarimex.tm3.leverager.utils.ProjectTmWriterXmx;
import org.brarimex.tm3.leverager.utils.SetupHelper;
import org.brarimex.tm3.leverager.utils.SortableFuzzyLogWriter;
import org.brarimex.tm3.leveragesupport.AnalysisHelper;
import org.brarimex.tm3.leveragesupport.HiddenSegmentsFilter;
import org.brarimex.tm3.leveragesupport.LeverageSupport;
import org.brarimex.tm3.leveragesupport.LeverageSupportFactory;
import org.brarimex.tm3.leveragesupport.crc.CRCProcessor;
import org.brarimex.tm3.leveragesupport.filename.FilenameResolver;
import org.brarimex.tm3.leveragesupport.hiddensegments.HiddenSegmentsFilterImpl;
import org.brarimex.tm3.leveragesupport.segmentrevision.SegmentRevisionBuilder;
import org.brarimex.tm3.leveragesupport.util.DatatypeUtils;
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
 * The XLIFF analyzer component for the leverager module.
 *
 * @see AnalyzerComponent
 */
public class LeveragerAnalyzerComponent implements AnalyzerComponent {

	/**
	 * My component ID for the adapter framework.
	 */
	public static final String COMPONENTID = "leverager";

	private static final Log LOGGER = LogFactory.getLog(LeveragerAnalyzerComponent.class);

	/**
	 * Upper bound, in UTF-8 bytes, on a segment's source XLIFF content;
	 * validateSegmentSourceLength throws a TmException above it, and that aborts the whole
	 * paragraph.
	 */
	private static final int MAX_SOURCE_LENGTH_IN_BYTES = 32765;

	/**
	 * User name given to XliffHelper when source content is cloned with revision information into
	 * a target.
	 */
	private static final String REVISION_USER = "TM Leverage";

	/**
	 * Tool name written into every revision the builder records; set once per document in
	 * beginDocument.
	 */
	private static final String TOOL_NAME = "Analyzer";

	/**
	 * Built in initialize from the read-CRC flag and its exceptions; it stamps CRCs on a
	 * paragraph's segments before any filtering or querying happens.
	 */
	private CRCProcessor _crcProcessor;

	/**
	 * Datatype of the paragraph being processed, stored by setCRCsAndValidateSegmentLength and
	 * read by every query builder, so it always reflects the most recent paragraph.
	 */
	private String _documentDatatype;

	/**
	 * Created in initialize and reset per document; it drops hidden segments before filterSegments
	 * sees them and keeps a count that endDocument reports.
	 */
	private HiddenSegmentsFilter _hiddenSegmentsFilter;

	/**
	 * cached server infos
	 */
	private List<TmServerInfo> _infos;

	/**
	 * Rebuilt in beginDocument once the document filename is set; it is stateful, so each
	 * populateAttributes call overwrites the query, penalization and prioritization attributes
	 * read right after it.
	 */
	private LeverageAttributesPopulator _leverageAttributesPopulator;

	/**
	 * Parsed once in initialize and read almost everywhere; beginDocument writes the current
	 * filename into its attribute sets, so it is mutated per document.
	 */
	private LeverageConfiguration _leverageConfiguration;

	/**
	 * True when the configuration defines countable tokens, even an empty set; it switches
	 * filterSegments from the leveragability rules to the token-aware rules.
	 */
	private boolean _newWordCountTokenEnabled = false;

	/**
	 * Rebuilt per document; isValidMatch uses it to require that a TU carries the same attribute
	 * values as the segment.
	 */
	private PopulateAttributesPopulator _populateAttributesPopulator;

	/**
	 * Holds the segments already seen in the session; processInternal looks each segment up first
	 * and adds the unmatched or non-repeated ones afterwards.
	 */
	private RepetitionService _repetitionService = null;

	/**
	 * Created in initialize; every target rewrite first snapshots the old target into it and then
	 * builds a revision from the updated segment.
	 */
	private SegmentRevisionBuilder _revisionBuilder;

	/**
	 * Optional baseline provider; a successful connection switches the component into context mode
	 * and only its context matches are used.
	 */
	private TmRepositoriesProvider baselineTm;

	/**
	 * flag for context mode
	 */
	private boolean contextMode = false;

	/**
	 * Name of the current document; it labels progress messages and log entries and stays empty
	 * until the first beginDocument.
	 */
	private String currentDocument = "";

	/**
	 * Paragraphs processed in the current document; reset by beginDocument and used as the
	 * numerator of the progress percentage.
	 */
	private int currentParagraphCount = 0;

	/**
	 * Stays null unless a debug fuzzy log file is configured; writeDebugFuzzyLog checks for null
	 * before writing.
	 */
	private DebugFuzzyLogWriter debugFuzzyLogWriter = null;

	/**
	 * Maps a connection name to its engine kind, filled by updateEngineMap after each connect and
	 * cleared in initialize and endSession; getEngineId looks matches up here by TM name.
	 */
	private Map<String, XliffTargetEngine> engineMap = new HashMap<>();

	/**
	 * Starts and ends as a dummy writer so callers never test for null; initialize swaps in a
	 * sortable writer when the fuzzy log file key is set.
	 */
	private FuzzyLogWriter fuzzyLogWriter = new DummyFuzzyLogWriter();

	/**
	 * Same pattern as fuzzyLogWriter, for fuzzy repetitions found through the repetition service.
	 */
	private FuzzyLogWriter fuzzyRepsLogWriter = new DummyFuzzyLogWriter();

	/**
	 * Null unless the ignored log file key is set; writeIgnoredLog checks for null before writing.
	 */
	private NomatchLogWriter ignoredLogWriter = null;

	/**
	 * Locale-pair helper passed to the AnalysisHelper checks that decide whether a segment is
	 * leveragable or a number.
	 */
	private LeverageSupport leverageSupport;

	/**
	 * the progress callback
	 */
	private AnalyzerNotificationCallback listener;

	/**
	 * Optional machine-translation provider, queried only by updateTargetSegmentFromMT when
	 * populate-from-MT is configured.
	 */
	private TmRepositoriesProvider mt = null;

	/**
	 * Null unless the no-match log file key is set; queries with no results are written here.
	 */
	private NomatchLogWriter nomatchLogWriter = null;
	/**
	 * the current time
	 */
	private Date now;

	/**
	 * Written into every target and into the revision builder in beginDocument, so setPhasename
	 * must run before beginDocument to take effect for that document.
	 */
	private String phasename;

	/**
	 * The three project-TM writers stay dummies unless the project TM flag and a path for that
	 * format are both configured; writeProjectTM feeds all three.
	 */
	private ProjectTmWriter projectTmTmxWriter = new DummyProjectTmWriter();

	private ProjectTmWriter projectTmWfWriter = new DummyProjectTmWriter();

	private ProjectTmWriter projectTmXmxWriter = new DummyProjectTmWriter();

	/**
	 * Queried in list order after the primary TM; an empty list together with a null tm makes
	 * cleared or copied targets score -1 instead of 0.
	 */
	private ArrayList<TmRepositoriesProvider> secondaryTms = new ArrayList<>();

	/**
	 * Builds providers and connection display names from the connector helpers and the parsed
	 * configuration.
	 */
	private SetupHelper setupHelper;

	/**
	 * the source locale
	 */
	private Locale sourceLocale = null;

	/**
	 * the target locale
	 */
	private Locale targetLocale = null;

	/**
	 * the master TM connection
	 */
	private TmRepositoriesProvider tm = null;

	/**
	 * Zero disables the percentage in speak; endDocument resets it, so the caller has to set it
	 * again for each document.
	 */
	private int totalParagraphCount = 0; // used for progress reporting

	/**
	 * Counts every segment that reaches filterSegments during the whole session; it is passed to
	 * the fuzzy logs as a running number and reset only in endSession.
	 */
	private int totalSegmentCount = 0;

	/**
	 * the wordcounter
	 */
	private WordCounter wordcounter;

	/**
	 * Receives notification of the beginning of a document.
	 * 
	 * @param document
	 *            The document.
	 */
	@Override
	public void beginDocument(AnalysisDocument document) {
		// One timestamp for the whole document, used for cleared, copied and MT targets and for
		// revision info.
		now = new java.util.Date();

		speak("Document: " + document.getOriginalFileName());

		// Resetting the paragraph counter here makes the progress percentage restart at zero for
		// each document.
		currentDocument = document.getName();
		currentParagraphCount = 0;

		// The configured filename value is resolved against the document, then mapped through the
		// original-filename helper before it is stored.
		String origFilename = FilenameResolver.resolve(_leverageConfiguration.getFilenameValue(), document);
		origFilename = _leverageConfiguration.getOriginalFilenameHelper().getOriginalFilename(origFilename);
		// Both attribute sets must hold this document's filename before the populators below are
		// built from them.
		_leverageConfiguration.getLeverageAttributes().setFilename(origFilename);
		_leverageConfiguration.getPopulateAttributes().setFilename(origFilename);

		// The populators are created after the filename update so every query and validity check
		// in this document sees the new filename.
		_leverageAttributesPopulator = new LeverageAttributesPopulator(_leverageConfiguration.getLeverageAttributes());

		_populateAttributesPopulator = new PopulateAttributesPopulator(_leverageConfiguration.getPopulateAttributes());

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("beginning document " + origFilename);
		}

		// Restarting the filter gives a per-document hidden-segment count for the warning in
		// endDocument.
		getHiddenSegmentsFilter().initializeFilter();

		// Reads the current phasename, so a later setPhasename call does not reach this document's
		// revisions.
		getRevisionBuilder().setToolName(TOOL_NAME).setVersion(Version.getVersion()).setPhaseName(phasename);
	}

	/**
	 * Receives notification of the end of a document.
	 * 
	 * @param document
	 *            The document.
	 */
	@Override
	public void endDocument(AnalysisDocument document) {
		// After this, progress percentages report 0 until setTotalParagraphCount is called for the
		// next document.
		totalParagraphCount = 0;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("ending document.");
		}

		// Only a positive hidden-segment count is worth a warning; zero stays silent.
		if (getHiddenSegmentsFilter().getCountOfHiddenSegments() > 0) {
			LOGGER.warn(String.format("Count of hidden segments %s in file %s",
					getHiddenSegmentsFilter().getCountOfHiddenSegments(), document.getName()));
		}
	}

	/**
	 * Closes the repository connections if any.
	 */
	@Override
	public void endSession() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("closing session");
		}

		// Repetition service first, then TMs, then MT; a repetition-service failure is logged
		// inside disconnectRepetitionService and does not stop the later steps.
		disconnectRepetitionService();

		disconnectTms();

		disconnectMT();

		// Closing flushes whatever the writers collected during the session.
		projectTmWfWriter.close();
		projectTmTmxWriter.close();
		projectTmXmxWriter.close();
		fuzzyRepsLogWriter.close();
		fuzzyLogWriter.close();

		// Swapping in dummies means calls after the session ends write nothing, and a second
		// endSession does not close the real writers again.
		projectTmWfWriter = new DummyProjectTmWriter();
		projectTmTmxWriter = new DummyProjectTmWriter();
		projectTmXmxWriter = new DummyProjectTmWriter();
		fuzzyRepsLogWriter = new DummyFuzzyLogWriter();
		fuzzyLogWriter = new DummyFuzzyLogWriter();

		// These writers are nullable rather than dummy-backed, so each one is closed and nulled
		// separately.
		if (debugFuzzyLogWriter != null) {
			debugFuzzyLogWriter.close();
			debugFuzzyLogWriter = null;
		}
		if (nomatchLogWriter != null) {
			nomatchLogWriter.close();
			nomatchLogWriter = null;
		}
		if (ignoredLogWriter != null) {
			ignoredLogWriter.close();
			ignoredLogWriter = null;
		}

		// Clearing the engine map prevents connection names from this session from resolving in
		// the next one.
		engineMap.clear();

		// The running segment number restarts for the next session.
		totalSegmentCount = 0;
	}

	/**
	 * Obtains the Component ID object.
	 * 
	 * @return An identifier for the component.
	 */
	@Override
	public String getComponentId() {
		return COMPONENTID;
	}

	@Override
	public boolean getDoLeverage() {
		// The target-rewriting branches in filterSegments' ignore path and in processInternal
		// check this flag; the statistics are collected either way.
		return _leverageConfiguration.isDoLeverage();
	}

	/**
	 * gets the list of TM server infos
	 * 
	 * @return the list
	 */
	public List<TmServerInfo> getServerInfos() {
		// Filled by addServerInfos while initialize connects the repositories; null before
		// initialize has run.
		return _infos;
	}

	@Override
	public void initialize(AnalyzerConfiguration configuration, AnalyzerNotificationCallback callback)
			throws InitializeException {
		// Any failure except a user abort is wrapped in InitializeException, including runtime
		// errors thrown while the repositories connect.
		try {
			Configuration config = configuration.getConfiguration();
			_leverageConfiguration = LeverageConfigurationParser.createLeverageConfiguration(config);
			// The parser sets no populate attributes; beginDocument needs an (empty) set.
			if (_leverageConfiguration.getPopulateAttributes() == null) {
				_leverageConfiguration.setPopulateAttributes(new PopulateAttributes());
			}

			// The helper needs the parsed leverage configuration, so it is built only after the
			// parser has run.
			setupHelper = new SetupHelper(configuration.getConnectorHelper(), configuration.getConnectionInfoHelper(),
					configuration.getConfiguration(), _leverageConfiguration);

			sourceLocale = configuration.getSourceLocale();
			targetLocale = configuration.getTargetLocale();
			listener = callback;
			// The support object and the word counter are both bound to the session's locales;
			// segments are counted and checked against these for the whole session.
			leverageSupport = new LeverageSupportFactory().getLeverageSupport(sourceLocale, targetLocale, config);
			wordcounter = new WordCounterFactory().getWordCounter(null, sourceLocale, config);

			// Each optional log file follows the same rule: a missing or blank key keeps the dummy
			// or null writer.
			String temp = ConfigurationHelper.getStringValue(config, "analyzer.tm.leverage.fuzzylogfile", null);
			if (StringUtils.isNotBlank(temp)) {
				fuzzyLogWriter = new SortableFuzzyLogWriter(temp, sourceLocale);
			}

			temp = ConfigurationHelper.getStringValue(config, "analyzer.tm.leverage.fuzzyrepslogfile", null);
			if (StringUtils.isNotBlank(temp)) {
				fuzzyRepsLogWriter = new SortableFuzzyLogWriter(temp, sourceLocale);
			}

			// Project TM writers need the master flag and a per-format path; for example, the flag
			// on with only the tmx path set creates only the TMX writer.
			boolean temp2 = ConfigurationHelper.getBooleanValue(config, "analyzer.tm.leverage.projecttm", false);
			if (temp2) {
				temp = ConfigurationHelper.getStringValue(config, "analyzer.tm.leverage.projecttm.wf", null);
				if (StringUtils.isNotBlank(temp)) {
					projectTmWfWriter = new ProjectTmWriterWf(temp, sourceLocale, targetLocale);
				}
				temp = ConfigurationHelper.getStringValue(config, "analyzer.tm.leverage.projecttm.tmx", null);
				if (StringUtils.isNotBlank(temp)) {
					projectTmTmxWriter = new ProjectTmWriterTmx(temp, sourceLocale, targetLocale);
				}
				temp = ConfigurationHelper.getStringValue(config, "analyzer.tm.leverage.projecttm.xmx", null);
				if (StringUtils.isNotBlank(temp)) {
					projectTmXmxWriter = new ProjectTmWriterXmx(temp, sourceLocale, targetLocale);
				}
			}

			// Debug fuzzy, no-match and ignored logs are nullable writers, created only when their
			// file key is non-blank.
			temp = ConfigurationHelper.getStringValue(config, "analyzer.tm.leverage.debugfuzzylogfile", null);
			if (StringUtils.isNotBlank(temp)) {
				debugFuzzyLogWriter = new DebugFuzzyLogWriter(temp);
			}

			temp = ConfigurationHelper.getStringValue(config, "analyzer.tm.leverage.nomatchlogfile", null);
			if (StringUtils.isNotBlank(temp)) {
				nomatchLogWriter = new NomatchLogWriter(temp);
			}

			temp = ConfigurationHelper.getStringValue(config, "analyzer.tm.leverage.ignoredlogfile", null);
			if (StringUtils.isNotBlank(temp)) {
				ignoredLogWriter = new NomatchLogWriter(temp);
			}

			// Clearing here drops engine names left over from a session that was not ended.
			engineMap.clear();

			/**
			 * keep one list of all tms
			 */
			_infos = new ArrayList<>();

			// Baseline must connect first, because a successful baseline connection sets
			// contextMode and connectToTms then skips its own context-mode probe.
			initializeBaselineTm(_leverageConfiguration.getBaselineTmLogin(), sourceLocale, targetLocale);
			initializeTm(_leverageConfiguration.getTmLogin(), sourceLocale, targetLocale);
			initializeSecondaryTms(_leverageConfiguration.getSecondaryTmLogins(), sourceLocale, targetLocale);
			// MT connects after the TMs; its connections still get entries in engineMap so MT
			// matches report an engine.
			initializeMt(_leverageConfiguration.getMtLogin(), sourceLocale, targetLocale);
			// Factory failures come out as RuntimeException, which the Throwable handler below
			// turns into InitializeException.
			initializeRepetitionService(sourceLocale, targetLocale, config);

			// A fresh filter and revision builder per initialize, so nothing carries over between
			// sessions.
			_hiddenSegmentsFilter = new HiddenSegmentsFilterImpl();
			_revisionBuilder = new SegmentRevisionBuilder();

			// The CRC processor combines the read-CRC flag with its list of exceptions.
			_crcProcessor = new CRCProcessor.CRCProcessorBuilder().setCRCs(_leverageConfiguration.isReadCRCs())
					.setCRCExceptions(_leverageConfiguration.getReadCRCsExceptions()).build();

			// A non-null countable-token set, even an empty one, turns on the token rules in
			// filterSegments.
			_newWordCountTokenEnabled = Objects.nonNull(_leverageConfiguration.getCountableTokens());
		} catch (UserAbortException ex) {
			// A user abort is rethrown unchanged so the caller can tell cancellation from a setup
			// failure.
			throw ex;
		} catch (Throwable ex) {
			throw new InitializeException("Cannot initialize leverager.", ex);
		}
	}

	@Override
	public LeverageInfoBean process(XliffParagraphHolder paragraphHolder) throws TmException {
		// TmException passes through as is; everything else, including the RuntimeException thrown
		// when a TM reconnection fails, is wrapped as an internal leveraging error.
		try {
			return processInternal(paragraphHolder);
		} catch (TmException ex) {
			throw ex;
		} catch (Throwable ex) {
			throw new TmException("Internal leveraging error", ex);
		}
	}

	/**
	 * sets the listener
	 * 
	 * @param listener
	 *            the listener to set
	 */
	public void setListener(AnalyzerNotificationCallback listener) {
		this.listener = listener;
	}

	/**
	 * sets the phasename
	 * 
	 * @param phasename
	 *            the phasename to set
	 */
	public void setPhasename(String phasename) {
		// Read in beginDocument and on every target update, so it must be set before the documents
		// it should label.
		this.phasename = phasename;
	}

	/**
	 * sets total paragraph count
	 * 
	 * @param count
	 */
	public void setTotalParagraphCount(int count) {
		// The percentage in speak is current * 100 / total; for example, paragraph 3 of 12 reports
		// 25.
		this.totalParagraphCount = count;
	}

	private void addServerInfos(final String type, final TmRepositoriesProvider provider) throws TmException {
		// Adds one TmServerInfo per connection, combining the server's reported locales, the
		// helper's source and target values, the type label and the connection's display name.
		provider.getConnectionInfos().forEach(conn -> {
			ServerInfo serverInfo = provider.getServerInfo(conn);
			_infos.add(new TmServerInfo(serverInfo.getSourceLocale(), serverInfo.getTargetLocale(),
					setupHelper.getSourceLal(), setupHelper.getTargetLal(), type, conn.createAndSetDisplayName()));
		});
	}

	private boolean canSegmentBeRepetition(XliffSegment segment) {
		// Segments with track changes qualify only when their source is fully inserted; others
		// skip both the repetition lookup and being stored as repetitions.
		return segment.getSource().isFullyInserted() || !segment.getSource().doesContainTrackChangesTags();
	}

	/**
	 * Clears the target segment and sets it to "no translation".
	 */
	private void clearTargetSegment(XliffParagraph paragraph, XliffSegment segment, boolean markForMT, int repscore) {
		// The old target is recorded in the revision builder before it is replaced, so the
		// revision captures what was overwritten.
		getRevisionBuilder().updateAttributes(segment, segment.getTarget());
		segment.updateTarget(XliffHelper.getEmptyContent());

		// -1 marks "no TM configured" (no primary and no secondary) and 0 marks "TMs queried,
		// nothing used"; the baseline and MT are not part of this test.
		int score = ((tm == null) && (secondaryTms.size() == 0)) ? -1 : 0;

		// A fixed user name marks targets emptied by the leverager rather than filled from a TU.
		segment.getTarget().updateUserName("*leverager*");
		segment.getTarget().updateTimestamp(now);
		segment.getTarget().updateScore(score);
		segment.getTarget().updateRepetitionScore(repscore);
		segment.getTarget().updatePhaseName(phasename);
		segment.getTarget().updateState(XliffTargetStateEnum.NEEDS_TRANSLATION);
		segment.getTarget().updateStateQualifier(XliffTargetStateQualifierEnum.NO_MATCH);
		segment.setMarkedForMT(markForMT);
		segment.setEditStatus(XliffSegmentEditStatus.LEVERAGED);
		// The update call commits the target changes before the revision is built from the
		// segment.
		segment.update();

		getRevisionBuilder().setXliffSegment(segment).build();
	}

	private TmRepositoriesProvider connectToBaselineTms(final List<String> urls, Locale source, Locale target)
			throws TmException {
		TmRepositoriesProvider result = null;

		// penalizer configuration for the baseline TM
		PenalizerConfiguration conf = new PenalizerConfiguration();

		conf.setCaseValue(1);
		conf.setNonLiteralValue(1.0);
		conf.setWhitespaceValue(1.0);
		conf.setTagValue(1.0);
		conf.setLocalTmValue(0);
		conf.setRemoteTmValue(0);
		conf.setSecondaryTmValue(0);
		conf.setPrivateTuValue(0);
		conf.setPublicTuValue(0);
		conf.setAlignValue(0);
		conf.setMtValue(0);
		conf.setMultipleTransValue(1);
		conf.setAttributesValue(0);
		conf.setPenalizableAttributesConfiguration(null);
		conf.setGoldenAttributesConfiguration(null);
		conf.setCRCCheckType(PenalizerConfiguration.CRCCheckType.FULL);
		conf.setSingleWordList(null);
		conf.setSingleWordValue(0);
		conf.setAutoCorrectorConfig(null);
		conf.setEnableAutoCorrection(false);
		conf.setEnablePrivateContextTUs(false);
		conf.setEnableMultiTransInContextTUs(false);

		try {
			String message = "Connecting to baseline TM(s) " + ArrayUtils.toString(urls, "(none)");
			LOGGER.debug(message);
			speak(message);
			// Several URLs end up in a single provider, so one connect call covers all baseline
			// servers.
			result = setupHelper.setupTmRepositoriesProvider(urls, source, target, conf);
			result.connect();
			// Server infos are recorded only after connect succeeds.
			addServerInfos("Baseline", result);
			contextMode = true; // if this works, the server must be in context
								// mode
			speak("Using context mode.");
			updateEngineMap(result);
		} catch (TmException ex) {
			String message;

			// When the provider was built, the error names its connections by display name;
			// otherwise a generic message is used.
			if ((result != null) && (result.getConnectionInfos() != null)) {
				List<String> obfuscated = new ArrayList<>();
				result.getConnectionInfos().forEach(info -> obfuscated.add(info.createAndSetDisplayName()));
				message = "TM " + ArrayUtils.toString(obfuscated) + " is unavailable.";
			} else {
				message = "Baseline TM is unavailable.";
			}

			LOGGER.error(message, ex);
			speak(message);
			// Rethrown so initialize fails as a whole when the baseline cannot be reached.
			throw new TmException(message, ex);
		}

		return result;
	}

	/**
	 * Used only when no MT URLs are configured but a custom MT URL is; the provider comes entirely
	 * from the leverage configuration.
	 */
	private TmRepositoriesProvider connectToCustomMt() throws TmException {
		TmRepositoriesProvider result = null;

		try {
			String message = "Connecting to MT system(s) " + ArrayUtils.toString(_leverageConfiguration.getCustomMtUrl(), "(none)");
			LOGGER.debug(message);
			speak(message);
			result = setupHelper.setupCustomMtProvider(_leverageConfiguration);
			// Both MT flags are set before connect, in the same way as connectToMTs.
			result.setMtEnabled(true);
			result.setAlwaysPerformMt(true);
			result.connect();
			updateEngineMap(result); // in memory operation only
		} catch (Exception ex) {
			String message;

			if ((result != null) && (result.getConnectionInfos() != null)) {
				List<String> obfuscated = new ArrayList<>();
				result.getConnectionInfos().forEach(info -> obfuscated.add(info.createAndSetDisplayName()));
				message = "TM " + ArrayUtils.toString(obfuscated) + " is unavailable.";
			} else {
				message = "MT  TM  is unavailable.";
			}

			LOGGER.error(message, ex);
			speak(message);
			throw new TmException(message, ex);
		}

		return result;
	}

	private TmRepositoriesProvider connectToMTs(final List<String> urls, Locale source, Locale target)
			throws TmException {
		TmRepositoriesProvider result = null;

		try {
			String message = "Connecting to MT system(s) " + ArrayUtils.toString(urls, "(none)");
			LOGGER.debug(message);
			speak(message);
			// it could connect to several mt engines
			result = setupHelper.setupTmRepositoriesProvider(urls, source, target,
					_leverageConfiguration.getPenalizerConfiguration());
			// When a custom MT URL is also set, it joins the same provider as an extra connector
			// instead of a separate provider.
			if (StringUtils.isNotEmpty(_leverageConfiguration.getCustomMtUrl())) {
				result.addConnector(SetupHelper.createCustomMtConnectionInfo(_leverageConfiguration));
			}
			result.setMtEnabled(true);
			result.setAlwaysPerformMt(true);
			result.connect();

			updateEngineMap(result);
		} catch (TmException ex) {
			String message;

			if ((result != null) && (result.getConnectionInfos() != null)) {
				List<String> obfuscated = new ArrayList<>();
				result.getConnectionInfos().forEach(info -> obfuscated.add(info.createAndSetDisplayName()));
				message = "TM " + ArrayUtils.toString(obfuscated) + " is unavailable.";
			} else {
				message = "MT  TM  is unavailable.";
			}

			LOGGER.error(message, ex);
			speak(message);
			throw new TmException(message, ex);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		return result;
	}

	private TmRepositoriesProvider connectToSecondaryTm(final String url, Locale source, Locale target)
			throws TmException {
		// The list form of the setup is used for a single URL; only its first provider is
		// connected and returned.
		List<TmRepositoriesProvider> result = null;

		try {
			String message = "Connecting to secondary TM " + url;
			LOGGER.debug(message);
			speak(message);

			result = setupHelper.setupTmRepositoriesProviderList(Arrays.asList(url), source, target,
					_leverageConfiguration.getPenalizerConfiguration());

			TmRepositoriesProvider secondaryTm = result.get(0);

			secondaryTm.connect();
			addServerInfos("Secondary", secondaryTm);

			// The loop only logs each server's context mode; unlike connectToTms, secondary
			// servers never change contextMode.
			List<ServerInfo> infos = secondaryTm.getServerInfos();
			int max = infos.size();

			for (int i = 0; i < max; i++) {
				ServerInfo info = infos.get(i);

				// add some debugging messages
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Secondary TM `" + info.getName() + "' (version " + info.getVersion() + ") is "
							+ (info.isContextMode() ? "" : "NOT ") + "in context mode.");
				} // if
			} // for

			updateEngineMap(secondaryTm); // in memory operation only

			return secondaryTm;
		} catch (TmException ex) {
			String message;

			// If setup produced providers, the error names all their connections; if setup itself
			// failed, a generic message is used.
			if (CollectionUtils.isNotEmpty(result)) {
				List<String> obfuscated = new ArrayList<>();
				for (TmRepositoriesProvider provider : result) {
					provider.getConnectionInfos().forEach(info -> obfuscated.add(info.createAndSetDisplayName()));
				}
				message = "TM " + ArrayUtils.toString(obfuscated) + " is unavailable.";
			} else {
				message = "Secondary TM is unavailable.";
			}

			LOGGER.error(message, ex);
			speak(message);
			throw new TmException(message, ex);
		}
	}

	/**
	 * Several primary URLs end up in one provider, and that provider reports server infos for each
	 * of them.
	 */
	private TmRepositoriesProvider connectToTms(final List<String> urls, Locale source, Locale target)
			throws TmException {
		TmRepositoriesProvider result = null;

		try {
			String message = "Connecting to primary TM(s) " + ArrayUtils.toString(urls, "(none)");
			LOGGER.debug(message);
			speak(message);

			// it could connect to several TMs
			result = setupHelper.setupTmRepositoriesProvider(urls, source, target,
					_leverageConfiguration.getPenalizerConfiguration());
			result.connect();

			// ask only if contextmode not already set by initializeBaselineTm()
			if (!contextMode) {
				CustomAttributeSchema schema = null;
				List<ServerInfo> infos = result.getServerInfos();
				int max = infos.size();

				for (int i = 0; i < max; i++) {
					ServerInfo info = infos.get(i);

					// add some debugging messages
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Primary TM `" + info.getName() + "' (version " + info.getVersion() + ") is "
								+ (info.isContextMode() ? "" : "NOT ") + "in context mode.");
						LOGGER.debug("Primary TM `" + info.getName() + "' schema = " + info.getSchema());
					} // if

					// Context mode turns on if any primary server reports it, while schema keeps
					// the last server's value; for example, with servers [context, plain]
					// contextMode is true and the schema printed is the plain server's.
					contextMode |= info.isContextMode();
					schema = info.getSchema();
				} // for

				if (contextMode) {
					speak("Using context mode.");
					speak("Schema: " + ((schema == null) ? "!!!UNDEFINED!!!" : schema.toString()));
				} // if
			} // if
			// Primary server infos are added after the baseline's, so _infos lists baseline,
			// primary, then secondary.
			addServerInfos("Primary", result);
			updateEngineMap(result); // in memory operation only
		} catch (TmException ex) {
			String message;

			if ((result != null) && (result.getConnectionInfos() != null)) {
				List<String> obfuscated = new ArrayList<>();
				result.getConnectionInfos().forEach(info -> obfuscated.add(info.createAndSetDisplayName()));
				message = "TM " + ArrayUtils.toString(obfuscated) + " is unavailable.";
			} else {
				message = "Primary TM is unavailable.";
			}

			LOGGER.error(message, ex);
			speak(message);
			throw new TmException(message, ex);
		}

		return result;
	}

	/**
	 * Copy source tags into target segment
	 */
	private void copySourceTagsToTargetSegment(XliffParagraph paragraph, XliffSegment segment, boolean isExcluded,
			boolean markForMT, int repscore) {
		XliffTarget oldTarget = segment.getTarget();
		getRevisionBuilder().updateAttributes(segment, oldTarget);
		// The new target holds only the source's tags, with no text; tag revisions are attributed
		// to REVISION_USER at now.
		segment.updateTarget(XliffHelper.cloneContentTagsOnly(segment.getSource(), REVISION_USER, now));

		// Same -1 versus 0 rule as clearTargetSegment.
		int score = ((tm == null) && (secondaryTms.size() == 0)) ? -1 : 0;

		segment.getTarget().updateUserName("*copier*");
		segment.getTarget().updateTimestamp(now);
		segment.getTarget().updateScore(score);
		segment.getTarget().updateRepetitionScore(repscore);
		segment.getTarget().updatePhaseName(phasename);
		// isExcluded marks the segment EXCLUDED instead of NEEDS_TRANSLATION; filterSegments
		// passes true only for ignored segments when propagate-source is on.
		segment.getTarget().updateState(isExcluded ? XliffTargetStateEnum.EXCLUDED : XliffTargetStateEnum.NEEDS_TRANSLATION);
		segment.getTarget().updateStateQualifier(XliffTargetStateQualifierEnum.NO_MATCH);
		segment.setMarkedForMT(markForMT);
		segment.setEditStatus(XliffSegmentEditStatus.LEVERAGED);
		segment.update();

		getRevisionBuilder().setXliffSegment(segment).build();
	}

	/**
	 * Copies the source segments into the target.
	 */
	private void copySourceToTargetSegment(XliffParagraph paragraph, XliffSegment segment, boolean isExcluded,
			boolean markForMT, int repscore) {
		getRevisionBuilder().updateAttributes(segment, segment.getTarget());

		// Sources with track changes keep their revision markup, attributed to REVISION_USER at
		// now; other sources are copied as plain content.
		segment.updateTarget(segment.getSource().doesContainTrackChangesTags()
				? XliffHelper.cloneWithRevisionInfoContent(segment.getSource(), REVISION_USER, now)
				: XliffHelper.cloneContent(segment.getSource()));

		int score = ((tm == null) && (secondaryTms.size() == 0)) ? -1 : 0;

		segment.getTarget().updateUserName("*copier*");
		segment.getTarget().updateTimestamp(now);
		segment.getTarget().updateScore(score);
		segment.getTarget().updateRepetitionScore(repscore);
		segment.getTarget().updatePhaseName(phasename);
		segment.getTarget().updateState(isExcluded ? XliffTargetStateEnum.EXCLUDED : XliffTargetStateEnum.NEEDS_TRANSLATION);
		segment.getTarget().updateStateQualifier(XliffTargetStateQualifierEnum.NO_MATCH);
		segment.setMarkedForMT(markForMT);
		segment.setEditStatus(XliffSegmentEditStatus.LEVERAGED);
		segment.update();

		getRevisionBuilder().setXliffSegment(segment).build();
	}

	private XliffSegment createTmSegment(XliffSegment segment) {
		// Without track changes the segment itself serves as the TM view; no copy is made.
		if (!segment.getSource().doesContainTrackChangesTags()) {
			return segment;
		}

		XliffTmSegment tmSegment;

		// Fully deleted sources use the rejected-changes text, which still contains the deleted
		// words; all others use the accepted-changes text, and a missing target becomes an empty
		// string.
		if (segment.getSource().isFullyDeleted()) {
			String target = Objects.isNull(segment.getTarget()) ? StringUtils.EMPTY
					: segment.getTarget().getRejectedChangesXliffContent();
			tmSegment = new XliffTmSegment(segment.getSource().getRejectedChangesXliffContent(),
					segment.getSourceLocale(), target, segment.getTargetLocale());
		} else {
			String target = Objects.isNull(segment.getTarget()) ? StringUtils.EMPTY
					: segment.getTarget().getAcceptedChangesXliffContent();
			tmSegment = new XliffTmSegment(segment.getSource().getAcceptedChangesXliffContent(),
					segment.getSourceLocale(), target, segment.getTargetLocale());
		}

		// The neighbour checksums are copied over so the TM view carries the same context as the
		// document segment.
		tmSegment.setPreviousMd5Checksum(segment.getPreviousMd5Checksum());
		tmSegment.setNextMd5Checksum(segment.getNextMd5Checksum());

		return tmSegment;
	}

	private void disconnectMT() {
		if (mt != null) {
			mt.disconnect();
			mt = null;
		}
	}

	private void disconnectRepetitionService() {
		try {
			// Failures are logged instead of thrown, so endSession still disconnects the TMs and
			// MT afterwards.
			_repetitionService.disconnect();
		} catch (Throwable ex) {
			LOGGER.error("Cannot close TempTm", ex);
			_repetitionService = null;
		}
	}

	private void disconnectTms() {
		// disconnect and discard the baseline TM.
		if (baselineTm != null) {
			baselineTm.disconnect();
			baselineTm = null;
		}

		// close the master TM
		if (tm != null) {
			tm.disconnect();
			tm = null;
		}

		// close all secondary tms
		for (TmRepositoriesProvider secondaryTm : secondaryTms) {
			secondaryTm.disconnect();
		}

		secondaryTms.clear();
	}

	/**
	 * Returns the segments that still need a TM query, in document order; every other segment is
	 * recorded in result here and may have its target rewritten. The checks run in a fixed order
	 * and the first one that applies decides.
	 */
	private List<XliffSegment> filterSegments(List<XliffSegment> segments, XliffParagraph paragraph, LeverageInfoBean result) {
		List<XliffSegment> querySegments = new ArrayList<>();

		for (XliffSegment segment : segments) {
			XliffTarget existingTarget = segment.getTarget();

			// Counts every visible segment, including those ignored below, so the fuzzy logs'
			// running number covers all of them.
			totalSegmentCount++;

			// Statistics are computed before any rule runs, so ignored segments still contribute
			// their word counts.
			SegmentInfoBean ss = getSegmentStatistics(segment);

			if (isIgnoreLocked(segment)) {
				ss.setIgnored(true);
				result.addIgnoredSegment(ss);
				updateTokenCount(ss, result);
				continue;
			}

			if (isIgnoreByStateQualifier(segment)) {
				ss.setIgnored(true);
				result.addIgnoredSegment(ss);
				updateTokenCount(ss, result);
				continue;
			}

			if (isIgnoreAligned(segment)) {
				ss.setIgnored(true);
				result.addIgnoredSegment(ss);
				updateTokenCount(ss, result);
				continue;
			}

			// A non-empty existing target is either counted as already leveraged at its own score
			// (for example, 85 fuzzy gives priScore 85 and not golden) or, when count-translated
			// is off, counted as ignored.
			if (_leverageConfiguration.isIgnoreTranslated() && hasTranslation(existingTarget)) {
				if (_leverageConfiguration.isCountTranslated()) {
					XliffTargetStateQualifierEnum existingState = existingTarget.getStateQualifier();
					int existingScore = existingTarget.getScore().getValue();

					// An existing in-context or golden qualifier is carried into both golden flags
					// so the statistics keep that match class.
					if (XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH.equals(existingState)
							|| XliffTargetStateQualifierEnum.GOLDEN_MATCH.equals(existingState)) {
						ss.setPriGolden(true);
						ss.setPriSecGolden(true);
					}
					ss.setPriLeveragable(true);
					ss.setPriSecLeveragable(true);
					ss.setPriScore(existingScore);
					ss.setPriSecScore(existingScore);
					ss.setSecondary(false);
					ss.setMtMatch(false);

					result.addUniqueSegment(ss);
				} else {
					ss.setIgnored(true);
					result.addIgnoredSegment(ss);
				}
				updateTokenCount(ss, result);
				continue;
			}

			// Existing targets scored exactly 100 go through the same count-or-ignore choice as
			// translated targets; 99 still goes to the TM.
			if (this.ignoreExact(existingTarget)) {
				if (_leverageConfiguration.isCountTranslated()) {
					XliffTargetStateQualifierEnum existingState = existingTarget.getStateQualifier();
					int existingScore = existingTarget.getScore().getValue();

					if (XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH.equals(existingState)
							|| XliffTargetStateQualifierEnum.GOLDEN_MATCH.equals(existingState)) {
						ss.setPriGolden(true);
						ss.setPriSecGolden(true);
					}
					ss.setPriLeveragable(true);
					ss.setPriSecLeveragable(true);
					ss.setPriScore(existingScore);
					ss.setPriSecScore(existingScore);
					ss.setSecondary(false);
					ss.setMtMatch(false);

					result.addUniqueSegment(ss);
				} else {
					ss.setIgnored(true);
					result.addIgnoredSegment(ss);
				}
				updateTokenCount(ss, result);
				continue;
			}

			// Only targets with score 100 and an IN_CONTEXT_MATCH qualifier fall here; an exact
			// match without context continues.
			if (this.isIgnoreContext(existingTarget)) {
				ss.setIgnored(true);
				result.addIgnoredSegment(ss);
				updateTokenCount(ss, result);
				continue;
			}

			// Propagate-always copies the source into every remaining segment, counts it as unique
			// and skips the query; unlike the ignore path below, this does not check doLeverage.
			if (_leverageConfiguration.isPropagateAlways()) {
				result.addUniqueSegment(ss);
				copySourceToTargetSegment(paragraph, segment, false, false, 0);
				updateTokenCount(ss, result);
				continue;
			}

			boolean shouldIgnore = false;

			// Old word-count rules: ignore a segment that is not leveragable, or that fails the
			// single-byte check when single-byte ignoring is on.
			if (!_newWordCountTokenEnabled && (!AnalysisHelper.isLeveragableSegment(leverageSupport, segment)
					|| (_leverageConfiguration.isIgnoreSingleByte()
							&& !AnalysisHelper.isLeveragableJapanese(leverageSupport, segment, sourceLocale)))) {
				shouldIgnore = true;
			}

			// New word count strategy will need to analyze single byte token text
			if (_newWordCountTokenEnabled) {
				// The single-byte check applies under both rule sets; the token rule below is
				// added only under the new one.
				if (_leverageConfiguration.isIgnoreSingleByte()
						&& !AnalysisHelper.isLeveragableJapanese(leverageSupport, segment, sourceLocale)) {
					shouldIgnore = true;
				}

				// Ignore token unless "Leverage Tokens" is enabled and token is "Countable"
				if (ss.isToken() && (!_leverageConfiguration.isDoLeverageToken() || !CollectionUtils.containsAny(
						ss.getSegmentTokens(), _leverageConfiguration.getCountableTokens()))) {
					shouldIgnore = true;
				}
			}

			// Ignored segments can still get a source copy when leveraging is on: propagate-source
			// marks them EXCLUDED, while non-token numbers and copy-source tokens are copied as
			// NEEDS_TRANSLATION; otherwise the target is left untouched.
			if (shouldIgnore) {
				ss.setIgnored(true);
				result.addIgnoredSegment(ss);
				if (_leverageConfiguration.isDoLeverage()) {
					if (_leverageConfiguration.isPropagateSource()) {
						copySourceToTargetSegment(paragraph, segment, true, false, 0);
					} else if (!ss.isToken() && _leverageConfiguration.isPropagateUnleveragedNumbers()
							&& AnalysisHelper.isWFCNumber(leverageSupport, segment)) {
						copySourceToTargetSegment(paragraph, segment, false, false, 0);
					} else if (ss.isToken() && !_leverageConfiguration.isPropagateUnleveragedNumbers()
							&& CollectionUtils.containsAny(ss.getSegmentTokens(),
									_leverageConfiguration.getCopySourceTokens())) {
						copySourceToTargetSegment(paragraph, segment, false, false, 0);
					}
				}
				updateTokenCount(ss, result);
			} else {
				// Only segments that pass every rule go into the batch sent to the TMs.
				querySegments.add(segment);
			}
		}

		return querySegments;
	}

	private CRCProcessor getCrcProcessor() {
		return _crcProcessor;
	}

	private String getDocumentDataType() {
		return _documentDatatype;
	}

	private int getEngineId(final XliffTmSegment match) {
		// Connection names that updateEngineMap never saw map to engine number 0.
		XliffTargetEngine engine = engineMap.get(match.getTmName());
		if (engine != null) {
			return engine.getNumber();
		}
		return 0;
	}

	private HiddenSegmentsFilter getHiddenSegmentsFilter() {
		return _hiddenSegmentsFilter;
	}

	private SegmentRevisionBuilder getRevisionBuilder() {
		return _revisionBuilder;
	}

	private SegmentInfoBean getSegmentStatistics(XliffSegment segment) {
		SegmentInfoBean result = new SegmentInfoBean();
		// Counting uses the TM view, so track-changes segments are counted by their accepted or
		// rejected text.
		WordCountInfoBean info = wordcounter.count(createTmSegment(segment));

		result.setTagCount(info.getTagCount());
		result.setCharCount(info.getCharCount());
		result.setFarEastCharCount(info.getFarEastCharCount());
		result.setWordCount(info.getWordCount());
		result.setWordNumericCount(info.getWordNumericCount());
		result.setWordAlphaNumericCount(info.getWordAlphaNumericCount());
		result.setNonWordCount(info.getNonWordCount());
		// A segment counts as a token whenever the word counter returns any tokens for it.
		result.setToken(CollectionUtils.isNotEmpty(info.getSegmentTokens()));
		result.setSegmentTokens(info.getSegmentTokens());

		return result;
	}

	private boolean hasTranslation(XliffTarget target) {
		if (target == null) {
			return false;
		}

		// Text including whitespace is tested with isNotEmpty, so a whitespace-only target counts
		// as translated.
		String text = target.getTextWithWhite();

		return StringUtils.isNotEmpty(text);
	}

	private boolean ignoreExact(final XliffTarget existingTarget) {
		// Applies only when the option is on and the existing score is exactly 100.
		return _leverageConfiguration.isIgnoreTranslatedExacts() && (existingTarget != null)
				&& (existingTarget.getScore().getValue() == 100);
	}

	private void initializeBaselineTm(List<String> urls, Locale source, Locale target) throws TmException {
		// Only the first URL decides: an empty first entry means no baseline, even if later
		// entries are filled.
		if (CollectionUtils.isEmpty(urls) || StringUtils.isEmpty(urls.get(0))) {
			// no baseline is specified
			return;
		}

		baselineTm = connectToBaselineTms(urls, source, target);
	}

	private void initializeMt(List<String> urls, Locale source, Locale target) throws TmException {
		// An existing MT connection is kept; the provider is not replaced.
		if (mt != null) {
			return;
		}

		if (CollectionUtils.isEmpty(urls) && StringUtils.isEmpty(_leverageConfiguration.getCustomMtUrl())) {
			return; // nothing to connect
		}

		// The URL list takes precedence; when it is present, connectToMTs also folds in the custom
		// MT URL.
		if (CollectionUtils.isNotEmpty(urls)) {
			mt = connectToMTs(urls, source, target);
		} else if (StringUtils.isNotEmpty(_leverageConfiguration.getCustomMtUrl())) {
			mt = connectToCustomMt();
		}
	}

	private void initializeRepetitionService(final Locale source, final Locale target,
			final Configuration config) {
		try {
			_repetitionService = new RepetitionServiceFactory().createService(config, source, target,
					_leverageConfiguration);
		} catch (TmException ex) {
			// Failures are wrapped unchecked; initialize's Throwable handler turns them into
			// InitializeException.
			throw new RuntimeException(ex);
		}
	}

	private void initializeSecondaryTms(List<String> urls, Locale source, Locale target) throws TmException {
		if (CollectionUtils.isEmpty(urls) || StringUtils.isEmpty(urls.get(0))) {
			// no secondary TM is specified
			return;
		}

		// Blank entries after the first are skipped; every other URL gets its own provider, and
		// one failed connection aborts initialize.
		for (String url : urls) {
			if (StringUtils.isBlank(url)) {
				continue;
			}
			secondaryTms.add(connectToSecondaryTm(url, source, target));
		}
	}

	private void initializeTm(List<String> urls, Locale source, Locale target) throws TmException {
		// No URLs leaves tm null, and leverageSegments then returns null for every primary query.
		if (CollectionUtils.isEmpty(urls)) {
			return;
		}

		tm = connectToTms(urls, source, target);
	}

	private boolean isBetterMatch(XliffTmSegment secondMatch, XliffTmSegment match) {
		// A missing current match always loses and a missing candidate never wins; otherwise only
		// a strictly higher score wins, so 90 against 90 keeps the earlier match.
		if (match == null) {
			return true;
		}
		if (secondMatch == null) {
			return false;
		}

		return secondMatch.getTarget().getScore().getValue() > match.getTarget().getScore().getValue();
	}

	private boolean isIgnoreAligned(XliffSegment segment) {
		// Needs the option, a target and a qualifier; only the ALIGNED qualifier is ignored.
		if (_leverageConfiguration.isIgnoreAligned() && Objects.nonNull(segment.getTarget())
				&& Objects.nonNull(segment.getTarget().getStateQualifier())) {

			return segment.getTarget().getStateQualifier().equals(XliffTargetStateQualifierEnum.ALIGNED);
		}

		return false;
	}

	private boolean isIgnoreByStateQualifier(XliffSegment segment) {
		// Checked only when leveraging is on and the configured qualifier set is non-empty; a
		// segment without a target or qualifier is never ignored here.
		if (_leverageConfiguration.isDoLeverage()
				&& CollectionUtils.isNotEmpty(_leverageConfiguration.getIgnoreTUsWithStateQualifier())) {
			XliffTargetStateQualifierEnum currentQualifier = null;
			if ((segment.getTarget() != null) && (segment.getTarget().getStateQualifier() != null)) {
				currentQualifier = segment.getTarget().getStateQualifier();
			}

			return (currentQualifier != null) ? _leverageConfiguration.getIgnoreTUsWithStateQualifier()
					.contains(currentQualifier)
							: false;
		}

		return false;
	}

	private boolean isIgnoreContext(XliffTarget existingTarget) {
		if (_leverageConfiguration.isIgnoreTranslatedContext()) {
			// Unlike ignoreExact, this guards against a null score before comparing.
			return (existingTarget != null) && (existingTarget.getScore() != null)
					&& (existingTarget.getScore().getValue() == 100)
					&& XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH.equals(existingTarget.getStateQualifier());
		}

		return false;
	}

	private boolean isIgnoreLocked(XliffSegment segment) {
		return _leverageConfiguration.isIgnoreLocked() && segment.isLocked();
	}

	private boolean isUpgradableMatch(XliffTmSegment match) {
		// An exact score of 100 is never upgraded by a secondary TM.
		int score = match.getTarget().getScore().getValue();
		if (score == 100) {
			return false;
		}

		List<FuzzyBandDescriptor> bands = _leverageConfiguration.getFuzzyBandsDescriptor().getFuzzyBands();

		// do not upgrade locked fuzzy-band match
		for (FuzzyBandDescriptor band : bands) {
			if ((band.getMin() <= score) && (score <= band.getMax()) && band.isLocked()) {
				return false;
			}
		}
		return true;
	}

	private boolean isValidMatch(final XliffSegment segment, final XliffTmSegment match) {
		// Context matches and fully inserted sources skip the attribute comparison.
		if (match.isContextMatch() || segment.getSource().isFullyInserted()) {
			return true;
		}

		if (segment.getSource().isFullyInserted()) {
			return true; // no attributes for inserted paragraphs
		}

		// The populator is refreshed from this segment just before its attributes are read.
		_populateAttributesPopulator.populateAttributes(segment);
		Map<String, String> populateAttributes = _populateAttributesPopulator.getPopulateAttributes();

		// When no attributes are required, every match is valid.
		if (MapUtils.isEmpty(populateAttributes)) {
			return true;
		}

		// Attributes are required but the TU has none, so the match cannot satisfy them.
		if (MapUtils.isEmpty(match.getAttributeMap())) {
			return false;
		}

		Map<String, String> tuAttributes = match.getAttributeMap();

		// Every required attribute must be present with an equal value, while extra TU attributes
		// are allowed; {a=1} accepts {a=1,b=2} and rejects {a=2}.
		for (Map.Entry<String, String> entry : populateAttributes.entrySet()) {
			// map should contain the attribute of TUV and be equal to the
			// expected one
			if (!tuAttributes.containsKey(entry.getKey())
					|| !tuAttributes.get(entry.getKey()).equals(entry.getValue())) {
				return false;
			}
		}

		return true;
	}

	private XliffTmSegment leverageSegment(final TmRepositoriesProvider tm, final List<TmRepositoriesProvider> secondaryTms,
			final XliffSegment segment) {
		// Primary first, then each secondary in list order while there is no match or the match
		// can still be upgraded.
		XliffTmSegment match = leverageSegment(tm, segment);

		int i = 0;
		int max = secondaryTms.size();

		while ((match == null || isUpgradableMatch(match)) && (i < max)) {
			XliffTmSegment secondMatch = leverageSegment(secondaryTms.get(i++), segment);
			if (isBetterMatch(secondMatch, match)) {
				match = secondMatch;
			}
		}

		return match;
	}

	private XliffTmSegment leverageSegment(final TmRepositoriesProvider tm, final XliffSegment segment) {
		// A missing provider yields no match instead of an error.
		if (tm == null) {
			return null;
		}
		try {
			return leverageSegmentInternal(tm, segment);
		} catch (TmIoException ex) {
			try {
				tm.reconnect();
				return leverageSegmentInternal(tm, segment);
			} catch (Throwable ex1) {
				String message = "TM connection lost and reconnection failed.";
				throw new RuntimeException(message, ex1);
			}
		}
	}

	private XliffTmSegment leverageSegmentFromMT(final TmRepositoriesProvider mt, final XliffSegment segment) {
		// Same single reconnect-and-retry rule as the TM lookup.
		if (mt == null) {
			return null;
		}
		try {
			return leverageSegmentFromMTInternal(mt, segment);
		} catch (TmIoException ex) {
			try {
				mt.reconnect();
				return leverageSegmentFromMTInternal(mt, segment);
			} catch (Throwable ex1) {
				String message = "MT connection lost and reconnection failed.";
				throw new RuntimeException(message, ex1);
			}
		}
	}

	private XliffTmSegment leverageSegmentFromMTInternal(final TmRepositoriesProvider mt, final XliffSegment segment)
			throws TmIoException {
		try {
			try {
				// The query is built like a TM query, but no project-TM, no-match or debug logs
				// are written for MT results.
				TmQuery query = new TmQuery(createTmSegment(segment));

				query.setMaxResults(_leverageConfiguration.getMaxResults());
				query.setFuzzyThreshold(_leverageConfiguration.getFuzzyThreshold());

				_leverageAttributesPopulator.populateAttributes(segment, this.getDocumentDataType());

				query.setAttributeMap(_leverageAttributesPopulator.getQueryAttributes());
				query.setPenalizationAttributeMap(_leverageAttributesPopulator.getPenalizationAttributes());
				query.setClientPrioritizationAttributes(_leverageAttributesPopulator.getClientPrioritizationAttributes());
				query.setSourceAcceptLocale(sourceLocale);
				query.setTargetAcceptLocale(targetLocale);
				query.setDocumentDatatype(this.getDocumentDataType());

				// Only the first result is used; an empty list means the MT returned nothing.
				List<XliffTmSegment> matches = mt.search(query);

				if (matches.size() <= 0) {
					return null;
				}

				return matches.get(0);
			} catch (TmMultiException ex) {
				// If throwRealException returns without throwing, control falls through to the
				// final return null.
				ex.throwRealException();
			}
		} catch (TmIoException ex) {
			throw ex;
		} catch (Throwable ex) {
			LOGGER.error("MT error for " + segment.getSource().getXliffContent(), ex);
			throw new RuntimeException(
					"leverageSegment: " + ex.getMessage() + "\nSegment=" + segment.getSource().getXliffContent(), ex);
		}

		return null;
	}

	private XliffTmSegment leverageSegmentInternal(final TmRepositoriesProvider tm, final XliffSegment segment)
			throws TmIoException {
		try {
			try {
				TmQuery query = new TmQuery(createTmSegment(segment));

				// Unlike the batch query, the fuzzy threshold here does not raise to 100 for fully
				// deleted sources.
				query.setDocumentDatatype(this.getDocumentDataType());
				query.setMaxResults(_leverageConfiguration.getMaxResults());
				query.setFuzzyThreshold(_leverageConfiguration.getFuzzyThreshold());

				_leverageAttributesPopulator.populateAttributes(segment, this.getDocumentDataType());

				query.setAttributeMap(_leverageAttributesPopulator.getQueryAttributes());
				query.setPenalizationAttributeMap(_leverageAttributesPopulator.getPenalizationAttributes());
				query.setClientPrioritizationAttributes(_leverageAttributesPopulator.getClientPrioritizationAttributes());
				query.setSourceAcceptLocale(sourceLocale);
				query.setTargetAcceptLocale(targetLocale);

				List<XliffTmSegment> matches = tm.search(query);

				// An empty result is written to the no-match log with the attributes the query
				// used.
				if (matches.size() <= 0) {
					writeNoMatchLog(segment, _leverageAttributesPopulator.getQueryAttributes());
					return null;
				}

				// The provider's first result is taken as the best match; the provider's ordering
				// decides.
				XliffTmSegment bestMatch = matches.get(0);

				// Project TM files receive up to five results for every query that found anything,
				// exact or fuzzy.
				writeProjectTM(matches);

				// Only results below 100 are written to the debug fuzzy log.
				if (bestMatch.getTarget().getScore().getValue() < 100) {
					writeDebugFuzzyLog(segment, matches, _leverageAttributesPopulator.getQueryAttributes());
				}

				return bestMatch;
			} catch (TmMultiException ex) {
				ex.throwRealException();
			}
		} catch (TmIoException ex) {
			throw ex;
		} catch (Throwable ex) {
			LOGGER.error("leverage error for " + segment.getSource().getXliffContent(), ex);
			throw new RuntimeException(
					"leverageSegment: " + ex.getMessage() + "\nSegment=" + segment.getSource().getXliffContent(), ex);
		}

		return null;
	}

	/**
	 * Returns one pair per input segment: left holds the baseline context match or the primary
	 * match, and right holds a secondary match only when it beat the primary. Empty input yields
	 * null.
	 */
	private List<ObjectPair<XliffTmSegment, XliffTmSegment>> leverageSegments(final TmRepositoriesProvider baselineTm,
			final TmRepositoriesProvider tm, final List<TmRepositoriesProvider> secondaryTms, final List<XliffSegment> segments) {
		if (CollectionUtils.isEmpty(segments)) {
			return null;
		}

		// The baseline is queried first for the whole batch; with no baseline connection this
		// returns null.
		List<XliffTmSegment> baselineMatches = leverageSegments(baselineTm, segments);

		if (baselineMatches != null) {
			boolean baselineMatched = true;
			int max = baselineMatches.size();

			for (int i = 0; i < max; i++) {
				XliffTmSegment baselineMatch = baselineMatches.get(i);

				// Anything short of a context match is discarded; for example, [context, fuzzy,
				// none] becomes [context, null, null] and baselineMatched is false.
				if ((baselineMatch == null) || !baselineMatch.isContextMatch()) {
					baselineMatched = false;
					baselineMatches.set(i, null); // make sure loser matches are
													// nil
				}
			}

			// When every segment has a baseline context match, the primary and secondary TMs are
			// not queried at all.
			if (baselineMatched) {
				List<ObjectPair<XliffTmSegment, XliffTmSegment>> result = new ArrayList<>();
				int max1 = baselineMatches.size();

				for (int i = 0; i < max1; i++) {
					result.add(new ObjectPair<XliffTmSegment, XliffTmSegment>(baselineMatches.get(i), null));
				}

				return result;
			}
		} else {
			// Without a baseline, a list of nulls makes every segment go on to the primary query
			// below.
			baselineMatches = new ArrayList<>();

			int max = segments.size();

			for (int i = 0; i < max; i++) {
				baselineMatches.add(null);
			}
		}

		List<XliffSegment> newSegments = new ArrayList<>(segments.size());

		// Only segments without a baseline context match are sent to the primary TM.
		for (int i = 0, max = baselineMatches.size(); i < max; i++) {
			if (baselineMatches.get(i) == null) {
				newSegments.add(segments.get(i));
			}
		}

		List<XliffTmSegment> matches = leverageSegments(tm, newSegments);

		// Without a primary TM the pairs hold only baseline results, and secondaries are not
		// consulted on this path.
		if (matches == null) {
			List<ObjectPair<XliffTmSegment, XliffTmSegment>> result = new ArrayList<>();
			int max1 = baselineMatches.size();

			for (int i = 0; i < max1; i++) {
				result.add(new ObjectPair<XliffTmSegment, XliffTmSegment>(baselineMatches.get(i), null));
			}

			return result;
		}

		List<ObjectPair<XliffTmSegment, XliffTmSegment>> result = new ArrayList<>();
		// queryCnt walks newSegments and matches in step with the null slots of baselineMatches,
		// keeping the results aligned with the original order.
		int queryCnt = 0;
		int max1 = baselineMatches.size();

		for (int i = 0; i < max1; i++) {
			XliffTmSegment baselineMatch = baselineMatches.get(i);

			if (baselineMatch == null) {
				XliffSegment segment = newSegments.get(queryCnt);
				XliffTmSegment match = matches.get(queryCnt);
				XliffTmSegment bestMatch = match;
				boolean found = false;

				// Secondaries are tried in order until one gives a score of 100 or a score in a
				// locked band; each candidate must strictly beat the best so far.
				for (int k = 0, maxk = secondaryTms.size(); (bestMatch == null || isUpgradableMatch(bestMatch))
						&& (k < maxk); /* no increment */) {
					XliffTmSegment secondMatch = leverageSegment(secondaryTms.get(k++), segment);

					if (secondMatch != null) {
						// Flagging the match as secondary lets later code tell where it came from.
						secondMatch.setSecondary(true);
					}

					if (isBetterMatch(secondMatch, bestMatch)) {
						bestMatch = secondMatch;
						found = true;
					}
				}

				// Left always keeps the primary result, which may be null; right is null unless
				// some secondary strictly beat it.
				result.add(new ObjectPair<XliffTmSegment, XliffTmSegment>(match, (found) ? bestMatch : null));
				queryCnt++;
			} else {
				result.add(new ObjectPair<XliffTmSegment, XliffTmSegment>(baselineMatch, null));
			}
		}

		return result;
	}

	private List<XliffTmSegment> leverageSegments(final TmRepositoriesProvider tm, final List<XliffSegment> segments) {
		// Same single reconnect-and-retry rule as the single-segment lookup.
		if (tm == null) {
			return null;
		}
		try {
			return leverageSegmentsInternal(tm, segments);
		} catch (TmIoException ex) {
			try {
				tm.reconnect();
				return leverageSegmentsInternal(tm, segments);
			} catch (Throwable ex1) {
				String message = "TM connection lost and reconnection failed.";
				throw new RuntimeException(message, ex1);
			}
		}
	}

	private List<XliffTmSegment> leverageSegmentsInternal(final TmRepositoriesProvider tm, final List<XliffSegment> segments)
			throws TmIoException {
		List<XliffTmSegment> results = new ArrayList<>();
		try {
			try {
				ArrayList<TmQuery> queries = new ArrayList<>();

				for (int i = 0, max = segments.size(); i < max; i++) {
					XliffSegment segment = segments.get(i);
					TmQuery query = new TmQuery(createTmSegment(segment));

					query.setMaxResults(_leverageConfiguration.getMaxResults());
					// Fully deleted sources demand threshold 100, so only exact matches come back
					// for them.
					query.setFuzzyThreshold(segment.getSource().isFullyDeleted() ? 100
							: _leverageConfiguration.getFuzzyThreshold());

					// The populator holds one segment's attributes at a time, so they are copied
					// into the query immediately.
					_leverageAttributesPopulator.populateAttributes(segment, this.getDocumentDataType());

					query.setAttributeMap(_leverageAttributesPopulator.getQueryAttributes());
					query.setPenalizationAttributeMap(_leverageAttributesPopulator.getPenalizationAttributes());
					query.setClientPrioritizationAttributes(_leverageAttributesPopulator.getClientPrioritizationAttributes());
					query.setSourceAcceptLocale(sourceLocale);
					query.setTargetAcceptLocale(targetLocale);
					query.setDocumentDatatype(this.getDocumentDataType());
					queries.add(query);
				}

				// One batched search; result list i belongs to query i and segment i.
				List<List<XliffTmSegment>> allMatches = tm.search(queries);
				int max1 = allMatches.size();

				for (int i = 0; i < max1; i++) {
					List<XliffTmSegment> matches = allMatches.get(i);

					if (matches.size() > 0) {
						XliffTmSegment bestMatch = matches.get(0);

						writeProjectTM(matches);

						if (bestMatch.getTarget().getScore().getValue() < 100) {
							// The query's own attribute map is logged, because by now the
							// populator holds the attributes of the last segment in the batch.
							writeDebugFuzzyLog(segments.get(i), matches, queries.get(i).getAttributeMap());
						}

						results.add(bestMatch);
					} else {
						// A null placeholder keeps the results index-aligned with segments.
						writeNoMatchLog(segments.get(i), queries.get(i).getAttributeMap());
						results.add(null);
					}
				}
			} catch (TmMultiException ex) {
				ex.throwRealException();
			}
		} catch (TmIoException ex) {
			throw ex;
		} catch (Throwable ex) {
			LOGGER.error("batch leverage error in " + segments.size() + " segments starting at "
					+ segments.get(0).getSource().getXliffContent(), ex);
			throw new RuntimeException("leverageSegments: " + ex.getMessage() + "\n" + segments.size()
					+ " segments starting with " + segments.get(0).getSource().getXliffContent(), ex);
		}

		return results;
	}

	private LeverageInfoBean processInternal(XliffParagraphHolder paragraphHolder) throws TmException {
		// The counter is incremented before speak so the percentage includes the paragraph now
		// being processed.
		currentParagraphCount++;

		speak("");

		XliffParagraph paragraph = paragraphHolder.getParagraph();
		LeverageInfoBean result = new LeverageInfoBean(_leverageConfiguration.getFuzzyBandsDescriptor());
		// Fuzzy repetitions are reported when the minimum repetition score is below 100, for
		// example 75.
		result.setHasFuzzyRepetitions(_leverageConfiguration.getFuzzyRepetitionMinScore() < 100);

		// Each result bean carries the display names, locales, counting strategy and server infos,
		// even for an empty paragraph.
		result.setTmUrl(setupHelper.getConnectionDisplayNames(_leverageConfiguration.getTmLogin(),
				sourceLocale, targetLocale));
		result.setSecondaryTmUrls(setupHelper.getConnectionDisplayNames(_leverageConfiguration.getSecondaryTmLogins(),
				sourceLocale, targetLocale));
		result.setSourceLocale(sourceLocale);
		result.setTargetLocale(targetLocale);
		result.setWordcountingStrategy(wordcounter.getStrategy().getType());
		result.setTmServerInfos(_infos);

		// An empty paragraph returns the header-only bean without touching CRCs, the filter or the
		// TMs.
		if (paragraph.isEmpty()) {
			return result;
		}

		List<XliffSegment> segments = XliffHelper.getSegmentsAsList(paragraph);

		// CRCs, datatype and length checks cover all segments before hidden ones are removed; an
		// oversized source aborts the whole paragraph.
		setCRCsAndValidateSegmentLength(segments, paragraph, paragraphHolder);

		segments = getHiddenSegmentsFilter().filterHiddenSegments(segments);

		// filterSegments has already recorded statistics for every segment that does not come back
		// in the batch.
		List<XliffSegment> batch = filterSegments(segments, paragraph, result);

		// The pairs come back index-aligned with batch.
		List<ObjectPair<XliffTmSegment, XliffTmSegment>> bestMatches = leverageSegments(baselineTm, tm, secondaryTms,
				batch);

		// Starts at -1 and advances once per batch segment, so it indexes the pair for segment i.
		int nextMatch = -1; // index into bestMatches

		for (int i = 0; i < batch.size(); i++) {
			XliffSegment segment = batch.get(i);
			// Statistics are computed again here for the batch segment; filterSegments did not
			// pass its beans on.
			SegmentInfoBean ss = getSegmentStatistics(segment);

			if (segment.getSource().isFullyDeleted()) {
				result.incrementFullyDeleted();
			}

			String filename = this.currentDocument;
			String segid = segment.getId();

			if (batch.contains(segment)) {
				nextMatch++;
			}

			RepetitionInfo info = null; // contains exact repetition info
			RepetitionInfo repsInfo = null; // contains fuzzy repetition info
			RepetitionInfo infoMain = null;

			// Repetition lookups use the TM view and are skipped for segments that cannot be
			// repetitions.
			if (canSegmentBeRepetition(segment)) {
				infoMain = _repetitionService.getRepetitionInfo(createTmSegment(segment));
			}
			// A stored score of 100 counts as an exact repetition, and scores at or above the
			// fuzzy minimum count as fuzzy; with minimum 75, a score of 80 is fuzzy and 70 is
			// neither.
			if (infoMain != null) {
				if (infoMain.getSegment().getTarget().getScore().getValue() == 100) {
					info = infoMain;
				} else if (infoMain.getSegment().getTarget()
						.getScore().getValue() >= _leverageConfiguration.getFuzzyRepetitionMinScore()) {
					repsInfo = infoMain;
				}
			}

			boolean markForMT = false;

			// Only exact repetitions set the segment's repetition flag.
			if (info != null) {
				segment.updateRepetition(true);
			} else {
				segment.updateRepetition(false);
			}

			// bestMatches is null only for an empty batch, in which case this loop does not run.
			ObjectPair<XliffTmSegment, XliffTmSegment> matchPair = (bestMatches == null) ? null
					: bestMatches.get(nextMatch);
			boolean isCorrectableFuzzyRepetition = false;

			// This branch needs at least one match; otherwise the else branch treats the segment
			// as unmatched.
			if ((matchPair != null) && ((matchPair.getLeft() != null) || matchPair.getRight() != null)) {
				XliffTmSegment primary = matchPair.getLeft();
				XliffTmSegment secondary = matchPair.getRight();
				boolean updateSuccess = true;

				XliffTmSegment bestMatch = null;

				XliffTarget target = null;
				int priScore = 0;
				int priSecScore = 0;
				boolean isPriLeveragable = false;
				boolean isPriSecLeveragable = false;
				boolean isPriGolden = false;
				boolean isPriSecGolden = false;
				boolean isSecondary = false;
				boolean isMtMatch = false;
				boolean isContextMatch = false;
				int engine = 0;

				if (primary != null) {
					// A token segment uses the token minimum: below it both scores drop to 0 with
					// no target, and at or above it the match must still pass isValidMatch.
					if (ss.isToken()) {
						target = primary.getTarget();
						priSecScore = priScore = target.getScore().getValue();
						if (priScore < _leverageConfiguration.getLeverageTokenMinScore()) {
							priSecScore = priScore = 0;
							target = null;
						} else if (isValidMatch(segment, primary)) {
							engine = getEngineId(primary);
							isPriSecGolden = (primary.getEvaluation() != null) && primary.getEvaluation().isGoldenTu();
							isPriGolden = isPriSecGolden;
							bestMatch = primary;
							isPriSecLeveragable = true;
							isPriLeveragable = true;
						}
					} else {
						// For ordinary segments the scores are recorded even when the match falls
						// below the leverage minimum; only bestMatch and the leveragable flags
						// depend on that minimum.
						target = primary.getTarget();
						engine = getEngineId(primary);
						priSecScore = priScore = target.getScore().getValue();
						isPriSecGolden = (primary.getEvaluation() != null) && primary.getEvaluation().isGoldenTu();
						isPriGolden = isPriSecGolden;

						if ((priScore >= _leverageConfiguration.getLeverageMinScore())
								&& isValidMatch(segment, primary)) {
							bestMatch = primary;
							isPriSecLeveragable = true;
							isPriLeveragable = true;
						}
					}
				}

				// A secondary match overrides target, engine and the combined golden flag;
				// priScore keeps the primary value and priSecScore takes the secondary one.
				if (secondary != null) {
					if (ss.isToken()) {
						target = secondary.getTarget();
						priSecScore = target.getScore().getValue();
						// A token secondary below the minimum falls back to the primary's score
						// and target.
						if (priSecScore < _leverageConfiguration.getLeverageTokenMinScore()) {
							priSecScore = priScore;
							target = (bestMatch != null) ? bestMatch.getTarget() : null;
						} else if (isValidMatch(segment, secondary)) {
							engine = getEngineId(secondary);
							isPriSecGolden = (secondary.getEvaluation() != null) && secondary.getEvaluation().isGoldenTu();
							isSecondary = true;
							bestMatch = secondary;
							isPriSecLeveragable = true;
						}
					} else {
						target = secondary.getTarget();
						engine = getEngineId(secondary);
						priSecScore = target.getScore().getValue();
						isPriSecGolden = (secondary.getEvaluation() != null) && secondary.getEvaluation().isGoldenTu();
						isSecondary = true;

						if ((priSecScore >= _leverageConfiguration.getLeverageMinScore())
								&& isValidMatch(segment, secondary)) {
							bestMatch = secondary;
							isPriSecLeveragable = true;
						}
					}
				}

				// A zero in either column means no usable match there, so the repetition score is
				// recorded for that column; for example, primary 0 and secondary 88 sets only
				// priFuzzyRepScore.
				if ((priScore == 0) || (priSecScore == 0)) {
					writeFuzzyRepsLog(totalSegmentCount, segment, repsInfo);

					int fuzzyRepScore = 0;

					if (info != null) {
						fuzzyRepScore = info.getSegment().getTarget().getScore().getValue();
					} else if (repsInfo != null) {
						fuzzyRepScore = repsInfo.getSegment().getTarget().getScore().getValue();
					}

					if (priScore == 0) {
						ss.setPriFuzzyRepScore(fuzzyRepScore);
					}
					if (priSecScore == 0) {
						ss.setPriSecFuzzyRepScore(fuzzyRepScore);
					}
					// A repetition score of 100 makes the segment count as a repetition in the
					// statistics below.
					if (fuzzyRepScore == 100) {
						isCorrectableFuzzyRepetition = true;
					}
				}

				// No leveragable match: the segment is marked for MT only when the MT minimum
				// score is positive.
				if (bestMatch == null) {
					markForMT = _leverageConfiguration.getLeverageMtMinScore() > 0;

					// Storing the unmatched segment lets later identical segments in the session
					// be found as repetitions.
					if (info == null && canSegmentBeRepetition(segment)) {
						_repetitionService.add(createTmSegment(segment), null, false, filename, segid);
					}

					// The fallbacks are tried in order and the first that applies wins; when none
					// applies and keep-original is set, the old target stays.
					if (_leverageConfiguration.isDoLeverage()) {
						if (segment.getSource().isFullyDeleted()) {
							copySourceToTargetSegment(paragraph, segment, false, false, 0);
						} else if (segment.getSource().isFullyInserted()) {
							copySourceTagsToTargetSegment(paragraph, segment, false, false, 0);
						} else if (_leverageConfiguration.isPopulateFromMT()) {
							updateTargetSegmentFromMT(paragraph, segment);
						} else if (_leverageConfiguration.isPropagateUnleveraged()) {
							copySourceToTargetSegment(paragraph, segment, false, markForMT, 0);
						} else if (!ss.isToken() && _leverageConfiguration.isPropagateUnleveragedNumbers()
								&& AnalysisHelper.isWFCNumber(leverageSupport, segment)) {
							copySourceToTargetSegment(paragraph, segment, false, false, 0);
						} else if (ss.isToken() && !_leverageConfiguration.isPropagateUnleveragedNumbers()
								&& CollectionUtils.containsAny(ss.getSegmentTokens(),
										_leverageConfiguration.getCopySourceTokens())) {
							copySourceToTargetSegment(paragraph, segment, false, false, 0);
						} else if (_leverageConfiguration.isPropagateUnleveragedTags()) {
							copySourceTagsToTargetSegment(paragraph, segment, false, markForMT, 0);
						} else if (!_leverageConfiguration.isKeepOriginalTargetIfNoTmMatch()) {
							clearTargetSegment(paragraph, segment, markForMT, 0);
						}
					}
				} else {
					// Origin flags come from whichever match won.
					isMtMatch = bestMatch.isMt();
					isContextMatch = bestMatch.isContextMatch();

					if (info == null && canSegmentBeRepetition(segment)) {
						// In context mode the repetition is stored without its match, only with
						// the context flag.
						_repetitionService.add(createTmSegment(segment), contextMode ? null : bestMatch, isContextMatch,
								filename, segid);
					}
					if (_leverageConfiguration.isDoLeverage()) {
						// The combined primary/secondary result takes precedence; for example,
						// primary 80 and secondary 90, both leveragable, writes the secondary
						// target at 90 with isSecondary set.
						if (isPriSecLeveragable) {
							updateSuccess = updateTargetSegment(paragraph, segment, target, priSecScore, 0, isPriSecGolden,
									isMtMatch, isSecondary, isContextMatch, bestMatch.getCreationUser(),
									bestMatch.getCreationDate(), engine, bestMatch.getAutoCorrectionTypes());
						} else if (isPriLeveragable) {
							updateSuccess = updateTargetSegment(paragraph, segment, target, priScore, 0, isPriGolden,
									isMtMatch, isSecondary, isContextMatch, bestMatch.getCreationUser(),
									bestMatch.getCreationDate(), engine, bestMatch.getAutoCorrectionTypes());
						}
					}
				}

				// These statistics record the match decisions even when doLeverage was off and no
				// target was written.
				ss.setPriScore(priScore);
				ss.setPriSecScore(priSecScore);
				ss.setPriLeveragable(isPriLeveragable);
				ss.setPriSecLeveragable(isPriSecLeveragable);
				ss.setPriGolden(isPriGolden);
				ss.setPriSecGolden(isPriSecGolden);
				ss.setSecondary(isSecondary);
				ss.setMtMatch(isMtMatch);

				// a repetition whose match is not a context match is counted
				// as a repeated segment
				if (((contextMode && (info != null)) || isCorrectableFuzzyRepetition) && !info.isContextMatch()
						&& (bestMatch != null) && !bestMatch.isContextMatch()) {
					result.addRepeatedSegment(ss);
				} else if (!contextMode && (info != null) && (priScore < 100) && (priSecScore < 100)) {
					// outside context mode, a repetition without an exact match
					// is counted as a repeated segment
					result.addRepeatedSegment(ss);
				} else {
					// A failed target update has already cleared the target, so the statistics are
					// reset to unmatched to agree with it.
					if (!updateSuccess) {
						ss.setPriScore(0);
						ss.setMtMatch(false);
						ss.setIgnored(false);
						ss.setPriSecGolden(false);
						ss.setPriLeveragable(false);
						ss.setPriSecScore(0);
						ss.setPriSecLeveragable(false);
						ss.setPriGolden(false);
					}
					result.addUniqueSegment(ss);
				}
				// Token counters are updated for every outcome of this branch.
				updateTokenCount(ss, result);
				// Only fuzzy matches are written; missing or exact best matches are skipped by
				// writeFuzzyLog.
				writeFuzzyLog(totalSegmentCount, segment, bestMatch);
			} else {
				// Reached when the pair is missing or both sides are null; only repetition
				// information can score the segment.
				int repscore = 0;

				writeFuzzyRepsLog(totalSegmentCount, segment, repsInfo);

				if (info != null) {
					repscore = info.getSegment().getTarget().getScore().getValue();
				} else if (repsInfo != null) {
					repscore = repsInfo.getSegment().getTarget().getScore().getValue();
				}
				// Both columns get the same repetition score because no TM match exists for
				// either.
				ss.setPriFuzzyRepScore(repscore);
				ss.setPriSecFuzzyRepScore(repscore);
				if (repscore == 100) {
					isCorrectableFuzzyRepetition = true;
				}
				markForMT = _leverageConfiguration.getLeverageMtMinScore() > 0;

				if (info == null && canSegmentBeRepetition(segment)) {
					_repetitionService.add(createTmSegment(segment), null, false, filename, segid);
				}

				// Same fallback order as the no-match path above, except the repetition score is
				// passed into the copied or cleared target.
				if (_leverageConfiguration.isDoLeverage()) {
					if (segment.getSource().isFullyDeleted()) {
						copySourceToTargetSegment(paragraph, segment, false, false, repscore);
					} else if (segment.getSource().isFullyInserted()) {
						copySourceTagsToTargetSegment(paragraph, segment, false, markForMT, repscore);
					} else if (_leverageConfiguration.isPopulateFromMT()) {
						updateTargetSegmentFromMT(paragraph, segment);
					} else if (_leverageConfiguration.isPropagateUnleveraged()) {
						copySourceToTargetSegment(paragraph, segment, false, markForMT, repscore);
					} else if (!ss.isToken() && _leverageConfiguration.isPropagateUnleveragedNumbers()
							&& AnalysisHelper.isWFCNumber(leverageSupport, segment)) {
						copySourceToTargetSegment(paragraph, segment, false, false, repscore);
					} else if (ss.isToken() && !_leverageConfiguration.isPropagateUnleveragedNumbers()
							&& CollectionUtils.containsAny(ss.getSegmentTokens(),
									_leverageConfiguration.getCopySourceTokens())) {
						copySourceToTargetSegment(paragraph, segment, false, false, repscore);
					} else if (_leverageConfiguration.isPropagateUnleveragedTags()) {
						copySourceTagsToTargetSegment(paragraph, segment, false, markForMT, repscore);
					} else if (!_leverageConfiguration.isKeepOriginalTargetIfNoTmMatch()) {
						clearTargetSegment(paragraph, segment, markForMT, repscore);
					}
				}

				// The segment is counted as unique unless it is an exact repetition or a
				// correctable fuzzy repetition (score 100).
				if (info == null && !isCorrectableFuzzyRepetition) {
					result.addUniqueSegment(ss);
				} else {
					result.addRepeatedSegment(ss);
				}

				updateTokenCount(ss, result);
			} // if-else
		} // for
		return result;
	}

	private void setCRCsAndValidateSegmentLength(List<XliffSegment> segments, final XliffParagraph paragraph,
			final XliffParagraphHolder paragraphHolder) throws TmException {
		// The datatype is taken from the paragraph and stored so every query built for this
		// paragraph uses it.
		String datatype = DatatypeUtils.getDatatype(paragraph);

		setDocumentDatatype(datatype);
		// CRCs are set with the configured TXLF attributes before any segment is counted or
		// queried.
		getCrcProcessor().setCRCs(segments, paragraphHolder, datatype, paragraph,
				_leverageConfiguration.getLeverageAttributes().getTxlfAttributes());

		// Every segment is checked, including those later hidden or ignored.
		for (XliffSegment segment : segments) {
			validateSegmentSourceLength(segment);
		}
	}

	private void setDocumentDatatype(String datatype) {
		_documentDatatype = datatype;
	}

	/**
	 * sends a message to the caller
	 * 
	 * @param message
	 *            the message to send
	 */
	private void speak(String message) {
		// Without a listener, progress messages are dropped.
		if (listener == null) {
			return;
		}

		int percentage = 0;
		if (totalParagraphCount > 0) {
			// Integer division rounds down; for example, 5 of 8 paragraphs gives 62.
			percentage = (currentParagraphCount * 100) / totalParagraphCount;
		}

		listener.handleProgress(currentDocument, -1, -1, percentage, message);
	}

	/**
	 * updates engine map for faster access to engine ID value later on
	 * 
	 * @param provider
	 *            the repository provider
	 * @throws TmException
	 */
	private void updateEngineMap(TmRepositoriesProvider provider) throws TmException {
		// Keys are connection names, which must equal the TM names on the matches for getEngineId
		// to find them; a repeated name overwrites the earlier entry.
		List<ConnectionInfo> infos = provider.getConnectionInfos();

		for (ConnectionInfo info : infos) {
			String name = info.getName();

			// The connection info type picks the engine; translation-service connections are split
			// further by their service type, and unknown service types become the general MT
			// engine.
			if (info instanceof TmsHttpConnectionInfo) {
				engineMap.put(name, XliffTargetEngine.TM_SERVER_TM);
			} else if (info instanceof GLTmConnectionInfo) {
				engineMap.put(name, XliffTargetEngine.WF_GL_SERVER_TM);
			} else if (info instanceof LocalSolrTmConnectionInfo) {
				engineMap.put(name, XliffTargetEngine.LOCAL_TM);
			} else if (info instanceof WfaTmConnectionInfo) {
				engineMap.put(name, XliffTargetEngine.WF_ANYWHERE_TM);
			} else if ((info instanceof GoogleTranslateTmConnectionInfo)
					|| (info instanceof org.brarimex.tm3.mt.googletranslate2.GoogleTranslateTmConnectionInfo)) {
				engineMap.put(name, XliffTargetEngine.GOOGLE_MACHINE_TRANSLATOR);
			} else if (info instanceof TranslationServiceTmConnectionInfo) {
				TranslationServiceTmConnectionInfo info2 = (TranslationServiceTmConnectionInfo) info;

				if (TranslationServiceType.BABEL_FISH.equals(info2.getServiceType())) {
					engineMap.put(name, XliffTargetEngine.MACHINE_TRANSLATOR_GENERAL);
				} else if (TranslationServiceType.GOOGLE.equals(info2.getServiceType())) {
					engineMap.put(name, XliffTargetEngine.GOOGLE_MACHINE_TRANSLATOR);
				} else if (TranslationServiceType.MICROSOFT.equals(info2.getServiceType())) {
					engineMap.put(name, XliffTargetEngine.MICROSOFT_MACHINE_TRANSLATOR);
				} else if (TranslationServiceType.WORLD_LINGO.equals(info2.getServiceType())) {
					engineMap.put(name, XliffTargetEngine.WORDLINGO_MACHINE_TRANSLATOR);
				} else if (TranslationServiceType.SYSTRAN.equals(info2.getServiceType())) {
					engineMap.put(name, XliffTargetEngine.SYSTRAN_MACHINE_TRANSLATOR);
				} else if (TranslationServiceType.DEEPL.equals(info2.getServiceType())) {
					engineMap.put(name, XliffTargetEngine.DEEPL_MACHINE_TRANSLATOR);
				} else {
					engineMap.put(name, XliffTargetEngine.MACHINE_TRANSLATOR_GENERAL);
				}
			} else {
				// Any other connection type is recorded as a general TM match.
				engineMap.put(name, XliffTargetEngine.TM_MATCH_GENERAL);
			}
		}
	}

	/**
	 * Updates the target segments with the contents of a translation.
	 */
	private boolean updateTargetSegment(XliffParagraph paragraph, XliffSegment segment, XliffTarget translation,
			int score, int repscore, boolean isGolden, boolean isMtMatch, boolean isSecondary, boolean isContextMatch,
			String creationUser, Date creationDate, int engine, List<XliffTargetReplacement> autoCorrectionTypes) {
		// The previous target is recorded for the revision before it is replaced.
		getRevisionBuilder().updateAttributes(segment, segment.getTarget());

		try {
			TranslatableContentBuilder.TranslatableContent content;

			// Fully deleted or inserted sources get the translation wrapped in the source's
			// revision tags; all others get the translation without revisions.
			if (segment.getSource().isFullyDeleted() || segment.getSource().isFullyInserted()) {
				content = XliffHelper.cloneContentWithRevisionTags(translation, segment.getSource(), REVISION_USER, now);
			} else {
				content = XliffHelper.cloneContentWithoutRevisions(translation);
			}

			segment.updateTarget(content);
			// The target takes the TU's creation user and date rather than the analysis time.
			segment.getTarget().updateUserName(creationUser);
			segment.getTarget().updateTimestamp(creationDate);
			segment.getTarget().updateScore(score);
			segment.getTarget().updateRepetitionScore(repscore);
			segment.getTarget().updatePhaseName(phasename);
			segment.getTarget().updateSecondaryTmMatch(isSecondary);
			segment.getTarget().updateEngine(engine);

			// Golden matches get IN_CONTEXT or GOLDEN qualifiers and become TRANSLATED only for
			// context matches when that option is set.
			if (isGolden) {
				segment.getTarget().updateStateQualifier(isContextMatch ? XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH
						: XliffTargetStateQualifierEnum.GOLDEN_MATCH);
				if (isContextMatch && _leverageConfiguration.isSetTranslateStateContextMatch()) {
					segment.getTarget().updateState(XliffTargetStateEnum.TRANSLATED);
				} else {
					segment.getTarget().updateState(XliffTargetStateEnum.NEEDS_TRANSLATION);
				}
			} else {
				// Score 100 gives IN_CONTEXT or EXACT; TRANSLATED is set when the matching context
				// or exact option is on.
				if (score == 100) {
					segment.getTarget().updateStateQualifier(isContextMatch
								? XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH
								: XliffTargetStateQualifierEnum.EXACT_MATCH);
					if (isContextMatch && _leverageConfiguration.isSetTranslateStateContextMatch()) {
						segment.getTarget().updateState(XliffTargetStateEnum.TRANSLATED);
					} else if (_leverageConfiguration.isSetTranslateStateExactMatch()) {
						segment.getTarget().updateState(XliffTargetStateEnum.TRANSLATED);
					} else {
						segment.getTarget().updateState(XliffTargetStateEnum.NEEDS_TRANSLATION);
					}
				} else {
					// Any score below 100 is a fuzzy match that needs translation.
					segment.getTarget().updateState(XliffTargetStateEnum.NEEDS_TRANSLATION);
					segment.getTarget().updateStateQualifier(XliffTargetStateQualifierEnum.FUZZY_MATCH);
				}
			}

			// An MT match replaces the qualifier chosen above and clears the MT mark, since the
			// segment already holds MT output.
			if (isMtMatch) {
				segment.getTarget().updateStateQualifier(XliffTargetStateQualifierEnum.MT_SUGGESTION);
				segment.setMarkedForMT(false);
			}

			// Context matches or score-100 matches are locked when their options are on; every
			// other update unlocks the segment.
			if ((isContextMatch && _leverageConfiguration.isLockInContextMatches())
					|| ((score == 100) && _leverageConfiguration.isLockExactMatches())) {
				segment.updateLocked(true);
			} else {
				segment.updateLocked(false);
			}

			segment.setEditStatus(XliffSegmentEditStatus.LEVERAGED);
			segment.getTarget().updateReplacement(autoCorrectionTypes);
			segment.update();

			getRevisionBuilder().setXliffSegment(segment).build();

			return true;
		} catch (Throwable ex) {
			LOGGER.error("Cannot update segment " + paragraph.getId() + ":" + segment.getId() + "\nDOC SRC="
					+ segment.getSource().getXliffContent() + "\nTU  TRG=" + translation.getXliffContent(), ex);

			clearTargetSegment(paragraph, segment, false, repscore);

			return false;
		}
	}

	private void updateTargetSegmentFromMT(XliffParagraph paragraph, XliffSegment segment) {
		// Returns null when no MT provider is connected, which leads to the same clear-or-keep
		// choice as an empty MT result.
		XliffTmSegment mtMatch = leverageSegmentFromMT(mt, segment);

		if (mtMatch == null) {
			if (!_leverageConfiguration.isKeepOriginalTargetIfNoTmMatch()) {
				clearTargetSegment(paragraph, segment, false, 0);
			}
		} else {
			int engine = this.getEngineId(mtMatch);

			// MT output is written at score 0 under the user "MT!" with the document timestamp;
			// isMtMatch sets the MT_SUGGESTION qualifier.
			updateTargetSegment(paragraph, segment, mtMatch.getTarget(), 0, 0, false, true, false, false, "MT!", now,
					engine, mtMatch.getAutoCorrectionTypes());
		}
	}

	private void updateTokenCount(SegmentInfoBean ss, LeverageInfoBean bean) {
		// A token counts as countable when any of its tokens is in the configured countable set;
		// non-token segments are not counted here.
		if (ss.isToken()) {
			if (CollectionUtils.containsAny(_leverageConfiguration.getCountableTokens(), ss.getSegmentTokens())) {
				bean.incrementCountableTokens();
			} else {
				bean.incrementUncountableTokens();
			}
		}
	}

	private void validateSegmentSourceLength(XliffSegment segment) throws TmException {
		// The limit applies to encoded bytes, not characters; 10,000 three-byte characters give
		// 30,000 bytes and pass, while 11,000 give 33,000 and fail.
		if (segment.getSource().getXliffContent().getBytes(
				StandardCharsets.UTF_8).length > MAX_SOURCE_LENGTH_IN_BYTES) {
			throw new TmException(String.format(Messages.getString("LeveragerAnalyzerComponent.0"), segment.getId())); //$NON-NLS-1$
		}
	}

	/**
	 * writes all content from the tu in debug format
	 * 
	 * @param tu
	 *            the translation unit with matches
	 * @param matches
	 *            the matches that were found
	 */
	private void writeDebugFuzzyLog(XliffSegment tu, List<XliffTmSegment> matches, Map<String, String> queryAttributes) {
		// Writes only when a debug log file is configured.
		if (debugFuzzyLogWriter == null) {
			return;
		}

		debugFuzzyLogWriter.writeTus(currentDocument, tu, matches, queryAttributes);
	}

	/**
	 * writes fuzzy matches into the log file
	 * 
	 * @param tu
	 *            the translation unit in the document
	 * @param match
	 *            the fuzzy match
	 */
	private void writeFuzzyLog(final int count, final XliffSegment tu, final XliffTmSegment match) {
		// Missing and exact matches are skipped, so only fuzzy matches are logged.
		if (match == null || match.getTarget().getScore().getValue() == 100) {
			return;
		}
		fuzzyLogWriter.writeTu(count, currentDocument, tu, match);
	}

	/**
	 * writes fuzzy rep matches into the log file
	 * 
	 * @param tu
	 *            the translation unit in the document
	 * @param match
	 *            the fuzzy match
	 */
	private void writeFuzzyRepsLog(int count, XliffSegment tu, RepetitionInfo match) {
		// Missing and exact repetitions are skipped; the log records the file and segment id where
		// the earlier occurrence was seen.
		if (match == null || match.getSegment().getTarget().getScore().getValue() == 100) {
			return;
		}
		fuzzyRepsLogWriter.writeTu(count, currentDocument, tu, match.getSegment(), match.getFilename(), match.getSegid());
	}

	private void writeIgnoredLog(XliffSegment tu, Map<String, String> queryAttributes) {
		// Writes only when an ignored log file is configured.
		if (ignoredLogWriter == null) {
			return;
		}

		ignoredLogWriter.writeTus(currentDocument, tu, queryAttributes);
	}

	/**
	 * writes all corresponding match to the noMatch segment in nomatch log in
	 * debug format
	 * 
	 * @param tu
	 *            the translation unit without any matches
	 * @param localAttr
	 *            extracted local attributes
	 */
	private void writeNoMatchLog(XliffSegment tu, Map<String, String> localAttr) {
		// Writes only when a no-match log file is configured.
		if (nomatchLogWriter == null) {
			return;
		}

		nomatchLogWriter.writeTus(currentDocument, tu, localAttr);
	}

	/**
	 * writes up to five of the best matches into the project tm files
	 * 
	 * @param matches
	 *            the matches that were found
	 */
	private void writeProjectTM(List<XliffTmSegment> matches) {
		// Each of the first five matches goes to all three writers; dummy writers discard what
		// they receive.
		int max = Math.min(matches.size(), 5);
		for (int i = 0; i < max; i++) {
			XliffTmSegment match = matches.get(i);
			projectTmWfWriter.writeTu(match);
			projectTmTmxWriter.writeTu(match);
			projectTmXmxWriter.writeTu(match);
		}
	}
}
