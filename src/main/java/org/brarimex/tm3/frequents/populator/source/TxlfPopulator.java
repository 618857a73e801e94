/*
 * Fills segment targets in txlf files from matches found through UnkHolder, counts each outcome,
 * writes each document back and gathers per-segment rows for an HTML population report.
 * populateTxlfFile drives one document: initialize resets counters and checks languages, and
 * populateParagraph drops hidden segments and passes the rest to populateSegments. There
 * isProcessableSegment gates each segment and populateSegment picks populated, missing or
 * unpopulated handling. finishDocument then saves counters, updates phases, tools and locale,
 * writes the file and records the file info that keys the document's rows. buildReport follows
 * once all documents are done.
 */
package org.brarimex.tm3.frequents.populator.source;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.PhaseHelper;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffPhase;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.configuration.frequents.populator.FrequentsPopulatorConfiguration;
import org.brarimex.tm3.frequents.populator.Messages;
import org.brarimex.tm3.frequents.populator.PopulateFrequents;
import org.brarimex.tm3.frequents.populator.target.TargetPopulator;
import org.brarimex.tm3.frequents.populator.unk.UnkHolder;
import org.brarimex.tm3.frequents.populator.unk.UnkSearchResult;
import org.brarimex.tm3.frequents.populator.util.FrequentsPopulatorValidator;
import org.brarimex.tm3.frequents.populator.writer.XliffDocumentWriter;
import org.brarimex.tm3.frequents.report.AbstractFileInfo;
import org.brarimex.tm3.frequents.report.ReportInfo;
import org.brarimex.tm3.frequents.report.population.FrequentsPopulationReportHtmlPage;
import org.brarimex.tm3.frequents.report.population.PopulationFileInfo;
import org.brarimex.tm3.frequents.report.population.SegmentReportInfo;
import org.brarimex.tm3.frequents.report.population.SegmentReportInfoType;
import org.brarimex.tm3.leveragesupport.HiddenSegmentsFilter;
import org.brarimex.tm3.leveragesupport.hiddensegments.HiddenSegmentsFilterImpl;
import org.brarimex.tm3.util.XliffHelper;

public class TxlfPopulator {

    /**
     * The logger is registered under PopulateFrequents, so this class's warnings appear in that
     * category.
     */
    private static final Log LOG = LogFactory.getLog(PopulateFrequents.class);
    private final boolean _copyHistory;
    private final CountersHolder _countersHolder;
    /**
     * Set by finishDocument and read right after it as the key for the document's rows; null until
     * the first document finishes.
     */
    private PopulationFileInfo _currentFileInfo = null;
    private final HiddenSegmentsFilter _hiddenSegmentsFilter;
    private final boolean _populateContext;
    private final boolean _populateExact;
    private final boolean _populateLocked;
    private ReportInfo _reportInfo;
    /**
     * Report rows for the document in progress; replaced with a fresh list before and after each
     * document, so rows never carry over.
     */
    private List<SegmentReportInfo> _segmentReportInfos;
    /**
     * One entry per finished document, mapping its file info to its rows; as a HashMap it does not
     * keep document order.
     */
    private final Map<AbstractFileInfo, List<SegmentReportInfo>> _segmentsInfo;
    private final Locale _sourceLocale;
    private final Locale _targetLocale;
    private final TargetPopulator _targetPopulator;
    private final UnkHolder _unkHolder;
    private final XliffDocumentWriter _xliffDocumentWriter;

    public TxlfPopulator(FrequentsPopulatorConfiguration config, Locale sourceLocale, Locale targetLocale,
            UnkHolder unkHolder, XliffDocumentWriter xliffDocumentWriter, ReportInfo reportInfo) {
        this._copyHistory = config.isPopulateSegmentHistory();
        this._countersHolder = new CountersHolder();
        this._hiddenSegmentsFilter = new HiddenSegmentsFilterImpl();
        this._populateContext = config.isPopulateContextMatch();
        this._populateExact = config.isPopulateExactMatch();
        this._populateLocked = config.isPopulateLockedSegment();
        this._reportInfo = new ReportInfo();
        this._segmentsInfo = new HashMap<>();
        this._sourceLocale = sourceLocale;
        this._targetLocale = targetLocale;
        // The same history flag drives both phase-name lookup in this class and the
        // TargetPopulator.
        this._targetPopulator = new TargetPopulator(config.isPopulateSegmentHistory());
        this._unkHolder = unkHolder;
        this._xliffDocumentWriter = xliffDocumentWriter;
        // Replaces the ReportInfo created above with the caller's instance, so the file infos
        // added in finishDocument end up in the caller's object.
        this._reportInfo = reportInfo;
        this._segmentReportInfos = new ArrayList<>();
    }

