/*
 * Answers leverage queries against a Solr repetition cache collection, always scoped to one
 * subcollection taken from the properties. leverageBatchInternal runs searchInternal once per
 * query: a fuzzy text query in the source locale plus a subcollection filter, with hits turned
 * into matches by RepetitionHelper. leverageNew builds a similar fuzzy query from each query's
 * clean source. It also filters on SOURCE_RANGE so that only segments stored with a lower segment
 * id come back, caps rows at 50 and deserializes the stored source, target and attributes.
 * Concordance and sub-segment search throw UnsupportedOperationException.
 */
package org.brarimex.tm3.solr.repetitioncache;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.common.SolrDocument;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.foundation3.solr.util.SolrQueryBuilder;
import org.brarimex.tm3.api.LeverageBatchQuery;
import org.brarimex.tm3.api.LeverageSearchResult;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.SubSegmentHit;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.tm.TmSearchQuery;
import org.brarimex.tm3.api.tm.TmSearchResult;
import org.brarimex.tm3.commonlayer.impl.AbstractTmSearcher;
import org.brarimex.tm3.solr.tm.AbstractSolrTmConnector;
import org.brarimex.tm3.solr.tm.repetitioncache.model.RepetitionCacheProperties;
import org.brarimex.tm3.solr.tm.repetitioncache.model.TempData;
import org.brarimex.tm3.solr.tm.repetitioncache.utils.SerilalizationUtils;
import org.brarimex.tm3.solr.util.SolrQueryBuilderHelper;

public class RepetitionCacheSearcher extends AbstractTmSearcher {

    private static final Log LOG = LogFactory.getLog(RepetitionCacheSearcher.class);
    /**
     * Holds the numeric segment id that RepetitionCacheUpdater.appendRepetitions writes for each
     * repetition; leverageNew both filters on it and asserts on it.
     */
    private static final String RANGE_FIELD = "SOURCE_RANGE";

    /**
     * Lower bound of the SOURCE_RANGE filter, so the range runs from 0 up to the query's segment
     * id.
     */
    private static final String ZERO = "0";

    /**
     * Supplies the collection, subcollection, source locale and Solr client shared by both search
     * paths.
     */
    private RepetitionCacheProperties _properties;

    /**
     * Built from the connection's penalizer config; in this class only searchInternal uses it, to
     * turn Solr documents into matches.
     */
    private RepetitionHelper _repetitionHelper;

    /**
     * The connection info is cast to TmConnectionInfo, so a connector reporting another info type
     * fails here with a ClassCastException.
     */
    protected RepetitionCacheSearcher(final AbstractSolrTmConnector<?> connector,
                                      final RepetitionCacheProperties properties) {
        super(connector);
        _properties = properties;
        _repetitionHelper = new RepetitionHelper(((TmConnectionInfo) connector.getConnectionInfo()).getPenalizerConfig());
    }

    public Page<XliffTmSegment> concordanceSearch(TmConcordanceQuery query) throws TmException {
        throw new UnsupportedOperationException();
    }

    /**
     * Result slot i is filled from query i, so the output order follows the input order; an empty
     * query list gives an empty result.
     */
    public LeverageSearchResult<TmSegmentMatch> leverageBatchInternal(final LeverageBatchQuery<TmQuery> query)
                                                                                                               throws TmException {
        LeverageSearchResult<TmSegmentMatch> result = new LeverageSearchResult<>();
        result.initialize(query.getQueries().size());

        for (int index = 0; index < query.getQueries().size(); index++) {
            result.get(index).addAll(searchInternal(query.getQueries().get(index)));
        }

        return result;
    }

