/*
 * Exact-match repetition cache searcher that also narrows hits by segment attributes. The
 * inherited search path calls the addAdditionalFilterQuery hook, which here adds a filter that
 * RepetitionHelper builds from the query's attribute map and the cache properties. leverageNew is
 * not supported and throws UnsupportedOperationException.
 */
package org.brarimex.tm3.solr.repetitioncache;

import java.util.Objects;

import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.tm3.api.LeverageBatchQuery;
import org.brarimex.tm3.api.LeverageSearchResult;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.tm.TmSearchQuery;
import org.brarimex.tm3.api.tm.TmSearchResult;
import org.brarimex.tm3.solr.tm.AbstractSolrTmConnector;
import org.brarimex.tm3.solr.tm.repetitioncache.model.RepetitionCacheProperties;

public class RepetitionContextAttributeCacheSearcher extends AbstractRepetitionExactCacheSearcher {

    protected RepetitionContextAttributeCacheSearcher(final AbstractSolrTmConnector<?> connector,
                                                      final RepetitionCacheProperties properties) {
        super(connector, properties);
    }

    public LeverageSearchResult<TmSearchResult> leverageNew(LeverageBatchQuery<TmSearchQuery> query)
                                                                                                     throws TmException {
        throw new UnsupportedOperationException();
    }

    @Override
    void addAdditionalFilterQuery(final SearchRequest request, final TmQuery query) {
        String attributeFilter = getRepetitionHelper().createAttributeFilterQuery(query.getAttributeMap(),
                                                                                  getProperties());
        if (Objects.nonNull(attributeFilter)) {
            request.addFilterQuery(attributeFilter);
        }
    }
}