    /**
     * Meant to run after every document has been processed: the page receives the shared
     * ReportInfo and the collected rows per file, then builds at the given path.
     */
    public void buildReport(String pathToReport) throws TmException, IOException {
        FrequentsPopulationReportHtmlPage populationReportHtmlPage = new FrequentsPopulationReportHtmlPage();
        populationReportHtmlPage.setReportInfo(getReportInfo());
        populationReportHtmlPage.setSegmentInfoAndAttributes(getSegmentsInfo());
        populationReportHtmlPage.setPathToReportFile(pathToReport);
        populationReportHtmlPage.build();
    }

    public CountersHolder getCountersHolder() {
        return this._countersHolder;
    }

    public UnkHolder getUnkHolder() {
        return this._unkHolder;
    }

    /**
     * process each txlf file
     */
    public void populateTxlfFile(String txlfFile, int i, String phaseName) throws TmException {
        // Created before the try, so a failure here skips both the hidden-segment warning and
        // dispose.
        XliffDocument document = new XliffDocument(new File(txlfFile));

        try {

            // Starts a fresh list per document; if the previous document threw before its rows
            // were stored, those partial rows are dropped here.
            this._segmentReportInfos = new ArrayList<>();
            initialize(i, document, txlfFile);

            String currentPhaseName = phaseName;
            // A blank phase name falls back to the earliest phase found by getCurrentPhaseName,
            // which may itself be null.
            if (StringUtils.isBlank(phaseName)) {
                currentPhaseName = getCurrentPhaseName(document);
            }

            XliffDocument.XliffParagraphIterator paraIt = document.getParagraphIterator();

            populateParagraph(paraIt, txlfFile, currentPhaseName);

            finishDocument(document, txlfFile, i);

            // Reached only when population and writing succeed, so a failing document leaves no
            // rows in the report map.
            getSegmentsInfo().put(getCurrentFileInfo(), getSegmentReportInfos());
            this._segmentReportInfos = new ArrayList<>();

        } finally {
            // Runs even on failure: the hidden-segment warning is logged before the document is
            // released.
            logResult(txlfFile, i);
            document.dispose();
        }
    }

    /**
     * Fields that depend on the target fall back to defaults when the segment has none: empty
     * text, a null qualifier and score 0. The score is also 0 when a target exists but has no
     * score.
     */
    private SegmentReportInfo createSegmentReportInfo(XliffSegment segment, String originalTUID, String segmentID,
            String frequentsSegmentID, String frequentFileName, SegmentReportInfoType populationStatus,
            boolean locked){

        SegmentReportInfo segmentReportInfo = new SegmentReportInfo();

        segmentReportInfo.setSegmentID(segmentID);
        segmentReportInfo.setOriginalTUID(originalTUID);

        segmentReportInfo.setFrequentFileName(frequentFileName);
        segmentReportInfo.setFrequentSegmentID(frequentsSegmentID);

        segmentReportInfo.setSource(segment.getSource().getXliffContent());
        segmentReportInfo.setTarget(segment.getTarget() != null ? segment.getTarget().getXliffContent() : "");

        segmentReportInfo.setModified(segment.getEditStatus() == XliffSegmentEditStatus.MODIFIED);
        segmentReportInfo
                .setStateQualifier(segment.getTarget() != null ? segment.getTarget().getStateQualifier() : null);
        segmentReportInfo.setScore(segment.getTarget() != null && segment.getTarget().getScore() != null
                ? segment.getTarget().getScore().getValue() : 0);
        segmentReportInfo.setLocked(locked);

        segmentReportInfo.setPopulationStatus(populationStatus);

        return segmentReportInfo;
    }

