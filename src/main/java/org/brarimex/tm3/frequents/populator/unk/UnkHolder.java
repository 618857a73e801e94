package org.brarimex.tm3.frequents.populator.unk;

import com.google.common.collect.Maps;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.configuration.penalizer.PenalizerConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffHeader;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffPhase;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTool;
import org.brarimex.tm3.api.Messages;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.frequents.populator.util.FrequentsPopulatorValidator;
import org.brarimex.tm3.frequents.report.UniqueFileInfo;
import org.brarimex.tm3.frequents.utils.TempTm;
import org.brarimex.tm3.leveragesupport.HiddenSegmentsFilter;
import org.brarimex.tm3.leveragesupport.hiddensegments.HiddenSegmentsFilterImpl;
import org.brarimex.tm3.penalizer2.Match;
import org.brarimex.tm3.penalizer2.TmMatchPenalizer;
import org.brarimex.tm3.util.XliffHelper;

/**
 * This class reads and holds all of the XLIFF files that have populated targets
 * in memory.
 */
public class UnkHolder {
    /**
     * Used both when adding to the temp TM and when looking up repetitions and querying, so every
     * use must carry the same value.
     */
    private static final String FILE_TYPE = "x-populate";

    private static final Log LOG = LogFactory.getLog(UnkHolder.class);

    /**
     * This is for reports about unique unk files
     */
    private final List<UniqueFileInfo> _fileInfos;

    /**
     * Filters out hidden segments.
     */
    private final HiddenSegmentsFilter _hiddenSegmentsFilter;

    private final PenalizerConfiguration _penalizationConfig;

    /**
     * Source locale.
     */
    private final Locale _sourceLocale;

    /**
     * Target locale.
     */
    private final Locale _targetLocale;

    /**
     * remembers what's in the tm
     */
    private TempTm _tempTm;

    /**
     * a map that relates unk file names to a map of wfProcess Ids and xliff
     * segments
     */
    private final HashMap<String, Map<String, XliffSegment>> _unkFileMap;

    /**
     * The phases.
     */
    private final List<XliffPhase> _unkPhases;

    /**
     * The tools.
     */
    private final List<XliffTool> _unkTools;

    /**
     * a unique id
     */
    private int _wfTmId;

    /**
     * Reads all of the unk files and makes them matchable by the temp TM.
     * Also instantiates the TempTM.
     * 
     * @param unkFiles
     *            a list of filenames of the unk files
     * @param sourceLocale
     *            The source locale.
     * @param targetLocale
     *            The target locale.
     * @param configuration
     *            The CONFIGURATION
     * @param ignoreWs
     *            Ignore whitespace
     * @throws TmException
     */
    public UnkHolder(final List<String> unkFiles, final Locale sourceLocale,
            final Locale targetLocale, final Configuration configuration,
            boolean ignoreWs) throws TmException {
        // Reading errors surface as RuntimeException from readUNKFiles, not as TmException. The
        // caller's file list is sorted in place, so it must be mutable.
        _sourceLocale = sourceLocale;
        _targetLocale = targetLocale;
        _hiddenSegmentsFilter = new HiddenSegmentsFilterImpl();

        _unkPhases = new ArrayList<>();
        _unkTools = new ArrayList<>();
        _unkFileMap = new HashMap<>();
        _wfTmId = 0;
        _penalizationConfig = createPenalizationConfig(configuration);

        // The temp TM and file-info list must exist before any file is read.
        initializeTempTm(configuration, ignoreWs);
        _fileInfos = new ArrayList<>();
        try {
            readUNKFiles(unkFiles);
        } catch (RuntimeException | Error e) {
            _tempTm.disconnect();
            throw e;
        }
    }

    /**
     * Disconnects the temp TM. findMatch cannot be used afterwards.
     */
    public void close() {
        getTempTm().disconnect();
    }

    /**
     * Locates the source segment in the UNK files and copies its target into a
     * new target.
     * 
     * @param segment
     *            The source Segment.
     * @return an UnkSearchResult
     * @throws TmException
     */
    public UnkSearchResult findMatch(XliffSegment segment) throws TmException {
        // Returns null when the segment has no exact repetition in the temp TM, or when the
        // repetition's file has no entry in the map. The result's target may itself be null when
        // the penalizer drops the match.
        final TempTm.RepetitionInfo info = getTempTm().getRepetitionInfo(segment,
                FILE_TYPE);
        if (info != null) {
            String unkFile = info.getFilename();
            String unkWfpId = info.getSegId();
            Map<String, XliffSegment> unkTus = getUnkFileMap().get(unkFile);
            if (unkTus != null) {
                XliffSegment unk = unkTus.get(unkWfpId);
                return new UnkSearchResult(leverageSegment(segment, unk), unk,
                        unkFile, unkWfpId);
            }
        }
        return null;
    }

