/*
 * Keeps a temporary Solr-backed translation memory for one source/target locale pair, so that
 * segments stored earlier in a file can be leveraged for later ones. The constructor builds a
 * strict penalizer configuration and reads the context attributes and the in-RAM flag, then
 * connects the connector and caches its searcher and updater. Callers add segments, then query
 * them with getRepetitionInfo or getBestFuzzyMatch; both accept only a hit scoring 100 whose
 * whitespace-preserving source text equals the query. Repetition count, file name and segment id
 * travel as attributes on the stored unit through RepetitionInfo, and update overwrites them.
 */
package org.brarimex.tm3.frequents.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.configuration.penalizer.PenalizerConfigurationHelper;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.ITmSearcher;
import org.brarimex.tm3.api.ITmUpdater;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.api.util.XmlNewLineCharacterHandler;
import org.brarimex.tm3.frequents.normalizer.WhitespaceNormalizer;
import org.brarimex.tm3.frequents.normalizer.impl.WhiteSpaceNormalizerImpl;
import org.brarimex.tm3.solr.SolrConnectorProvider;
import org.brarimex.tm3.solr.tm.model.TempSolrTmConnectionInfo;

/**
 * TempTm is an abstraction layer that uses a tm connector to leverage file
 * context when processing a file.
 */
public class TempTm {

    /**
     * Pairs a stored unit with its repetition count, file name and segment id, which getTu writes
     * back into the unit's attribute map so they persist in the TM.
     */
    public static class RepetitionInfo {

        private int count = 0;
        private String filename;
        private String segid;
        private XliffTmSegment tu;

        /**
         * Rebuilds state from a unit returned by a search; if the count attribute is absent or not
         * numeric, Integer.parseInt throws NumberFormatException.
         */
        public RepetitionInfo(XliffTmSegment tu) {
            this.tu = tu;
            this.count = Integer.parseInt(tu.getAttributeMap().get(ATTR_COUNT));
            this.filename = tu.getAttributeMap().get(ATTR_FILENAME);
            this.segid = tu.getAttributeMap().get(ATTR_SEGID);
        }

        /**
         * Used for a first occurrence, so the count starts at 1.
         */
        public RepetitionInfo(XliffTmSegment tu, String filename, String segid) {

            this.tu = tu;
            this.count = 1;
            this.filename = filename;
            this.segid = segid;

        }

        public XliffTarget getBestMatch() {
            return tu.getTarget();
        }

        public int getCount() {
            return this.count;
        }

        public String getFilename() {
            return filename;
        }

        public String getSegId() {
            return segid;
        }

        /**
         * Creates the attribute map when it is absent and overwrites the three attributes from the
         * current fields on every call; for example, a count of 2 is stored as "3" after one
         * increaseRepetitionCount.
         */
        public XliffTmSegment getTu() {

            if (tu.getAttributeMap() == null) {
                tu.setAttributeMap(new HashMap<String, String>());
            }

            tu.getAttributeMap().put(ATTR_COUNT, String.valueOf(count));
            tu.getAttributeMap().put(ATTR_FILENAME, filename);
            tu.getAttributeMap().put(ATTR_SEGID, segid);

            return tu;

        }

        /**
         * Changes only the field; the TM keeps the old count until update is called with this
         * info.
         */
        public void increaseRepetitionCount() {
            this.count += 1;
        }

    }

    /**
     * Attribute keys read by the one-argument constructor and written by getTu, so stored and read
     * values stay in step.
     */
    private static final String ATTR_COUNT = "count";
    private static final String ATTR_FILENAME = "filename";
    private static final String ATTR_SEGID = "segid";
    private static final SolrConnectorProvider SOLR_CONNECTOR_PROVIDER = new SolrConnectorProvider();
    private static final Log _logger = LogFactory.getLog(TempTm.class);
    private WhitespaceNormalizer _whiteSpaceNormalizer = null;
    private List<String> contextAttributes;
    private PenalizerConfiguration fuzzyPenalizationConfig;
    /**
     * A value of 100 turns fuzzy repetition search off; the setter keeps it within 0..100.
     */
    private int fuzzyRepetitionThreshold = 100;
    private Locale sourceLocale;
    private Locale targetLocale;
    private boolean tempTmInRam = false;
    private ITmConnector tm;
    private ITmSearcher tmSearcher;
    private ITmUpdater tmUpdater;

