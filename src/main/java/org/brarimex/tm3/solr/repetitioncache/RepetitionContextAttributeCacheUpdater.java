/*
 * Exact-cache updater that also stores context attributes. The base class calls
 * addAdditionalFields, which asks RepetitionHelper for an attribute string from the segment and
 * properties and indexes it, tokenized, in ATTRIBUTE_STRING_INDEX_MULTI.
 */
package org.brarimex.tm3.solr.repetitioncache;

import java.util.Objects;

import org.brarimex.foundation3.solr.util.SolrDocumentBuilder;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.solr.tm.repetitioncache.model.RepetitionCacheProperties;
import org.brarimex.tm3.solr.util.SolrFieldNameHelper;

public class RepetitionContextAttributeCacheUpdater extends AbstractExactCacheUpdater {

    public RepetitionContextAttributeCacheUpdater(RepetitionCacheProperties properties,
                                                  TmConnectionInfo connectionInfo) {
        super(properties, connectionInfo);
    }

    @Override
    public void addAdditionalFields(SolrDocumentBuilder builder, XliffSegment segment) {
        String attributes = getRepetitionHelper().createAttributes((XliffTmSegment) segment, getProperties());
        if (Objects.nonNull(attributes)) {
            builder.set("ATTRIBUTE_STRING_INDEX_MULTI",
                        SolrFieldNameHelper.tokenizeAttributes(attributes));
        }
    }
}