    private void finishDocument(XliffDocument document, String txlfFile, int i) {
        // Counters are saved first because the file info below reads this document's values back
        // from the per-file maps. Phases, tools and target locale are set before writing so that
        // the written file carries them.
        getCountersHolder().saveCountersForDocument(i);
        getTargetPopulator().updatePhasesAndTools(document, getUnkHolder().getUnkPhases(),
                getUnkHolder().getUnkTools());
        getTargetPopulator().setTargetLocale(document, getTargetLocale());
        getXliffDocumentWriter().writeTxlfFile(txlfFile, document);

        PopulationFileInfo fileInfo = new PopulationFileInfo();
        fileInfo.setFileName(txlfFile);
        // The no-target figure comes from the running empty count and the with-target figure from
        // the prepopulated count, as copied by saveCountersForDocument.
        fileInfo.setPopulatedSegments(getCountersHolder().getPerFilePopulatedCount().get(i));
        fileInfo.setNotPopulatedSegmentsNoTarget(getCountersHolder().getPerFileNoTargetCount().get(i));
        fileInfo.setNotPopulatedSegmentsWithTarget(getCountersHolder().getPerFilePrePopulatedCount().get(i));
        getReportInfo().addFileInfo(fileInfo);

        this._currentFileInfo = fileInfo;
    }

    private PopulationFileInfo getCurrentFileInfo() {
        return this._currentFileInfo;
    }

    /**
     * With history copying, the phases come from UnkHolder; otherwise they come from the document
     * header. The list is sorted in place by date and the earliest phase's name is returned: for
     * phases B then A, where A is older, the result is A. An empty or null list gives null.
     */
    private String getCurrentPhaseName(XliffDocument doc) {
        List<XliffPhase> phases;
        if (isCopyHistory()) {
            phases = this.getUnkHolder().getUnkPhases();
        } else {
            phases = PhaseHelper.getPhases(doc.getHeader());
        }

        if (CollectionUtils.isNotEmpty(phases)) {
            phases.sort(Comparator.comparing(XliffPhase::getDate));
            return phases.get(0).getPhaseName();
        }

        return null;
    }

    private HiddenSegmentsFilter getHiddenSegmentsFilter() {
        return this._hiddenSegmentsFilter;
    }

    private ReportInfo getReportInfo() {
        return this._reportInfo;
    }

    private List<SegmentReportInfo> getSegmentReportInfos() {
        return this._segmentReportInfos;
    }

    private Map<AbstractFileInfo, List<SegmentReportInfo>> getSegmentsInfo() {
        return this._segmentsInfo;
    }

    private org.brarimex.foundation.locale.Locale getSourceLocale() {
        return this._sourceLocale;
    }

    private org.brarimex.foundation.locale.Locale getTargetLocale() {
        return this._targetLocale;
    }

    private TargetPopulator getTargetPopulator() {
        return this._targetPopulator;
    }

    private XliffDocumentWriter getXliffDocumentWriter() {
        return this._xliffDocumentWriter;
    }

    /**
     * Counts the segment as empty, which becomes the document's no-target count, and records a row
     * with no frequents ID or file name; the row's locked flag is always false here.
     */
    private void handleMissingTarget(String segmentID, String originalTUId, XliffSegment segment, Throwable ex) {

        getCountersHolder().incrementEmptyCount();

        SegmentReportInfo segmentReportInfo = createSegmentReportInfo(segment, originalTUId, segmentID, "", "",
                SegmentReportInfoType.NOT_POPULATED_NO_TARGET, false);
        getSegmentReportInfos().add(segmentReportInfo);
    }

    /**
     * The target is populated before the counter moves, so if populateTarget throws, nothing is
     * counted and populateSegment falls back to handleMissingTarget.
     */
    private void handlePopulatedTarget(XliffSegment segment, UnkSearchResult searchResult, String segmentID,
            String originalTUId, String phaseName){
        populateTarget(segment, searchResult.getUnkSegment(), searchResult.getXliffTarget(), phaseName);

        getCountersHolder().incrementPopulatedCounters();

        // Keeps only the part after the last separator: /data/freq/a.txlf gives a.txlf where the
        // separator is '/', and a path without the separator gives an empty string.
        String frequentsFileName = StringUtils.substringAfterLast(searchResult.getUnkFile(), File.separator);

        SegmentReportInfo segmentReportInfo = createSegmentReportInfo(segment, originalTUId, segmentID,
                searchResult.getUnkWfId(), frequentsFileName, SegmentReportInfoType.POPULATED,
                segment.isLocked());
        getSegmentReportInfos().add(segmentReportInfo);
    }