    /**
     * contextAttributes stays null when checkContextAttributes is false, and createQueryAttributes
     * then yields an empty map.
     */
    public TempTm(Locale source, Locale target, Configuration config, boolean ignoreWhitespace, boolean checkContextAttributes) throws TmException {
        this.sourceLocale = source;
        this.targetLocale = target;
        this.fuzzyPenalizationConfig = createFuzzyPenalizationConfig(config, ignoreWhitespace);

        if (checkContextAttributes) {
            // Falls back to an empty list when the key is missing.
            this.contextAttributes = ConfigurationHelper.getStringList(config, "frequents.extractor.uniqueByContext",
                                                                       new ArrayList<String>());
        }

        // Must be read before createTempTm runs, because that method copies tempTmInRam,
        // contextAttributes and fuzzyPenalizationConfig into the connection info.
        this.tempTmInRam = ConfigurationHelper.getBooleanValue(config, "frequents.temptm.inram", tempTmInRam);

        // hide tm connector.
        setTm(createTempTm(source, target));
        setTmSearcher(getTm().getSearcher());
        setTmUpdater(getTm().getUpdater());

        if (ignoreWhitespace) {
            this._whiteSpaceNormalizer = new WhiteSpaceNormalizerImpl();
        }
    }

    public void add(XliffSegment docSegment, XliffTmSegment bestMatch, String filename, String segid) throws TmException {
        XliffTmSegment tu;
        // With no best match, the source content is also used as the target, so the unit can still
        // be found as a repetition.
        if (bestMatch == null) {
            if (_whiteSpaceNormalizer != null) {
                tu = _whiteSpaceNormalizer.normalizeWhiteSpaceInSource(docSegment, sourceLocale, targetLocale);
            } else {
                tu = new XliffTmSegment(docSegment.getSource().getXliffContent(), sourceLocale,
                                        docSegment.getSource().getXliffContent(), targetLocale);
            }
        } else {
            if (_whiteSpaceNormalizer != null) {
                tu = _whiteSpaceNormalizer.normalizeWhiteSpaceInSource(docSegment, bestMatch, sourceLocale,
                                                                       targetLocale);
            } else {
                tu = new XliffTmSegment(docSegment.getSource().getXliffContent(), sourceLocale,
                                        bestMatch.getTarget().getXliffContent(), targetLocale);
            }

            // Carries the creator and creation date of the leveraged match over to the new unit.
            tu.setCreationUser(bestMatch.getCreationUser());
            tu.setCreationDate(bestMatch.getCreationDate());
        }

        // Context attributes go in first; the RepetitionInfo below then adds count, filename and
        // segid to this same map.
        tu.setAttributeMap(createQueryAttributes(docSegment));

        // Null file names and segment ids are stored as empty strings.
        RepetitionInfo info = new RepetitionInfo(tu, (filename != null) ? filename : "",
                                                 (segid != null) ? segid : "");
        // APPEND adds a new unit, unlike update, which overwrites.
        getTmUpdater().updateSegment(info.getTu(), UpdateOption.APPEND);
    }

    public void disconnect() {
        getTm().disconnect();
    }

    /**
     * Returns null without querying when the threshold is 100. The search uses the
     * whitespace-normalized segment, but its attributes come from the original paragraph.
     */
    public XliffTmSegment getBestFuzzyMatch(XliffSegment docSegment) throws TmException {
        if (getFuzzyRepetitionThreshold() >= 100) {
            return null;
        }

        XliffSegment searchSegment = docSegment;
        if (_whiteSpaceNormalizer != null) {
            searchSegment = _whiteSpaceNormalizer.normalizeWhiteSpaceInSource(docSegment, sourceLocale, targetLocale);
        }

        TmQuery query = new TmQuery(searchSegment);
        query.setFuzzyThreshold(getFuzzyRepetitionThreshold());
        query.setAttributeMap(createQueryAttributes(docSegment));
        query.setMaxResults(100);

        List<XliffTmSegment> segments = getTmSearcher().search(query);
        // getMatch still returns only a hit with score 100 whose text equals the search source,
        // whatever threshold the query used.
        return getMatch(segments, searchSegment);
    }

