/*
 * Writes translated XLIFF segments back to one or more TM repositories, deciding segment by
 * segment which translations qualify and counting what happened to each. initialize parses the
 * cleanup configuration, connects to the TMs when URLs or a JWT token provider are given, and
 * builds the hidden-segment filter, CRC processor and optional tokenizer. beginDocument resets
 * per-document state, and process is then called once per paragraph. process filters segments,
 * turns eligible ones into TM segments and collects them in a batch that is sent when it reaches
 * the configured size or the document's last segment is reached. setTotalSegmentsCount must be
 * given a positive count before process, endDocument clears the document state, and endSession
 * disconnects.
 */
package org.brarimex.tm3.cleaner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.configuration.attributes.populator.CleanupAttributesPopulator;
import org.brarimex.configuration.cleanup.CleanupConfigurationParser;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.xliff.model.XliffHeader;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffPhase;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.AnalyzerComponent;
import org.brarimex.tm3.analyzer.AnalyzerConfiguration;
import org.brarimex.tm3.analyzer.AnalyzerNotificationCallback;
import org.brarimex.tm3.analyzer.InitializeException;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmEmptyTargetException;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmIoException;
import org.brarimex.tm3.api.TmMultiException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.analyzer.TmServerInfo;
import org.brarimex.tm3.api.configuration.cleanup.CleanupConfiguration;
import org.brarimex.tm3.commonlayer.TmRepositoriesProvider;
import org.brarimex.tm3.leverager.utils.SetupHelper;
import org.brarimex.tm3.leveragesupport.AnalysisHelper;
import org.brarimex.tm3.leveragesupport.HiddenSegmentsFilter;
import org.brarimex.tm3.leveragesupport.LeverageSupport;
import org.brarimex.tm3.leveragesupport.LeverageSupportFactory;
import org.brarimex.tm3.leveragesupport.SegmentTokenizer;
import org.brarimex.tm3.leveragesupport.crc.CRCProcessor;
import org.brarimex.tm3.leveragesupport.filename.FilenameResolver;
import org.brarimex.tm3.leveragesupport.hiddensegments.HiddenSegmentsFilterImpl;
import org.brarimex.tm3.leveragesupport.tokenizer.SegmentTokenizerImpl;
import org.brarimex.tm3.leveragesupport.util.DatatypeUtils;
import org.brarimex.tm3.util.XliffHelper;

public class CleanerAnalyzerComponent implements AnalyzerComponent {

    public static final String COMPONENTID = "cleaner";
    /**
     * Written as both previous and next checksum for frequents data types, in place of the
     * segment's own context checksums.
     */
    public static final String UNK_CRC_VALUE = "-1";
    /**
     * The same two data types that process skips unless frequents TUs are to be written.
     */
    private static final List<String> DATA_TYPES = List.of("x-frequents", "frequents");
    private static final Log logger = LogFactory.getLog(CleanerAnalyzerComponent.class);

    /**
     * Pending TM segments built by createTmSegment. It outlives a single process call so a batch
     * can span paragraphs; beginDocument creates it, and updateInternal empties it after each
     * send.
     */
    private List<XliffSegment> _batchOfSegments = null;
    private CleanupAttributesPopulator _cleanupAttributesPopulator;
    private CleanupConfiguration _cleanupConfiguration;
    private CRCProcessor _crcProcessor;
    private String _dataType;
    /**
     * Contact name of the document's last workflow phase, used as modification user; cached on the
     * first lookup and reset in endDocument.
     */
    private String _defaultUserName;
    private boolean _defaultUserNameChecked;
    private HiddenSegmentsFilter _hiddenSegmentsFilter;
    private List<TmServerInfo> _infos;
    private SegmentTokenizer _segmentTokenizer;
    /**
     * Stays -1 until setTotalSegmentsCount is called; process refuses to run while it is zero or
     * less, since the last-segment flush depends on it.
     */
    private int _totalSegmentsCount = -1;
    /**
     * Taken from the first connected server in connectToTms and passed to the attribute populator
     * for every TM segment.
     */
    private boolean contextMode = false;
    private String currentDocument = null;
    private int currentParagraphCount = 0;
    /**
     * Counts only segments that survive the hidden-segment filter; hidden segments are added back
     * from the filter when deciding whether the document's last segment has been seen.
     */
    private int currentSegmentCount = 0;
    private LeverageSupport leverageSupport;
    private AnalyzerNotificationCallback listener;
    private SetupHelper setupHelper;
    private Locale sourceLocale = null;
    private Locale targetLocale = null;
    private TmRepositoriesProvider tm = null;
    /**
     * Zero leaves every progress percentage at 0 in speak.
     */
    private int totalParagraphCount = 0;