    /**
     * populateSegment calls this only when the segment already has non-empty target text, so the
     * status there is NOT_POPULATED_WITH_TARGET; the segment adds to the prepopulated counter.
     */
    private void handleUnpopulatedTarget(XliffSegment segment, String segmentID, String originalTUId, String txlfFile) {
        SegmentReportInfoType populationStatus = segment.getTarget() != null
                ? SegmentReportInfoType.NOT_POPULATED_WITH_TARGET : SegmentReportInfoType.NOT_POPULATED_NO_TARGET;

        SegmentReportInfo segmentReportInfo = createSegmentReportInfo(segment, originalTUId, segmentID, "", "",
                populationStatus, segment.isLocked());
        getSegmentReportInfos().add(segmentReportInfo);

        getCountersHolder().incrementPrepopulatedCounter();
    }

    /**
     * Per-file entries are zeroed before the running counters are reset. The language check runs
     * before any segment is touched, and the hidden-segment filter is initialized once per
     * document, before any paragraph is filtered.
     */
    private void initialize(int i, XliffDocument document, String txlfFile) {
        getCountersHolder().initializeCountersPerFile(i);
        getCountersHolder().resetCounters();

        FrequentsPopulatorValidator.checkValidSourceTxlfLanguages(document, getSourceLocale(), getTargetLocale());

        getHiddenSegmentsFilter().initializeFilter();
    }

    /**
     * Both the in-context and the golden match qualifier count as a context match; a segment
     * without a target never does.
     */
    private boolean isContextMatch(XliffSegment segment) {
        if (segment.getTarget() != null) {
            return XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH.equals(segment.getTarget().getStateQualifier())
                    || XliffTargetStateQualifierEnum.GOLDEN_MATCH.equals(segment.getTarget().getStateQualifier());
        }
        return false;
    }

    private boolean isCopyHistory() {
        return _copyHistory;
    }

    /**
     * Requires a score of exactly 100 together with the EXACT_MATCH qualifier; a score of 100 with
     * an in-context qualifier is not an exact match here.
     */
    private boolean isExactMatch(XliffSegment segment) {
        return segment.getTarget() != null && segment.getTarget().getScore() != null
                && segment.getTarget().getScore().getValue() == 100
                && segment.getTarget().getStateQualifier() == XliffTargetStateQualifierEnum.EXACT_MATCH;
    }

    private boolean isPopulateContext() {
        return this._populateContext;
    }

    private boolean isPopulateExact() {
        return this._populateExact;
    }

    private boolean isPopulateLocked() {
        return this._populateLocked;
    }

    /**
     * Locked segments are skipped unless locked population is enabled, and a segment without a
     * target is always processable. With a target, an EXCLUDED state rejects it, a context match
     * needs populateContext and an exact match needs populateExact. For example, an EXACT_MATCH
     * target scored 100 with populateExact off gives exactMatch true and contextMatch false, so
     * the result is false and the segment is reported as not populated.
     */
    private boolean isProcessableSegment(XliffSegment segment, XliffTarget target) {
        if (!isPopulateLocked() && segment.isLocked()) {
            return false;
        }

        if (target != null) {
            boolean contextMatch = isContextMatch(segment);
            boolean exactMatch = isExactMatch(segment);

            // segment won't be processed if nor 'Populate context match', nor 'Populate exact
            // match' is set and segment is in context nor exact match
            return !XliffTargetStateEnum.EXCLUDED.equals(target.getState()) && (isPopulateContext() || !contextMatch)
                    && (isPopulateExact() || !exactMatch || contextMatch);
        }

        return true;
    }

