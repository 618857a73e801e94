/*
 * Writes exact repetition documents for the Solr repetition cache. appendRepetitions stores, for
 * each segment, a random id, the segment id in SOURCE_RANGE, a checksum of the normalized clean
 * source, the raw source and the subcollection. All documents are sent in one add request.
 * addAdditionalFields is empty, so the base class update path writes no extra fields.
 */
package org.brarimex.tm3.solr.repetitioncache;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.solr.model.client.AddRequest;
import org.brarimex.foundation3.solr.model.client.AddResponse;
import org.brarimex.foundation3.solr.util.SolrDocumentBuilder;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.tm.RepetitionSegment;
import org.brarimex.tm3.solr.tm.repetitioncache.model.RepetitionCacheProperties;
import org.brarimex.tm3.solr.util.ChecksumHelper;
import org.brarimex.tm3.solr.util.ExceptionHelper;

public class RepetitionExactCacheUpdater extends AbstractExactCacheUpdater {

    private static final String RANGE_FIELD = "SOURCE_RANGE";

    public RepetitionExactCacheUpdater(RepetitionCacheProperties properties, TmConnectionInfo connectionInfo) {
        super(properties, connectionInfo);
    }

    @Override
    public void addAdditionalFields(SolrDocumentBuilder builder, XliffSegment segment) {
    }

    @Override
    public BatchProcessResult appendRepetitions(List<RepetitionSegment> segments) throws TmException {
        AddRequest request = new AddRequest(getProperties().getCollection());
        SolrDocumentBuilder builder = SolrDocumentBuilder.newInstance();

        for (RepetitionSegment segment : segments) {
            if (StringUtils.isEmpty(segment.getSegmentId())) {
                throw new TmException(Messages.getString("RepetitionExactCacheUpdater.0") +
                                      segment.getRawSource());
            }

            builder.setId(UUID.randomUUID().toString());
            builder.set(RANGE_FIELD, segment.getSegmentId());
            // Uses the same getText-then-checksum key that
            // RepetitionExactCacheSearcher.leverageNew queries.
            builder.set("SOURCE_STRING_INDEX",
                        ChecksumHelper.makeChecksum(getRepetitionHelper().getText(segment.getCleanSource())));
            // The raw source is kept here because the searcher returns it as the result source.
            builder.set("SOURCE_STRING_STORE", segment.getRawSource());
            builder.set("SUBCOLLECTION_ID_STRING", getProperties().getSubcollection());
            request.addDoc(builder.build());
            builder.clear();
        }

        // Any failure, including an error reported in the response, is rethrown as a TmException.
        try {
            AddResponse response = getProperties().getClient().add(request);
            ExceptionHelper.handleSingleException(response);
        } catch (Exception e) {
            throw ExceptionHelper.processException(e, Messages.getString("RepetitionExactCacheUpdater.1"));
        }
        return null;
    }

}
