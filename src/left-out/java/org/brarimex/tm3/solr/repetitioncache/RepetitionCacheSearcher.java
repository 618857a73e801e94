/*
 * Looks up earlier repetitions of a segment in the cache collection, limited to the connection's
 * subcollection. For each query, leverageNew searches on the clean source text, keeps only entries
 * whose stored segment id is below the query's id, takes up to 50 hits and turns each stored
 * serialized TempData into a TmSearchResult. leverageBatchInternal runs searchInternal for each
 * query, which matches on text with whitespace and no range filter, and leaves the conversion to
 * RepetitionHelper. Concordance and subsegment searches are not supported.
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

    /**
     * Holds the segment id that RepetitionCacheUpdater.appendRepetitions writes for each entry.
     */
    private static final String RANGE_FIELD = "SOURCE_RANGE";

    private static final Log LOG = LogFactory.getLog(RepetitionCacheSearcher.class);

    /**
     * Lower bound of the range filter on segment ids.
     */
    private static final String ZERO = "0";

    private RepetitionCacheProperties _properties;

    private RepetitionHelper _repetitionHelper;

    protected RepetitionCacheSearcher(final AbstractSolrTmConnector<?> connector, final RepetitionCacheProperties properties) {
        super(connector);

        _properties = properties;

        // Built with the connection's penalizer config, unlike the updater's helper, which takes
        // no arguments.
        _repetitionHelper = new RepetitionHelper(((TmConnectionInfo) connector.getConnectionInfo()).getPenalizerConfig());
    }

    @Override
    public Page<XliffTmSegment> concordanceSearch(final TmConcordanceQuery query) throws TmException {
        throw new UnsupportedOperationException();
    }

    @Override
    public LeverageSearchResult<TmSegmentMatch> leverageBatchInternal(final LeverageBatchQuery<TmQuery> query) throws TmException {
        LeverageSearchResult<TmSegmentMatch> result = new LeverageSearchResult<>();
        // Creates one slot per query so that result.get(index) lines up with the query order.
        result.initialize(query.getQueries().size());

        for (int index = 0; index < query.getQueries().size(); index++) {
            result.get(index).addAll(searchInternal(query.getQueries().get(index)));
        }

        return result;
    }

    @Override
    public LeverageSearchResult<TmSearchResult> leverageNew(final LeverageBatchQuery<TmSearchQuery> query) throws TmException {
        LeverageSearchResult<TmSearchResult> result = new LeverageSearchResult<>();
        result.initialize(query.getQueries().size());

        for (int index = 0; index < query.getQueries().size(); index++) {
            SearchRequest request = new SearchRequest(_properties.getCollection());

            TmSearchQuery q = query.getQueries().get(index);

            String queryText = q.getCleanSource();
            // Uses the clean source, which is the same text appendRepetitions indexes.
            SolrQueryBuilder builder = SolrQueryBuilderHelper.makeTuSearchQueryBuilder(queryText, _properties.getSrcLocale());

            // only earlier segments (range 0 .. current id) may count as repetitions
            SolrQueryBuilder fqBuilder = SolrQueryBuilder.newInstance();
            // Works together with the check in convertToTmSearchResult, which requires each hit's
            // stored id to be strictly below the query id. With query id 7, stored ids 3 and 6
            // pass and a stored 7 would fail.
            fqBuilder.must(RANGE_FIELD, ZERO, true, q.getSegmentId(), false);

            String searchQuery = builder.buildQuery();
            request.setQuery(searchQuery);
            // Without this filter, entries from other connections sharing the collection would
            // match.
            request.addFilterQuery(SolrQueryBuilderHelper.makeSubCollectionFilterQuery("SUBCOLLECTION_ID_STRING", _properties.getSubcollection())); //$NON-NLS-1$
            request.addFilterQuery(fqBuilder.buildQuery());

            // At most 50 hits per query; any further repetitions are dropped.
            request.set("rows", 50); //$NON-NLS-1$

            List<SolrDocument> docs = _properties.getClient().search(request).getResults();
            result.get(index).addAll(convertToTmSearchResult(docs, q.getSegmentId()));
        }

        return result;
    }

    @Override
    public List<SubSegmentHit> subSegmentSearch(final SegmentSearchQuery query) throws TmException {
        throw new UnsupportedOperationException();
    }

    /**
     * Documents without stored values are skipped, so the list can be shorter than docs.
     */
    private List<TmSearchResult> convertToTmSearchResult(final List<SolrDocument> docs, final String id) {

        final List<TmSearchResult> result = new ArrayList<>();

        docs.forEach(x -> {
            Object value = x.getFieldValue("SOURCE_STORED_VALUES"); //$NON-NLS-1$

            if (value != null) {
                // Reads back the TempData (raw source and target) that appendRepetitions
                // serialized.
                final TempData data = SerilalizationUtils.deserialize((byte[]) value);
                final TmSearchResult r = new TmSearchResult();

                r.setSource(data.getSource());
                r.setTarget(data.getTarget());
                r.setAttributes(data.getAttrs());

                // Validate.isTrue throws an IllegalArgumentException if a hit's id is not below
                // the query id; query "12" with a hit at 12 fails. Integer.valueOf requires
                // numeric segment ids, and the cast requires the range field to come back as an
                // Integer.
                Validate.isTrue(Integer.valueOf(id) > Integer.valueOf(((Integer) x.getFieldValue(RANGE_FIELD)).intValue()),
                        String.format("Error. QueryId=%s, MatchId=%s", id, x.getFieldValue(RANGE_FIELD))); //$NON-NLS-1$

                // Each result carries the query's segment id, not the id of the matched entry.
                r.setSegmentId(id);

                result.add(r);
            }
        });

        return result;
    }

    private RepetitionHelper getRepetitionHelper() {
        return _repetitionHelper;
    }

    @Override
    protected List<TmSegmentMatch> searchInternal(final TmQuery query) throws TmException {
        SearchRequest request = new SearchRequest(_properties.getCollection());

        // Matches on text with whitespace. Unlike leverageNew, it sets no range filter and no row
        // count.
        String queryText = query.getSegment().getSource().getTextWithWhite();
        SolrQueryBuilder builder = SolrQueryBuilderHelper.makeTuSearchQueryBuilder(queryText, _properties.getSrcLocale());
        String searchQuery = builder.buildQuery();
        request.setQuery(searchQuery);
        request.addFilterQuery(SolrQueryBuilderHelper.makeSubCollectionFilterQuery("SUBCOLLECTION_ID_STRING", _properties.getSubcollection())); //$NON-NLS-1$

        List<SolrDocument> docs = _properties.getClient().search(request).getResults();

        // RepetitionHelper turns the documents into matches, using the properties for context.
        return getRepetitionHelper().convert(docs, LOG, _properties);
    }

}