    @Override
    public void beginDocument(final AnalysisDocument document) {
        if (logger.isDebugEnabled()) {
            logger.debug("CleanerAnalyzerComponent: starting document " + document.getName());
        }

        // Counters restart per document so messages number segments from 1 and progress reflects
        // this document only.
        currentDocument = document.getName();
        currentParagraphCount = 0;
        currentSegmentCount = 0;
        // Must run before the populator is built below, because it writes the filename into the
        // shared cleanup attributes that the populator is constructed from.
        fillAttributesTemplate(document);
        _batchOfSegments = new ArrayList<>();
        // The filter's hidden count is read by process to detect the last segment and by
        // endDocument for the warning, so the filter is initialized for each document.
        _hiddenSegmentsFilter.initializeFilter();
        _cleanupAttributesPopulator = new CleanupAttributesPopulator(_cleanupConfiguration.getCleanupAttributes());

    }

    @Override
    public void endDocument(final AnalysisDocument document) {
        if (logger.isDebugEnabled()) {
            logger.debug("CleanerAnalyzerComponent: ending document " + document.getName());
        }

        // Forces getUserName to read the next document's workflow phases instead of reusing this
        // document's contact name.
        _defaultUserName = null;
        _defaultUserNameChecked = false;
        currentDocument = null;
        // Drops any segments still pending; normally the batch was already sent when the last
        // segment was reached in process.
        _batchOfSegments.clear();
        if (getHiddenSegmentsFilter().getCountOfHiddenSegments() > 0) {
            logger.warn(String.format("Count of hidden segments %s in file %s",
                                      getHiddenSegmentsFilter().getCountOfHiddenSegments(),
                                      document.getName()));
        }
    }

    @Override
    public void endSession() {
        if (logger.isDebugEnabled()) {
            logger.debug("CleanerAnalyzerComponent: closing session and TMs");
        }
        // Releases the TM connection opened in initialize, if one was opened.
        disconnectTm();
    }

    @Override
    public String getComponentId() {
        return COMPONENTID;
    }

    @Override
    public List<TmServerInfo> getServerInfos() {
        return _infos;
    }

    public UpdateOption getUpdateOption() {
        return _cleanupConfiguration.getUpdateOption();
    }

    @Override
    public void initialize(final AnalyzerConfiguration configuration,
                           final AnalyzerNotificationCallback callback) throws InitializeException {
        try {
            // The callback drives speak progress reports, including connection messages sent
            // during initializeTm below.
            listener = callback;
            setupHelper = new SetupHelper(configuration.getConnectorHelper(),
                                          configuration.getConnectionInfoHelper(),
                                          configuration.getConfiguration());

            setupHelper.setJwtTokenProvider(configuration.getJwtTokenProvider());
            sourceLocale = configuration.getSourceLocale();
            targetLocale = configuration.getTargetLocale();
            Configuration config = configuration.getConfiguration();
            _cleanupConfiguration = CleanupConfigurationParser.getConfiguration(config);

            // Used by process to decide whether a segment is leverageable or a number-only segment
            // when no tokenizer is configured.
            leverageSupport = new LeverageSupportFactory().getLeverageSupport(sourceLocale, targetLocale, config);

            // May return without connecting, leaving tm null; updateTm then reports each batch as
            // processed but uncommitted.
            initializeTm(_cleanupConfiguration.getTmLogin(),
                         sourceLocale,
                         targetLocale,
                         _cleanupConfiguration.getSessionComment());

            _hiddenSegmentsFilter = new HiddenSegmentsFilterImpl();
            _crcProcessor = new CRCProcessor.CRCProcessorBuilder().setCRCs(_cleanupConfiguration.isWriteCRCs())
                                                     .setCRCExceptions(
                                                                       _cleanupConfiguration.getWriteCRCsExceptions())
                                                     .build();

            // The tokenizer is built only when both a tokenization configuration and a list of
            // cleanup tokens exist; its presence switches process from leverageability checks to
            // token-type filtering.
            if (Objects.nonNull(_cleanupConfiguration.getTokenizationConfiguration())
                    && _cleanupConfiguration.getCleanupTokens() != null) {
                _segmentTokenizer = new SegmentTokenizerImpl(sourceLocale, _cleanupConfiguration.getTokenizationConfiguration());
            }

        } catch (UserAbortException ex) {
            // A user abort propagates unchanged so callers can tell cancellation apart; every
            // other failure is wrapped as an InitializeException.
            throw ex;
        } catch (Throwable ex) {
            throw new InitializeException("Cannot initialize cleaner.", ex);
        }
    }