    private void logResult(String txlfFile, int i) {
        // The localized message is a format template filled with the hidden-segment count and the
        // file path.
        if (this.getHiddenSegmentsFilter().getCountOfHiddenSegments() > 0) {
            LOG.warn(String.format(Messages.getString("TxlfPopulator.0"),
                    this.getHiddenSegmentsFilter().getCountOfHiddenSegments(), txlfFile));
        }
    }

    /**
     * Hidden segments are removed before processing, so they are neither counted nor reported;
     * update is called on each paragraph only after all its remaining segments have been handled.
     */
    private void populateParagraph(XliffDocument.XliffParagraphIterator paraIt, String txlfFile, String currentPhaseName) throws TmException{
        while (paraIt.hasNext()) {
            XliffParagraph para = paraIt.next();
            List<XliffSegment> segments = getHiddenSegmentsFilter()
                    .filterHiddenSegments(XliffHelper.getSegmentsAsList(para));
            Iterator<XliffSegment> segIt = segments.iterator();

            populateSegments(segIt, txlfFile, currentPhaseName);

            para.update();
        }

    }

    /**
     * A match with an unk segment and a target is populated, and a match without a target is
     * recorded as missing. Without a usable match, existing non-empty target text is reported as
     * unpopulated with target; anything else is recorded as missing. Exceptions from findMatch
     * propagate, while population failures are logged and downgraded to missing so that one
     * segment cannot abort the file.
     */
    private void populateSegment(XliffSegment segment, XliffTarget target, XliffSource source,
                                 String segmentID, String originalTUID, String txlfFile, String phaseName) throws TmException {
        UnkSearchResult searchResult = this.getUnkHolder().findMatch(segment);

        if (searchResult != null && searchResult.getUnkSegment() != null) {
            if (searchResult.getXliffTarget() == null) {
                handleMissingTarget(segmentID, originalTUID, segment, null);
            } else {
                try {
                    handlePopulatedTarget(segment, searchResult, segmentID, originalTUID, phaseName);
                } catch (Exception ex) {
                    LOG.warn("Target population failed for segment " + segmentID + " in " + txlfFile, ex);
                    handleMissingTarget(segmentID, originalTUID, segment, ex);
                }

            }
        } else if ((target != null) && !StringUtils.isEmpty(target.getXliffContent())) {
            handleUnpopulatedTarget(segment, segmentID, originalTUID, txlfFile);
        } else {
            handleMissingTarget(segmentID, originalTUID, segment, null);
        }
    }

    private void populateSegments(Iterator<XliffSegment> segmentIterator, String txlfFile, String phaseName) throws TmException {
        while (segmentIterator.hasNext()) {
            XliffSegment segment = segmentIterator.next();
            XliffSource source = segment.getSource();
            XliffTarget target = segment.getTarget();
            // Incremented before the ID is taken, so report IDs run 1, 2, 3 within each document
            // because initialize resets the running count; the third segment gets "3".
            getCountersHolder().incrementSegmentCount();
            String originalTUId = segment.getId();
            String segmentID = String.valueOf(getCountersHolder().getSegmentCount());
            if (!isProcessableSegment(segment, target)){
                // Skipped segments get their status from whether a target exists, and every one of
                // them adds to the prepopulated counter.
                SegmentReportInfoType populationStatus = segment.getTarget() != null
                        ? SegmentReportInfoType.NOT_POPULATED_WITH_TARGET
                        : SegmentReportInfoType.NOT_POPULATED_NO_TARGET;

                SegmentReportInfo segmentReportInfo = createSegmentReportInfo(segment, originalTUId, segmentID, "", "",
                        populationStatus, segment.isLocked());
                getSegmentReportInfos().add(segmentReportInfo);
                getCountersHolder().incrementPrepopulatedCounter();
            } else {
                populateSegment(segment, target, source, segmentID, originalTUId, txlfFile, phaseName);
            }
        }
    }

    /**
     * Passes the UnkHolder's phases and the resolved phase name to TargetPopulator along with the
     * matched segment and its target.
     */
    private void populateTarget(XliffSegment segment, XliffSegment unk, XliffTarget newTarget, String phaseName){
        getTargetPopulator().populateTarget(segment, unk, newTarget, this.getUnkHolder().getUnkPhases(), phaseName);
    }
}