    public List<UniqueFileInfo> getFileInfos() {
        return _fileInfos;
    }

    public List<XliffPhase> getUnkPhases() {
        return _unkPhases;
    }

    public List<XliffTool> getUnkTools() {
        return _unkTools;
    }

    /**
     * Adds an unk file's source segments to the temp tm.
     * 
     * @param document
     *            The Xliff Document.
     * @param unkFile
     *            the unk file
     * @throws TmException
     */

    private void addFileToTempTm(final XliffDocument document,
            final String unkFile) throws TmException {
        // Registered before iterating, so a file with no usable segments still gets an empty
        // entry. A repeated file name replaces the earlier entry.
        HashMap<String, XliffSegment> unkTus = new HashMap<>();
        getUnkFileMap().put(unkFile, unkTus);

        XliffDocument.XliffParagraphIterator paraIt = document.getParagraphIterator();
        while (paraIt.hasNext()) {
            XliffParagraph para = paraIt.next();

            List<XliffSegment> segments = getHiddenSegmentsFilter()
                    .filterHiddenSegments(
                            XliffHelper.getSegmentsAsList(para));

            Iterator<XliffSegment> segIt = segments.iterator();
            while (segIt.hasNext()) {
                XliffSegment segment = segIt.next();
                XliffTarget target = segment.getTarget();

                // Incremented for every visible segment, including those skipped below. The
                // counter is never reset, so ids are 1-based and unique across all files. For
                // example, if the first file has 3 visible segments, the second file's segments
                // start at id 4.
                incrementWfTmId();

                if (target == null || target.isEmpty()) {
                    continue;
                }

                // Every non-empty segment is stored, but only the first occurrence of a repeated
                // source is added to the temp TM. Because files are read in sorted order, lookups
                // resolve to the earliest file's segment.
                unkTus.put(String.valueOf(getWfTmId()), segment);

                TempTm.RepetitionInfo info = getTempTm().getRepetitionInfo(segment,
                        FILE_TYPE);
                if (info == null) {
                    getTempTm().add(segment, new XliffTmSegment(segment),
                            unkFile, String.valueOf(getWfTmId()));
                }
            }
        }
    }

    /**
     * Creates a penalizer configuration with most penalties disabled.
     * 
     * @param config
     *            The configuration.
     * @return a {@link PenalizerConfiguration} object
     */
    private PenalizerConfiguration createPenalizationConfig(
            final Configuration config) {
        // Penalty values are zeroed and the attribute, CRC and single-word checks are switched
        // off, so differences between the unk source and the queried segment add no penalty. The
        // auto-corrector may be absent, hence the null check.
        final PenalizerConfiguration result = PenalizerConfigurationHelper
                .createPenalizerConfiguration(config);
        if (result.getAutoCorrectorConfig() != null) {
            result.getAutoCorrectorConfig().setCorrectTags(false);
        }
        result.setCaseValue(0);
        result.setNonLiteralValue(0.0);
        result.setWhitespaceValue(0.0);
        result.setTagValue(0.0);
        result.setLocalTmValue(0);
        result.setRemoteTmValue(0);
        result.setSecondaryTmValue(0);
        result.setPrivateTuValue(0);
        result.setPublicTuValue(0);
        result.setAlignValue(0);
        result.setMtValue(0);
        result.setMultipleTransValue(0);
        result.setAttributesValue(0);
        result.setPenalizableAttributesConfiguration(null);
        result.setGoldenAttributesConfiguration(null);
        result.setCRCCheckType(PenalizerConfiguration.CRCCheckType.DISABLED);
        result.setSingleWordList(null);
        result.setSingleWordValue(0);
        return result;
    }

    private HiddenSegmentsFilter getHiddenSegmentsFilter() {
        return _hiddenSegmentsFilter;
    }

    private PenalizerConfiguration getPenalizationConfig() {
        return _penalizationConfig;
    }

    /**
     * @return Source locale.
     */

    private Locale getSourceLocale() {
        return _sourceLocale;
    }

    /**
     * @return Target locale.
     */
    private Locale getTargetLocale() {
        return _targetLocale;
    }

    private TempTm getTempTm() {
        return _tempTm;
    }

    private HashMap<String, Map<String, XliffSegment>> getUnkFileMap() {
        return _unkFileMap;
    }

    private int getWfTmId() {
        return _wfTmId;
    }

    private void incrementWfTmId() {
        _wfTmId++;
    }

    /**
     * Instantiates the temp tm.
     * 
     * @param configuration
     *            Configuration
     * @param ignoreWs
     *            ignore Whitespace
     * @throws TmException
     */
    private void initializeTempTm(final Configuration configuration,
            boolean ignoreWs) throws TmException {
        _tempTm = new TempTm(getSourceLocale(), getTargetLocale(), configuration,
                ignoreWs, false);
        // A threshold of 100 means only full-score repetitions are reported by getRepetitionInfo.
        _tempTm.setFuzzyRepetitionThreshold(100);
    }