    @Override
    public CleanupInfoBean process(final XliffParagraphHolder paragraphHolder) throws TmException {

        // Without a known total the final partial batch could never be sent, so processing is
        // refused.
        if (_totalSegmentsCount <= 0) {
            throw new TmException("Total segment count must be > 0");
        }

        // Incremented before speak so the percentage includes this paragraph: the 3rd of 12
        // paragraphs reports 3 * 100 / 12 = 25.
        currentParagraphCount++;

        speak("");

        XliffParagraph paragraph = paragraphHolder.getParagraph();

        CleanupInfoBean result = new CleanupInfoBean();
        // The reported TM URLs are the configured logins, or the TMC URL when no login is
        // configured; result carries them even for empty paragraphs.
        if (CollectionUtils.isNotEmpty(_cleanupConfiguration.getTmLogin())) {
            result.setTmUrl(_cleanupConfiguration.getTmLogin()
                                                 .toArray(new String[_cleanupConfiguration.getTmLogin().size()]));
        } else if (StringUtils.isNotEmpty(setupHelper.getTMCUrl())) {
            result.setTmUrl(new String[]{setupHelper.getTMCUrl()});
        }

        if (paragraph.isEmpty()) {
            return result;
        }

        // Stored in a field because createTmSegment reads it when choosing checksums and
        // populating attributes.
        _dataType = DatatypeUtils.getDatatype(paragraph);

        List<XliffSegment> segments = XliffHelper.getSegmentsAsList(paragraph);

        // CRCs are set on the full segment list, before hidden segments are removed.
        getCrcProcessor().setCRCs(segments,
                                  paragraphHolder,
                                  _dataType,
                                  paragraph,
                                  _cleanupConfiguration.getCleanupAttributes().getTxlfAttributes());

        segments = getHiddenSegmentsFilter().filterHiddenSegments(segments);

        // Starts with zero counts and no error; each send during this call is merged into it.
        BatchProcessResult outcome = new BatchProcessResult(0, 0, null, null);
        for (int i = 0, max = segments.size(); i < max; i++) {
            XliffSegment segment = segments.get(i);

            XliffSource source = segment.getSource();
            XliffTarget target = segment.getTarget();

            currentSegmentCount++;
            result.addSegmentCount();

            // Frequents paragraphs are counted as ignored unless the configuration asks for
            // frequents TUs.
            if (!_cleanupConfiguration.isWriteFrequentsTUs()
                    && ("frequents".equals(_dataType) || "x-frequents".equals(_dataType))) {
                result.addIgnored();
                continue;
            }

            // Without a tokenizer and unless all numbers are to be written, segments that are not
            // leverageable or are numbers are ignored.
            if (Objects.isNull(getSegmentTokenizer()) && !_cleanupConfiguration.isWriteAllNumbers()
                    && (!AnalysisHelper.isLeveragableSegment(leverageSupport, segment)
                            || AnalysisHelper.isWFCNumber(leverageSupport, segment))) {
                result.addIgnored();
                continue;
            }

            // Counted as cleaned here even if a later rule marks the same segment as not updated.
            if (Objects.isNull(getSegmentTokenizer())) {
                result.addCleanedCount();
            }

            if (Objects.nonNull(getSegmentTokenizer())) {
                // Token types come from the source text with whitespace kept.
                List<String> tokens = getSegmentTokenizer().getTokenTypes(source.getTextWithWhite());
                // A segment is kept when the tokenizer finds no tokens or when at least one token
                // type is in the configured cleanup tokens; for example types [number] against
                // tokens [word] is ignored.
                if (!CollectionUtils.isEmpty(tokens)
                        && !CollectionUtils.containsAny(tokens, _cleanupConfiguration.getCleanupTokens())) {
                    result.addIgnored();
                    continue;
                }
                result.addCleanedCount();
            }

            // Machine-translation targets: auto-propagated ones depend only on their own flag;
            // other unmodified ones need the unedited-MT flag and a target state accepted by
            // checkState. Modified segments pass.
            if (target != null && XliffTargetStateQualifierEnum.MT_SUGGESTION.equals(target.getStateQualifier())) {
                if (XliffSegmentEditStatus.AUTO_PROPAGATED.equals(segment.getEditStatus())) {
                    if (!_cleanupConfiguration.isWriteAutopropagatedMtMatches()) {
                        result.addNotUpdated();
                        continue;
                    }
                } else if (!XliffSegmentEditStatus.MODIFIED.equals(segment.getEditStatus())
                        && (!_cleanupConfiguration.isWriteUneditedMtMatches()
                                || !checkState(_cleanupConfiguration.getUneditedMtMatchesStates(), segment))) {
                    result.addNotUpdated();
                    continue;
                }
            }

            // Fuzzy-match targets follow the same rules as MT suggestions, with the fuzzy-match
            // flags and states.
            if (target != null && XliffTargetStateQualifierEnum.FUZZY_MATCH.equals(target.getStateQualifier())) {
                if (XliffSegmentEditStatus.AUTO_PROPAGATED.equals(segment.getEditStatus())) {
                    if (!_cleanupConfiguration.isWriteAutopropagatedFuzzyMatches()) {
                        result.addNotUpdated();
                        continue;
                    }
                } else if (!XliffSegmentEditStatus.MODIFIED.equals(segment.getEditStatus())
                        && (!_cleanupConfiguration.isWriteUneditedFuzzyMatches()
                                || !checkState(_cleanupConfiguration.getUneditedFuzzyMatchesStates(), segment))) {
                    result.addNotUpdated();
                    continue;
                }
            }

            // Unmodified exact, golden or in-context matches are each gated by their own flag;
            // modified ones always pass this step.
            if (target != null && (XliffTargetStateQualifierEnum.EXACT_MATCH.equals(target.getStateQualifier())
                    || isContextMatch(target))
                    && !XliffSegmentEditStatus.MODIFIED.equals(segment.getEditStatus())) {

                if (isContextMatch(target) && !_cleanupConfiguration.isWriteUneditedContextMatches()) {
                    result.addNotUpdated();
                    continue;
                }

                if (XliffTargetStateQualifierEnum.EXACT_MATCH.equals(target.getStateQualifier())
                        && !_cleanupConfiguration.isWriteUneditedExactMatches()) {
                    result.addNotUpdated();
                    continue;
                }

            }

            // Unlike the checks above, these branches do not use continue; exactly one of aligned,
            // client-provided, unconfirmed or write applies, and the loop then goes on to the next
            // segment.
            if (target != null && !XliffSegmentEditStatus.MODIFIED.equals(segment.getEditStatus())
                    && XliffTargetStateQualifierEnum.ALIGNED.equals(target.getStateQualifier())
                    && (!_cleanupConfiguration.isWriteUneditedAligned() || !checkState(_cleanupConfiguration.getWriteUneditedAlignedWithState(),
                                                                                                segment))) {
                result.addNotUpdated();
            } else if (target != null && !XliffSegmentEditStatus.MODIFIED.equals(segment.getEditStatus())
                    && XliffTargetStateQualifierEnum.CLIENT_PROVIDED.equals(target.getStateQualifier())
                    && (!_cleanupConfiguration.isWriteUneditedClientProvided()
                            || !checkState(_cleanupConfiguration.getWriteUneditedClientProvidedWithState(),
                                                    segment))) {
                result.addNotUpdated();
            } else if (segment.isUnconfirmed() && !_cleanupConfiguration.isWriteUnconfirmedTUs()) {
                result.addNotUpdated();
            } else {
                // Only text with tracked changes accepted is compared, so rejected insertions do
                // not count as content.
                String sourceText = source.extractAcceptedChangesTextOnly();
                String targetText = getTargetText(target);
                // A source without any letter or digit only adds a message; it is neither counted
                // as empty target nor written.
                if (!isValidText(sourceText)) {
                    String message = "Segment " + currentSegmentCount + " "
                            + getSegmentLocation(paragraph, segment)
                            + " has empty source.";
                    result.addMessage(message);
                } else if (StringUtils.isBlank(targetText) && StringUtils.isNotBlank(sourceText)) {
                    String message = "Segment " + currentSegmentCount + " "
                            + getSegmentLocation(paragraph, segment)
                            + " has empty target. Source=`" + StringUtils.abbreviate(sourceText, 100) + "'";
                    result.addEmptyTarget();
                    result.addMessage(message);
                    if (_cleanupConfiguration.isThrowExceptionOnEmptyTarget()) {
                        // Thrown before anything pending in the batch is sent by this call.
                        throw new TmEmptyTargetException(message);
                    }
                } else {
                    XliffTmSegment tmSegment = createTmSegment(segment);
                    ((List) _batchOfSegments).add(tmSegment);
                    // Sends as soon as the batch reaches the configured size, so one paragraph can
                    // trigger several sends.
                    if (_batchOfSegments.size() == _cleanupConfiguration.getCleanerBatchSize()) {
                        outcome = updateInternal(outcome, result);
                    }
                }
            }

        }

        // Also sends the partial batch once the document's last segment is reached: with a total
        // of 100, 95 visible segments seen and 5 hidden, 95 + 5 >= 100 triggers the send.
        if (_batchOfSegments.size() == _cleanupConfiguration.getCleanerBatchSize() || _totalSegmentsCount <= currentSegmentCount + getHiddenSegmentsFilter().getCountOfHiddenSegments()) {
            outcome = updateInternal(outcome, result);
        }

        if (outcome == null) {
            result.addUpdateErrors(_batchOfSegments.size());
        } else if (outcome.getError() != null) {
            result.addUpdateSuccess(outcome.getCommittedItems());
            result.addUpdateErrors(outcome.getProcessedItems() - outcome.getCommittedItems());
            throw outcome.getError();
        } else {
            // Items the TM processed but did not commit, including every item when no TM is
            // connected, count as not updated.
            result.addUpdateSuccess(outcome.getCommittedItems());
            result.addNotUpdated(outcome.getProcessedItems() - outcome.getCommittedItems());
        }
        return result;
    }