    public RepetitionInfo getBestFuzzyRepetitionInfo(XliffSegment docSegment) throws TmException {

        XliffTmSegment match = getBestFuzzyMatch(docSegment);
        if (match != null) {
            // The stored count attribute is parsed back into the returned info.
            return new RepetitionInfo(match);
        }

        return null;

    }

    public int getFuzzyRepetitionThreshold() {
        return fuzzyRepetitionThreshold;
    }

    /**
     * fileType is passed to the query as the document datatype.
     */
    public RepetitionInfo getRepetitionInfo(XliffSegment docSegment, String fileType) throws TmException {

        XliffTmSegment match = queryBestTu(docSegment, fileType);
        if (match != null) {
            return new RepetitionInfo(match);
        }

        return null;

    }

    /**
     * For example, 85 is accepted, 100 disables fuzzy search, and 101 or -1 throws.
     */
    public void setFuzzyRepetitionThreshold(int value) {
        if (value >= 0 && value <= 100) {
            this.fuzzyRepetitionThreshold = value;
        } else {
            throw new IllegalArgumentException("fuzzyRepetitionThreshold must be in range [0..100] (100 to disable)");
        }
    }

    public void update(RepetitionInfo info) throws TmException {
        // OVERWRITE replaces the stored unit with one that carries the current count, filename and
        // segid.
        getTmUpdater().updateSegment(info.getTu(), UpdateOption.OVERWRITE);
    }

    private PenalizerConfiguration createFuzzyPenalizationConfig(Configuration config, boolean ignoreWhitespace) {
        // Starts from the configured penalizer, then forces fixed values below, whatever the
        // configuration holds.
        PenalizerConfiguration result = PenalizerConfigurationHelper.createPenalizerConfiguration(config);

        // Guarded because a configuration may have no auto-corrector section.
        if (result.getAutoCorrectorConfig() != null) {
            // we don't attempt to correct tags to compute fuzzies.
            result.getAutoCorrectorConfig().setCorrectTags(false);
        }

        // configure the whole thing to be the most rigorous and
        // counter some of the drop of default values

        result.setCaseValue(1);
        result.setNonLiteralValue(1F);
        result.setWhitespaceValue(2F);
        result.setTagValue(1);

        // make sure we aren't checking TM sources.
        result.setLocalTmValue(0);
        result.setRemoteTmValue(0);
        result.setSecondaryTmValue(0);
        result.setPrivateTuValue(0);
        result.setPublicTuValue(0);
        result.setAlignValue(0);
        result.setMtValue(0);
        result.setMultipleTransValue(0);

        // similarly we clear the attribute score.
        result.setAttributesValue(0);
        // Clearing these configurations also leaves no attribute penalty in the score.
        result.setPenalizableAttributesConfiguration(null);
        result.setGoldenAttributesConfiguration(null);

        // Together with the zeroed origin, attribute and single-word values, this leaves case,
        // non-literal, whitespace and tag values as the only fixed penalties.
        result.setCRCCheckType(PenalizerConfiguration.CRCCheckType.DISABLED);

        // make sure no single word penalization is enabled.
        result.setSingleWordList(null);
        result.setSingleWordValue(0);

        return result;

    }

    /**
     * Builds the map used both for stored units and for queries, so a hit must agree on every
     * configured attribute the paragraph carries; for example, contextAttributes [a, b] with
     * paragraph attributes {a=x} gives {a=x}.
     */
    private Map<String, String> createQueryAttributes(XliffSegment docSegment) {
        Map<String, String> attributes = new HashMap<String, String>();

        if (CollectionUtils.isNotEmpty(contextAttributes)) {
            // only search for fuzzies / repetitions where the given attributes match.
            for (String attribute : contextAttributes) {
                if (docSegment.getParagraph().getUserAttributes().containsKey(attribute)) {
                    attributes.put(attribute, docSegment.getParagraph().getUserAttributes().get(attribute));
                }
            }

        }
        return attributes;
    }