    /**
     * Each query gets its own request. The fuzzy threshold comes from the batch, not from the
     * single query.
     */
    public LeverageSearchResult<TmSearchResult> leverageNew(final LeverageBatchQuery<TmSearchQuery> query)
                                                                                                          throws TmException {

        LeverageSearchResult<TmSearchResult> result = new LeverageSearchResult<>();
        result.initialize(query.getQueries().size());

        for (int index = 0; index < query.getQueries().size(); index++) {
            SearchRequest request = new SearchRequest(_properties.getCollection());
            TmSearchQuery q = query.getQueries().get(index);
            // Uses the clean source, whereas searchInternal uses the segment text with whitespace.
            String queryText = q.getCleanSource();

            SolrQueryBuilder builder =
                                     SolrQueryBuilderHelper.makeTuSearchQueryBuilder(queryText,
                                                                                     _properties.getSrcLocale(),
                                                                                     query.getFuzzyTreshHold());

            // The range condition goes into a separate builder so that it becomes a filter query
            // rather than part of the scored main query.
            SolrQueryBuilder fqBuilder = SolrQueryBuilder.newInstance();

            // search only segmentId sources above target source
            fqBuilder.must(RANGE_FIELD, ZERO, true, q.getSegmentId(), false);

            String searchQuery = builder.buildQuery();
            request.setQuery(searchQuery);

            // Keeps hits inside this cache's subcollection, matching the SUBCOLLECTION_ID_STRING
            // value the updater stores.
            request.addFilterQuery(
                                   SolrQueryBuilderHelper.makeSubCollectionFilterQuery("SUBCOLLECTION_ID_STRING",
                                                                _properties.getSubcollection()));

            request.addFilterQuery(fqBuilder.buildQuery());
            // At most 50 earlier repetitions are returned per query; further matches are dropped
            // by Solr.
            request.set("rows", 50);

            List<SolrDocument> docs = _properties.getClient().search(request).getResults();
            // Hits are labelled with the query's segment id, which is also the bound checked
            // during conversion.
            result.get(index).addAll(convertToTmSearchResult(docs, q.getSegmentId()));
        }

        return result;
    }

    public List<SubSegmentHit> subSegmentSearch(SegmentSearchQuery query) throws TmException {
        throw new UnsupportedOperationException();
    }

    /**
     * Documents without SOURCE_STORED_VALUES are skipped. The others have their stored bytes
     * deserialized into TempData, which gives the source, target and attributes.
     */
    private List<TmSearchResult> convertToTmSearchResult(List<SolrDocument> docs, final String id) {
        List<TmSearchResult> result = new ArrayList<TmSearchResult>();
        docs.forEach(x -> {
            Object value = x.getFieldValue("SOURCE_STORED_VALUES");
            if (value != null) {
                TempData data = SerilalizationUtils.deserialize((byte[]) value);
                TmSearchResult r = new TmSearchResult();
                r.setSource(data.getSource());
                r.setTarget(data.getTarget());
                r.setAttributes(data.getAttrs());
                // Requires the query id to be numerically greater than the hit's SOURCE_RANGE. For
                // example, query id "12" with a hit at 7 passes, while a hit at 12 or 15 throws
                // IllegalArgumentException with both ids. That exception ends the whole
                // leverageNew call, and a non-numeric query id throws NumberFormatException.
                Validate.isTrue(Integer.valueOf(id) > Integer.valueOf(((Integer) x.getFieldValue(RANGE_FIELD)).intValue()),
                                String.format("Error. QueryId=%s, MatchId=%s", id, x.getFieldValue(RANGE_FIELD)));

                // Every result carries the query's id, not the id of the matched segment.
                r.setSegmentId(id);
                result.add(r);
            }
        });
        return result;
    }

    private RepetitionHelper getRepetitionHelper() {
        return _repetitionHelper;
    }

    /**
     * Uses the segment text with whitespace and the per-query fuzzy threshold, with no
     * SOURCE_RANGE filter and no row setting, so hits at any segment id qualify.
     */
    protected List<TmSegmentMatch> searchInternal(final TmQuery query) throws TmException {
        SearchRequest request = new SearchRequest(_properties.getCollection());

        String queryText = query.getSegment().getSource().getTextWithWhite();

        SolrQueryBuilder builder =
                                 SolrQueryBuilderHelper.makeTuSearchQueryBuilder(queryText,
                                                                                 _properties.getSrcLocale(),
                                                                                 query.getFuzzyThreshold());

        String searchQuery = builder.buildQuery();
        request.setQuery(searchQuery);

        request.addFilterQuery(
                               SolrQueryBuilderHelper.makeSubCollectionFilterQuery("SUBCOLLECTION_ID_STRING",
                                                            _properties.getSubcollection()));

        List<SolrDocument> docs = _properties.getClient().search(request).getResults();

        // Conversion, including any penalties from the helper's config, is delegated to
        // RepetitionHelper along with this class's logger.
        return getRepetitionHelper().convert(docs, LOG, _properties);
    }
}