    public void setTotalParagraphCount(int count) {
        totalParagraphCount = count;
    }

    /**
     * Must be called with a positive count before process; the value is compared against visible
     * plus hidden segments to find the last segment.
     */
    public void setTotalSegmentsCount(int count) {
        _totalSegmentsCount = count;
        logger.info(String.format("Total segments count %s", count));
    }

    /**
     * An empty state list accepts any segment; otherwise the target must exist, carry a state and
     * that state must be in the list.
     */
    private boolean checkState(List<XliffTargetStateEnum> states,
                               XliffSegment segment) {
        if (states.size() == 0) {
            return true;
        }
        if (segment.getTarget() != null && segment.getTarget().getState() != null) {
            return states.contains(segment.getTarget().getState());
        }
        return false;
    }

    private TmRepositoriesProvider connectToTms(final List<String> urls,
                                                final Locale source,
                                                final Locale target,
                                                final String sessionComment)
            throws TmException {

        TmRepositoriesProvider result = null;
        try {
            // The TMC fallback URL changes only the progress message; setup receives urls as
            // passed.
            List<String> tempUrls = urls;
            if (CollectionUtils.isEmpty(urls) && StringUtils.isNotEmpty(setupHelper.getTMCUrl())) {
                tempUrls = List.of(setupHelper.getTMCUrl());
            }

            String message = "Connecting to TM " + ArrayUtils.toString(tempUrls, "(none)");
            logger.debug(message);
            speak(message);

            result = setupHelper.setupTmRepositoriesProviderForCleaner(urls,
                                                                       source,
                                                                       target,
                                                                       _cleanupConfiguration.getSourceLevel(),
                                                                       _cleanupConfiguration.getTargetLevel());
            // Each connection gets the session comment, the session user or the default user when
            // the session user is blank, and session time.
            for (ConnectionInfo info : result.getConnectionInfos()) {
                info.setComment(sessionComment);
                info.setSessionUser(StringUtils.defaultIfBlank(_cleanupConfiguration.getSessionUser(),
                                                               _cleanupConfiguration.getDefaultUser()));
                info.setUseSessionTime(true);
            }
            result.connect();
            intializeInfos(result);
            // Context mode is read from the first server only, so at least one server info must
            // exist after connecting.
            contextMode = result.getServerInfos().get(0).isContextMode();
            if (logger.isDebugEnabled()) {
                List<ServerInfo> infos = result.getServerInfos();
                for (int i = 0, max = infos.size(); i < max; i++) {
                    ServerInfo info = infos.get(i);
                    logger.debug("Primary TM `" + info.getName() + "' (version " + info.getVersion() + ") is "
                            + (info.isContextMode() ? "" : "NOT ") + "in context mode.");
                }
            }
        } catch (TmException ex) {
            // Display names can only be listed when setup returned a provider; otherwise the
            // message names an empty list.
            List<String> addresses = new ArrayList<>();
            if (result != null) {
                result.getConnectionInfos().forEach(c -> addresses.add(c.createAndSetDisplayName()));
            }

            String message = "TM " + addresses + " is unavailable.";
            logger.error(message, ex);
            speak(message);
            throw new TmException(message, ex);
        }

        // Any read-only server aborts cleanup; the whole provider is disconnected before the error
        // is thrown, and this throw is outside the catch above.
        if (result != null) {
            List<ServerInfo> serverInfos = result.getServerInfos();
            for (ServerInfo serverInfo : serverInfos) {
                if (serverInfo.isReadOnly()) {
                    result.disconnect();
                    throw new TmException(String.format("Can't cleanup to tm %s . Tm is read only.",
                                                        serverInfo.getName()));
                }
            }
        }

        return result;
    }