    /**
     * Reads fields that the constructor has already set; the connector is connected before it is
     * returned.
     */
    private ITmConnector createTempTm(Locale source, Locale target) throws TmException {

        TempSolrTmConnectionInfo info = new TempSolrTmConnectionInfo();

        info.setName("Temporary tm for leveraging");
        info.setSource(source);
        info.setTarget(target);
        info.setContextAttributes(this.contextAttributes);

        info.setPenalizerConfig(fuzzyPenalizationConfig);
        info.setCountFuzzy(false);
        info.setInRam(tempTmInRam);

        ITmConnector result = (ITmConnector) SOLR_CONNECTOR_PROVIDER.getConnector(info);

        result.connect();

        return result;

    }

    /**
     * Null or empty results give null. Otherwise the first hit in list order that passes both
     * checks is returned.
     */
    private XliffTmSegment getMatch(List<XliffTmSegment> matches, XliffSegment searchSegment) {

        if (CollectionUtils.isEmpty(matches)) {
            return null;
        }

        // check xliff character compatible newlines.
        XliffSource searchSource = new XliffSource(XliffUtils.createSegmentElement(XmlNewLineCharacterHandler.convertLineBreaksCharactersInEquivText(searchSegment.getSource().getXliffContent())), null);

        for (XliffTmSegment seg : matches) {

            // Only exact-score hits are considered; lower scores are skipped.
            if (seg.getTarget().getScore().getValue() == 100) {

                // check the source text again to make sure it really matches
                if (seg.getSource().getTextWithWhite().equals(searchSource.getTextWithWhite())) {
                    return seg;
                }

            }

        }

        return null;

    }

    private ITmConnector getTm() {
        return tm;
    }

    private ITmSearcher getTmSearcher() {
        return tmSearcher;
    }

    private ITmUpdater getTmUpdater() {
        return tmUpdater;
    }

    /**
     * Looks up exact repetitions: it searches with the normalized source, the datatype and the
     * context attributes, then filters the results through getMatch.
     */
    private XliffTmSegment queryBestTu(XliffSegment docSegment, String fileType) throws TmException {

        XliffSegment searchSegment = docSegment;
        if (_whiteSpaceNormalizer != null) {
            searchSegment = _whiteSpaceNormalizer.normalizeWhiteSpaceInSource(docSegment, sourceLocale, targetLocale);
        }

        TmQuery query = new TmQuery(searchSegment);
        // This threshold is fixed at 90 and does not depend on fuzzyRepetitionThreshold.
        query.setFuzzyThreshold(90);
        query.setDocumentDatatype(fileType);
        query.setAttributeMap(createQueryAttributes(docSegment));

        List<XliffTmSegment> segments = getTmSearcher().search(query);
        XliffTmSegment bestTarget;

        // When debug logging is enabled, the query and each hit's score, creator, source and
        // evaluation are printed to standard error.
        if (_logger.isDebugEnabled()) {
            System.err.println("Query: " + docSegment.getSource().getXliffContent());

            if (segments != null) {
                for (XliffTmSegment seg : segments) {
                    System.err.println("    score " + seg.getTarget().getScore().getValue() + " "
                                       + seg.getCreationUser() + ": " + seg.getSource().getXliffContent() + "\n    "
                                       + seg.getEvaluation());
                }
            }
        }

        bestTarget = getMatch(segments, searchSegment);

        return bestTarget;
    }

    /**
     * These setters are called only from the constructor, which assigns the connector, searcher
     * and updater once.
     */
    private void setTm(ITmConnector tm) {
        this.tm = tm;
    }

    private void setTmSearcher(ITmSearcher tmSearcher) {
        this.tmSearcher = tmSearcher;
    }

    private void setTmUpdater(ITmUpdater tmUpdater) {
        this.tmUpdater = tmUpdater;
    }
}
