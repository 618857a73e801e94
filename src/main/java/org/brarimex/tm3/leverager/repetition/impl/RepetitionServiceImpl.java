/*
 * Records analysed segments in a temporary Solr-backed TM and finds repetitions by fuzzy-searching
 * it. The constructor first builds a penalizer configuration and then opens a connector. That
 * connector sits either on a local repository with a random name under the working directory or on
 * a temporary TM that may live in RAM. add writes through the connector, getRepetitionInfo
 * searches it and wraps the top hit, and disconnect closes it, so adds and lookups share one store
 * for the object's lifetime.
 */
package org.brarimex.tm3.leverager.repetition.impl;

import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.configuration.Configuration;
import org.brarimex.configuration.penalizer.PenalizerConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.leverager.repetition.RepetitionService;
import org.brarimex.tm3.leverager.repetition.model.RepetitionInfo;
import org.brarimex.tm3.solr.LocalSolrRepositoryManager;
import org.brarimex.tm3.solr.SolrConnectorProvider;
import org.brarimex.tm3.solr.tm.model.LocalSolrTmConnectionInfo;
import org.brarimex.tm3.solr.tm.model.TempSolrTmConnectionInfo;
import org.brarimex.tm3.solr.tm.model.TmUrlProtocol;

public class RepetitionServiceImpl implements RepetitionService {

    private static final String PREFIX = "analysistm-";
    /**
     * Static, so every instance of this class asks one shared provider for connectors and
     * repository managers.
     */
    private static final SolrConnectorProvider SOLR_CONNECTOR_PROVIDER = new SolrConnectorProvider();
    private static final String SUFFIX = ".tm";

    private Date _currentDate = new Date();
    /**
     * The constructor always replaces the default of 100 with its argument; getMatch reads the
     * value for each query.
     */
    private int _fuzzyRepetitionThreshold = 100;

    private PenalizerConfiguration _penalizationConfig;

    private ITmConnector _tmConnector;

    public RepetitionServiceImpl(final Locale sourceLocale, final Locale targetLocale,
            final Configuration systemConfiguration, final boolean isPersistent, final boolean isInRam,
            final int fuzzyRepetitionThreshold) throws TmException {
        // Must run before either connector is created, because both creation methods copy
        // getPenalizationConfig() into their connection info.
        _penalizationConfig = createFuzzyPenalizationConfig(systemConfiguration);
        _fuzzyRepetitionThreshold = fuzzyRepetitionThreshold;

        // The persistent branch returns early, so isInRam has no effect in that case.
        if (isPersistent) {
            setTmConnector(createPersistentTm(sourceLocale, targetLocale));
            return;
        }
        setTmConnector(createConnector(sourceLocale, targetLocale, isInRam));
    }

    @Override
    public void add(final XliffSegment docSegment, final XliffTmSegment bestMatch, final boolean contextMatch,
            final String subdocName, final String segmentId) throws TmException {
        XliffTmSegment tmSegment;

        // With no best match the source content is stored as its own target, so the segment still
        // enters the TM.
        if (bestMatch == null) {
            tmSegment = new XliffTmSegment(docSegment.getSource().getXliffContent(),
                    docSegment.getSource().getXliffContent());
        } else {
            tmSegment = new XliffTmSegment(docSegment.getSource().getXliffContent(),
                    bestMatch.getTarget().getXliffContent());
        }

        // A null subdoc name or segment id is replaced by an empty string before RepetitionInfo is
        // built.
        final RepetitionInfo repetitionInfo = new RepetitionInfo(tmSegment, contextMatch,
                subdocName != null ? subdocName : "",
                segmentId != null ? segmentId : "");
        // Writes through the same connector that getMatch searches, so segments added earlier form
        // the pool that later lookups match against.
        getTmConnector().getUpdater().updateSegment(repetitionInfo.getSegment(), UpdateOption.APPEND);
    }

    @Override
    public void disconnect() {
        getTmConnector().disconnect();
    }

    @Override
    public RepetitionInfo getRepetitionInfo(final XliffSegment docSegment) throws TmException {
        // A null match means no stored segment reached the query threshold; null is then returned
        // rather than an empty RepetitionInfo.
        final XliffTmSegment match = getMatch(docSegment);
        if (match != null) {
            return new RepetitionInfo(match);
        }

        return null;
    }