    private XliffTmSegment createTmSegment(final XliffSegment segment) {
        // Source and target use content with accepted changes; callers ensure the target is
        // non-null.
        XliffTmSegment result = new XliffTmSegment(segment.getSource().getAcceptedChangesXliffContent(),
                                                   segment.getSourceLocale(),
                                                   segment.getTarget().getAcceptedChangesXliffContent(),
                                                   segment.getTargetLocale());

        // Frequents segments get the unknown marker for both checksums instead of their context
        // checksums.
        if (StringUtils.isNotEmpty(getDataType()) && DATA_TYPES.contains(getDataType())) {
            result.setPreviousMd5Checksum(UNK_CRC_VALUE);
            result.setNextMd5Checksum(UNK_CRC_VALUE);
        } else {
            result.setPreviousMd5Checksum(segment.getPreviousMd5Checksum());
            result.setNextMd5Checksum(segment.getNextMd5Checksum());
        }

        // The populator is rebuilt per document in beginDocument and filled again for every
        // segment, using context mode and data type.
        _cleanupAttributesPopulator.populateAttributes(segment, contextMode, _dataType);
        Map<String, String> attrs = _cleanupAttributesPopulator.getCleanupAttributes();
        result.setAttributeMap(attrs);

        result.setModificationUser(getUserName(segment));
        return result;
    }