    /**
     * "Leverages" the UNK Target on the segment. Takes the UNK target as is
     * if both sources match ignoring case; otherwise uses the penalized match.
     * 
     * @param segment
     *            The Source Segment.
     * @param unk
     *            The UNK Segment.
     * @return an XliffTarget.
     */
    private XliffTarget leverageSegment(final XliffSegment segment, final XliffSegment unk) {
        // Sources equal ignoring case get the unk target verbatim. Any other repetition goes
        // through the penalizer, which works from this segment's query.
        if (unk.getSource().getXliffContent().equalsIgnoreCase(
                segment.getSource().getXliffContent())) {
            return new XliffTarget(
                    XliffUtils.createTargetElement(
                            unk.getTarget().getXliffContent()),
                    null);
        } else {
            /*
             * Leverage the segment based on the penalized matching.
             */
            TmSegmentMatch tempUnk = new Match(unk);
            // Only full-score repetitions reach this point, so the single candidate starts at 100.
            tempUnk.setScore(100);
            List<TmSegmentMatch> tempUnks = new ArrayList<>();
            tempUnks.add(tempUnk);
            TmQuery query = new TmQuery(segment);
            query.setAttributeMap(Maps.newHashMap());
            query.setSourceAcceptLocale(getSourceLocale());
            query.setTargetAcceptLocale(getTargetLocale());
            query.setDocumentDatatype(FILE_TYPE);
            TmMatchPenalizer.penalizeMatches(tempUnks, query,
                    getPenalizationConfig(), false, null);
            // The penalizer may remove the candidate, in which case no target is returned.
            if (tempUnks.size() > 0) {
                return new XliffTarget(
                        XliffUtils.createTargetElement(
                                tempUnks.get(0).getXliffTargetContent()),
                        null);
            } else {
                return null;
            }
        }
    }

    /**
     * Collects the phases and tools from the header, unless already collected.
     * 
     * @param document
     */
    private void populatePhasesAndTools(final XliffDocument document) {
        // Phases and tools are taken from the first file, in sorted order, whose header has any.
        // Later files are not merged in.
        if (getUnkPhases().isEmpty()) {
            XliffHeader.XliffPhasesIterator phasesIterator = document.getHeader()
                    .getXliffPhaseIterator();
            while (phasesIterator.hasNext()) {
                getUnkPhases().add(phasesIterator.next());
            }
        }
        if (getUnkTools().isEmpty()) {
            XliffHeader.XliffToolIterator iterator = document.getHeader()
                    .getXliffToolIterator();
            while (iterator.hasNext()) {
                getUnkTools().add(iterator.next());
            }
        }
    }

    /**
     * Reads an xliff file into a Document and adds its segments to the temp
     * tm.
     * 
     * @param unkFile
     *            XLIFF file name to be processed.
     * @throws TmException
     */
    private void readUNKFile(final String unkFile) throws TmException {
        XliffDocument document = new XliffDocument(new File(unkFile));
        // Reset per file, so the warning below reports the hidden-segment count of this file only.
        getHiddenSegmentsFilter().initializeFilter();
        try {
            FrequentsPopulatorValidator.checkValidFrequentsLanguages(document,
                    getSourceLocale(), getTargetLocale());
            populatePhasesAndTools(document);
            addFileToTempTm(document, unkFile);
            final UniqueFileInfo info = new UniqueFileInfo();
            info.setFileName(unkFile);
            info.setSegmentNumber(document.getTotalSegmentCount());
            getFileInfos().add(info);
        } finally {
            // Runs even when validation fails, so the warning is logged and the document disposed
            // in every case.
            if (getHiddenSegmentsFilter().getCountOfHiddenSegments() > 0) {
                LOG.warn(String.format(Messages.getString("TxlfPopulator.0"), //$NON-NLS-1$
                        getHiddenSegmentsFilter().getCountOfHiddenSegments(),
                        unkFile));
            }
            document.dispose();
        }        
    }

    /**
     * Reads a list of files, in sorted order, into Documents and adds their
     * segments to the temp tm.
     * 
     * @param unkFiles
     *            a list of filenames of unk files
     */
    private void readUNKFiles(final List<String> unkFiles) {
        // Sorting fixes which file wins for repeated sources and how ids are assigned.
        Collections.sort(unkFiles);
        try {
            for (String unkFile : unkFiles) {
                readUNKFile(unkFile);
            }
        } catch (TmException ex) {
            LOG.error(String.format(Messages.getString("UnkHolder.0"), //$NON-NLS-1$
                    ex.getMessage()));
            throw new RuntimeException(ex);
        }
    }
}