    private ITmConnector createConnector(final Locale sourceLocale, final Locale targetLocale, final boolean isInRam)
            throws TmException {
        // The connection info carries a fixed name, both locales, the adjusted penalizer and the
        // RAM flag. The connector is connected before it is returned.
        final TempSolrTmConnectionInfo connectionInfo = new TempSolrTmConnectionInfo();
        connectionInfo.setName("Temporary tm for leveraging");
        connectionInfo.setSource(sourceLocale);
        connectionInfo.setTarget(targetLocale);
        connectionInfo.setPenalizerConfig(getPenalizationConfig());
        connectionInfo.setInRam(isInRam);

        final ITmConnector results = (ITmConnector) SOLR_CONNECTOR_PROVIDER.getConnector(connectionInfo);
        results.connect();

        return results;
    }

    // Penalizer setup for repetition lookups: tag correction off and most penalties neutralized
    private PenalizerConfiguration createFuzzyPenalizationConfig(final Configuration configuration) {
        final PenalizerConfiguration result = PenalizerConfigurationHelper.createPenalizerConfiguration(configuration);
        if (result.getAutoCorrectorConfig() != null) {
            result.getAutoCorrectorConfig().setCorrectTags(false);
        }

        // Case, non-literal, whitespace and tag values are set to 1, while the TM-origin, TU,
        // align, MT, multiple-translation, attribute and single-word values are set to 0.
        result.setCaseValue(1);
        result.setNonLiteralValue(1.0);
        result.setWhitespaceValue(1.0);
        result.setTagValue(1.0);
        result.setLocalTmValue(0);
        result.setRemoteTmValue(0);
        result.setSecondaryTmValue(0);
        result.setPrivateTuValue(0);
        result.setPublicTuValue(0);
        result.setAlignValue(0);
        result.setMtValue(0);
        result.setMultipleTransValue(0);
        result.setAttributesValue(0);
        // The attribute configurations and the single-word list are cleared and the CRC check is
        // disabled, leaving none of those checks configured for repetition lookups.
        result.setPenalizableAttributesConfiguration(null);
        result.setGoldenAttributesConfiguration(null);
        result.setCRCCheckType(PenalizerConfiguration.CRCCheckType.DISABLED);
        result.setSingleWordList(null);
        result.setSingleWordValue(0);

        return result;
    }

    private ITmConnector createPersistentTm(final Locale sourceLocale, final Locale targetLocale) throws TmException {
        // The name is analysistm- followed by a random UUID and .tm, resolved against the current
        // working directory, so each instance gets its own path.
        final String tmName = PREFIX + UUID.randomUUID() + SUFFIX;
        final String path = Paths.get(tmName).toAbsolutePath().toString();
        final LocalSolrTmConnectionInfo connectionInfo = new LocalSolrTmConnectionInfo();
        connectionInfo.setPath(path);
        connectionInfo.setName("Temporary tm for leveraging");
        connectionInfo.setSource(sourceLocale);
        connectionInfo.setTarget(targetLocale);
        connectionInfo.setPenalizerConfig(getPenalizationConfig());

        final LocalSolrRepositoryManager repositoryManager = SOLR_CONNECTOR_PROVIDER.createLocalRepositoryManager();
        repositoryManager.createRepository(tmName, TmUrlProtocol.LOCAL.getValue() + path, sourceLocale, targetLocale,
                SolrServerType.LOCAL_TM, false, null);

        final ITmConnector results = (ITmConnector) SOLR_CONNECTOR_PROVIDER.getConnector(connectionInfo);
        results.connect();

        return results;
    }

    private int getFuzzyRepetitionThreshold() {
        return _fuzzyRepetitionThreshold;
    }

    private XliffTmSegment getMatch(final XliffSegment docSegment) throws TmException {
        final TmQuery query = new TmQuery(docSegment);
        // the search threshold is capped at 90
        query.setFuzzyThreshold(getFuzzyRepetitionThreshold() > 90 ? 90 : getFuzzyRepetitionThreshold());

        final List<XliffTmSegment> fuzzyMatches = getTmConnector().getSearcher().search(query);
        // Null and empty results both count as no match; otherwise the first element is taken,
        // relying on the searcher's ordering.
        if ((fuzzyMatches == null) || (fuzzyMatches.size() == 0)) {
            return null;
        }

        return fuzzyMatches.get(0);
    }

    private PenalizerConfiguration getPenalizationConfig() {
        return _penalizationConfig;
    }

    private ITmConnector getTmConnector() {
        return _tmConnector;
    }

    private void setTmConnector(final ITmConnector tmConnector) {
        _tmConnector = tmConnector;
    }
}