    /**
     * Safe to call repeatedly; context mode is reset whether or not a TM was connected.
     */
    private void disconnectTm() {
        if (tm != null) {
            tm.disconnect();
            tm = null;
        }
        contextMode = false;
    }

    private void fillAttributesTemplate(final AnalysisDocument document) {
        // The configured filename value is resolved against the document, then mapped by the
        // original-filename helper, and stored on the shared cleanup attributes.
        String origFilename = FilenameResolver.resolve(_cleanupConfiguration.getFilenameValue(), document);
        origFilename = _cleanupConfiguration.getOriginalFilenameHelper().getOriginalFilename(origFilename);
        _cleanupConfiguration.getCleanupAttributes().setFilename(origFilename);
    }

    private CRCProcessor getCrcProcessor() {
        return _crcProcessor;
    }

    private String getDataType() {
        return _dataType;
    }

    private HiddenSegmentsFilter getHiddenSegmentsFilter() {
        return _hiddenSegmentsFilter;
    }

    /**
     * Formats the location as [paragraphId:segmentId], for example [p4:2].
     */
    private String getSegmentLocation(XliffParagraph paragraph,
                                      XliffSegment segment) {
        StringBuffer result = new StringBuffer();
        result.append('[').append(paragraph.getId()).append(':').append(segment.getId()).append(']');
        return result.toString();
    }

