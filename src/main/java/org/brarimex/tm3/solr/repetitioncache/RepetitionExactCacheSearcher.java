/*
 * Performs exact repetition lookups by checksum. leverageNew normalizes each query's clean source
 * with RepetitionHelper.getText and checksums it, then matches SOURCE_STRING_INDEX. It filters by
 * subcollection and by a SOURCE_RANGE bounded by the query's segment id, returns up to 50 rows,
 * and builds results that carry only the stored source. addAdditionalFilterQuery adds nothing, so
 * searches in the base class are not narrowed further.
 */
package org.brarimex.tm3.solr.repetitioncache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.common.SolrDocument;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.foundation3.solr.util.SolrQueryBuilder;
import org.brarimex.tm3.api.LeverageBatchQuery;
import org.brarimex.tm3.api.LeverageSearchResult;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.tm.TmSearchQuery;
import org.brarimex.tm3.api.tm.TmSearchResult;
import org.brarimex.tm3.solr.tm.AbstractSolrTmConnector;
import org.brarimex.tm3.solr.tm.repetitioncache.model.RepetitionCacheProperties;
import org.brarimex.tm3.solr.util.ChecksumHelper;
import org.brarimex.tm3.solr.util.SolrQueryBuilderHelper;

public class RepetitionExactCacheSearcher extends AbstractRepetitionExactCacheSearcher {

    private static final String RANGE_FIELD = "SOURCE_RANGE";

    private static final String ZERO = "0";

    protected RepetitionExactCacheSearcher(final AbstractSolrTmConnector<?> connector,
                                           final RepetitionCacheProperties properties) {
        super(connector, properties);
    }

    /**
     * Queries are handled in order. A query with an empty segment id throws TmException, and the
     * results of the earlier queries are then never returned.
     */
    public LeverageSearchResult<TmSearchResult> leverageNew(LeverageBatchQuery<TmSearchQuery> query)
                                                                                                    throws TmException {

        LeverageSearchResult<TmSearchResult> result = new LeverageSearchResult<>();
        result.initialize(query.getQueries().size());

        for (int index = 0; index < query.getQueries().size(); index++) {
            TmSearchQuery q = query.getQueries().get(index);
            if (StringUtils.isEmpty(q.getSegmentId())) {
                throw new TmException(String.format(Messages.getString("RepetitionExactCacheSearcher.1"),
                                                    q.getRawSource()));
            }
            SearchRequest request = new SearchRequest(getProperties().getCollection());
            SolrQueryBuilder builder = SolrQueryBuilder.newInstance();
            // The key must be computed exactly as RepetitionExactCacheUpdater.appendRepetitions
            // computes it, getText then makeChecksum, or the same text will not match.
            builder.must("SOURCE_STRING_INDEX",
                                   ChecksumHelper.makeChecksum(getRepetitionHelper().getText(q.getCleanSource())),
                                   false);

            SolrQueryBuilder fqBuilder = SolrQueryBuilder.newInstance();

            // search only segmentId sources above target source
            fqBuilder.must(RANGE_FIELD, ZERO, true, q.getSegmentId(), false);

            String searchQuery = builder.buildQuery();
            request.setQuery(searchQuery);
            // At most 50 earlier repetitions are returned per query.
            request.set("rows", 50);
            request.addFilterQuery(SolrQueryBuilderHelper.makeSubCollectionFilterQuery("SUBCOLLECTION_ID_STRING",
                                                                getProperties().getSubcollection()));
            request.addFilterQuery(fqBuilder.buildQuery());
            List<SolrDocument> docs = getProperties().getClient().search(request).getResults();
            List<TmSearchResult> r = new ArrayList<TmSearchResult>();
            // Only the source comes from the hit, read from SOURCE_STRING_STORE. Target and users
            // are empty strings, dates and score are zero, attributes are an empty map, and the
            // segment id is the query's rather than the hit's.
            docs.forEach(d -> {
                TmSearchResult res = new TmSearchResult();
                res.setAttributes(new HashMap<>());
                res.setSource((String) d.getFieldValue("SOURCE_STRING_STORE"));
                res.setTarget("");
                res.setCreationDate(0L);
                res.setModificationDate(0L);
                res.setScore(0d);
                res.setCreationUser("");
                res.setModificationUser("");
                res.setSegmentId(q.getSegmentId());
                r.add(res);
            });
            result.get(index).addAll(r);
        }

        return result;
    }

    @Override
    void addAdditionalFilterQuery(final SearchRequest request, final TmQuery query) {

    }

}