    private SegmentTokenizer getSegmentTokenizer() {
        return _segmentTokenizer;
    }

    private String getTargetText(XliffTarget target) {
        if (target == null) {
            return null;
        }

        return target.extractAcceptedChangesTextOnly();
    }

    /**
     * A configured default user wins unless it is empty or equals the default system user;
     * otherwise the contact name of the last workflow phase is used.
     */
    private String getUserName(XliffSegment segment) {
        if (StringUtils.isNotEmpty(_cleanupConfiguration.getDefaultUser())
                && !_cleanupConfiguration.getDefaultUser().equals(_cleanupConfiguration.getDefaultSystemUser())) {
            return _cleanupConfiguration.getDefaultUser();
        }
        // The header is searched at most once per document; a missing phase or contact name is
        // cached as null too.
        if (!_defaultUserNameChecked) {
            _defaultUserNameChecked = true;
            XliffPhase phase = getWorkflowPhase(segment);
            if (phase != null) {
                if (StringUtils.isNotEmpty(phase.getContactName())) {
                    _defaultUserName = phase.getContactName();
                }
            }
        }
        return _defaultUserName;
    }

    /**
     * Walks all phases in the document header and keeps the last; null when the header has none.
     */
    private XliffPhase getWorkflowPhase(XliffSegment segment) {
        XliffHeader header = segment.getParagraph().getDocument().getHeader();
        XliffHeader.XliffPhasesIterator it = header.getXliffPhaseIterator();
        XliffPhase lastPhase = null;
        while (it.hasNext()) {
            lastPhase = it.next();
        }

        return lastPhase;
    }

    private void initializeTm(final List<String> urls,
                              final Locale source,
                              final Locale target,
                              final String sessionComment)
            throws TmException {
        // Without URLs and without a JWT token provider no connection is made and tm stays null.
        contextMode = false;
        if (CollectionUtils.isEmpty(urls) && Objects.isNull(setupHelper.getJwtTokenProvider())) {
            return;
        }
        tm = connectToTms(urls, source, target, sessionComment);
    }

    /**
     * Builds one server info per connection, pairing the server's locales with the configured
     * source and target levels.
     */
    private void intializeInfos(TmRepositoriesProvider result) throws TmException {
        _infos = new ArrayList<>();
        result.getConnectionInfos().forEach(conn -> {
            ServerInfo serverInfo = result.getServerInfo(conn);
            _infos.add(new TmServerInfo(serverInfo.getSourceLocale(),
                                        serverInfo.getTargetLocale(),
                                        _cleanupConfiguration.getSourceLevel(),
                                        _cleanupConfiguration.getTargetLevel(),
                                        COMPONENTID,
                                        conn.createAndSetDisplayName()));
        });
    }

    private boolean isContextMatch(XliffTarget target) {
        return XliffTargetStateQualifierEnum.GOLDEN_MATCH.equals(target.getStateQualifier())
                || XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH.equals(target.getStateQualifier());
    }

    // Should contain at least one letter or digit
    private boolean isValidText(String text) {
        // Whitespace-only text is rejected early; otherwise "--!" is invalid and "a-" is valid.
        if (StringUtils.isBlank(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetterOrDigit(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first error found wins, counts are summed and error messages are concatenated: 50
     * processed with 48 committed plus 50 with 50 gives 100 and 98.
     */
    private BatchProcessResult mergeBatchResults(BatchProcessResult outcome,
                                                 BatchProcessResult internal) {
        BatchProcessResult batchProcessResult = new BatchProcessResult();

        TmException tmException = outcome.getError();
        if (tmException == null && internal.getError() != null) {
            tmException = internal.getError();
        }

        int processedItems = outcome.getProcessedItems() + internal.getProcessedItems();
        int committedItems = outcome.getCommittedItems() + internal.getCommittedItems();

        List<String> errorMessages = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(outcome.getErrorMessages())) {
            errorMessages.addAll(outcome.getErrorMessages());
        }
        if (CollectionUtils.isNotEmpty(internal.getErrorMessages())) {
            errorMessages.addAll(internal.getErrorMessages());
        }

        batchProcessResult.setError(tmException);
        batchProcessResult.setCommittedItems(committedItems);
        batchProcessResult.setProcessedItems(processedItems);
        batchProcessResult.setErrorMessages(errorMessages);
        return batchProcessResult;
    }

    private void speak(final String message) {
        // Progress goes only to the callback set in initialize; without it nothing is reported.
        if (listener == null) {
            return;
        }

        int percentage = 0;

        // Guards against division by zero when the paragraph total was never set.
        if (totalParagraphCount > 0) {
            percentage = currentParagraphCount * 100 / totalParagraphCount;
        }

        listener.handleProgress(currentDocument, -1, -1, percentage, message);
    }

    /**
     * The batch is cleared whether or not the update failed, so segments from a failed batch are
     * never sent again by a later flush. A batch the TM answers with no result counts as update
     * errors.
     */
    private BatchProcessResult updateInternal(BatchProcessResult result, CleanupInfoBean info) {
        BatchProcessResult internal = updateTm(_batchOfSegments);
        if (internal == null) {
            // A null answer from updateTm leaves the running result untouched and counts the whole
            // batch as update errors.
            info.addUpdateErrors(_batchOfSegments.size());
        } else {
            result = mergeBatchResults(result, internal);
        }
        // Logged before clearing, since the logged size is read from the batch that the next step
        // empties.
        logger.info(String.format("Sending %s batch of segments. Cleaner batch size %s",
                                  _batchOfSegments.size(),
                                  _cleanupConfiguration.getCleanerBatchSize()));
        _batchOfSegments.clear();
        return result;
    }

    private BatchProcessResult updateTm(final List<XliffSegment> segments) {
        // Without a TM every segment is reported as processed and none as committed.
        if (tm == null) {
            return new BatchProcessResult(segments.size(), 0, null);
        }
        BatchProcessResult result = tm.updateSegments(segments, getUpdateOption());
        if (result == null) {
            return result;
        }
        TmException ex = result.getError();
        // An error is retried at most three times; only an I/O error, thrown directly or as the
        // real exception unwrapped from a multi-exception, leads to a reconnect and a resend, and
        // any other error leaves the loop to run out without resending.
        if (ex != null) {
            logger.error("Batch cleanup error in document `" + currentDocument + "' paragraph " + currentParagraphCount,
                         ex);
            for (int retryCount = 3; ex != null && retryCount-- > 0;) {
                boolean retry = false;
                try {
                    if (ex instanceof TmMultiException) {
                        ((TmMultiException) ex).throwRealException();
                        continue;
                    }
                    throw ex;
                } catch (TmIoException ex1) {
                    retry = true;
                } catch (Throwable e) {
                }
                if (retry) {
                    try {
                        // After a successful resend the new error, possibly null, decides whether
                        // another pass runs; a null answer is returned at once.
                        tm.reconnect();
                        result = tm.updateSegments(segments, getUpdateOption());
                        if (result == null) {
                            return result;
                        }
                        ex = result.getError();
                    } catch (TmException ex1) {
                        // A failure during reconnect or resend becomes the error for the next
                        // pass, while result still holds the previous answer.
                        ex = ex1;
                    }
                }
            }
        }
        return result;
    }

}
