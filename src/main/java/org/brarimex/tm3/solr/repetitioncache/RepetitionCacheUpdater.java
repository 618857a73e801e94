/*
 * Writes and deletes documents in the Solr repetition cache collection for one subcollection.
 * appendRepetitions indexes each RepetitionSegment under a random UUID. Each document holds the
 * segment id in SOURCE_RANGE, the clean source in two locale-specific index fields, its length,
 * and a serialized TempData of raw source and target; all documents go in one add request.
 * updateSegment writes a single XliffTmSegment with similar fields but no SOURCE_RANGE, using
 * RepetitionHelper's serialization. removeSegments deletes the whole subcollection, and the
 * remaining update and remove methods throw UnsupportedOperationException.
 */
package org.brarimex.tm3.solr.repetitioncache;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.solr.model.client.AddRequest;
import org.brarimex.foundation3.solr.model.client.AddResponse;
import org.brarimex.foundation3.solr.model.client.DeleteRequest;
import org.brarimex.foundation3.solr.model.client.DeleteResponse;
import org.brarimex.foundation3.solr.util.SolrDocumentBuilder;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmUpdateRequest;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.tm.RepetitionSegment;
import org.brarimex.tm3.solr.tm.repetitioncache.model.RepetitionCacheProperties;
import org.brarimex.tm3.solr.tm.repetitioncache.model.TempData;
import org.brarimex.tm3.solr.tm.repetitioncache.utils.SerilalizationUtils;
import org.brarimex.tm3.solr.util.ExceptionHelper;
import org.brarimex.tm3.solr.util.SolrFieldNameHelper;
import org.brarimex.tm3.solr.util.SolrQueryBuilderHelper;

public class RepetitionCacheUpdater implements ICacheUpdater {

    /**
     * The searchers filter on this field, so documents written without it never satisfy their
     * range filter.
     */
    private static final String RANGE_FIELD = "SOURCE_RANGE";

    private String _localeCode;
    private RepetitionCacheProperties _properties;

    private RepetitionHelper _repetitionHelper;

    /**
     * Stamped on every document, so searches and removeSegments stay inside this subcollection.
     */
    private final String subcollectionId;

    /**
     * The full and single index field names are built once from the source locale code and used by
     * both write paths, so every document lands in the fields of that locale.
     */
    private final String tuFullIndex;
    private final String tuSingleIndex;

    public RepetitionCacheUpdater(final RepetitionCacheProperties properties) {
        _properties = properties;
        _localeCode = _properties.getSrcLocale().getCode();
        tuFullIndex =
                    SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "TU_FULL_INDEX",
                                                                 _localeCode);
        tuSingleIndex =
                      SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE",
                                                                   "TU_SINGLE_INDEX", _localeCode);
        subcollectionId = _properties.getSubcollection();
        // Built without a penalizer config; here it only serializes fields for updateSegment.
        _repetitionHelper = new RepetitionHelper();
    }

    @Override
    public BatchProcessResult appendRepetitions(List<RepetitionSegment> segments) throws TmException {
        AddRequest request = new AddRequest(_properties.getCollection());
        SolrDocumentBuilder builder = SolrDocumentBuilder.newInstance();

        for (RepetitionSegment segment : segments) {
            if (StringUtils.isEmpty(segment.getSegmentId())) {
                throw new TmException(String.format(org.brarimex.tm3.solr.tm.Messages.getString("RepetitionCacheUpdater.0"),
                                                    segment.getRawSource()));
            }

            String clean = segment.getCleanSource();
            // One builder is reused; clear() after each document keeps fields from carrying over
            // to the next one.
            builder.setId(UUID.randomUUID().toString());
            builder.set(RANGE_FIELD, segment.getSegmentId());
            builder.set(tuSingleIndex, clean);
            builder.set(tuFullIndex, clean);
            builder.set("SOURCE_TU_LENGTH", clean.length());
            TempData data = new TempData();
            data.setSource(segment.getRawSource());
            // A missing target is stored as an empty string, so the deserialized TempData has a
            // non-null target.
            data.setTarget(segment.getTarget() != null ? segment.getTarget() : "");
            builder.set("SOURCE_STORED_VALUES", SerilalizationUtils.serialize(data));
            builder.set("SUBCOLLECTION_ID_STRING", subcollectionId);
            request.addDoc(builder.build());
            builder.clear();
        }

        // All documents go in a single add. Any exception, including an error reported in the
        // response, is rethrown as a TmException.
        try {
            AddResponse response = _properties.getClient().add(request);
            ExceptionHelper.handleSingleException(response);
        } catch (Exception e) {
            throw ExceptionHelper.processException(e, org.brarimex.tm3.solr.tm.Messages.getString("SolrTmUpdater.4"));
        }

        return null;
    }

    public boolean removeSegment(XliffSegment segment) throws TmException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeSegments(TmConcordanceQuery concordanceQuery) throws TmException {
        try {
            DeleteRequest query = new DeleteRequest();

            query.setCollection(_properties.getCollection());
            query.addFilterQuery(
                                 SolrQueryBuilderHelper.makeSubCollectionFilterQuery("SUBCOLLECTION_ID_STRING",
                                                              _properties.getSubcollection()));

            DeleteResponse res = _properties.getClient().delete(query);
            ExceptionHelper.handleSingleException(res);
        } catch (Exception e) {
            throw ExceptionHelper.processException(e, org.brarimex.tm3.solr.tm.Messages.getString("SolrTmUpdater.4"));
        }

        return true;
    }

    /**
     * Only APPEND and OVERWRITE write anything; any other option returns false without contacting
     * Solr.
     */
    public boolean updateSegment(final XliffSegment segment, final UpdateOption option) throws TmException {
        if (option != UpdateOption.APPEND && option != UpdateOption.OVERWRITE) {
            return false;
        }

        try {
            AddRequest request = buildRequestFromXliffSegment(segment, option);
            AddResponse response = _properties.getClient().add(request);
            ExceptionHelper.handleSingleException(response);
        } catch (Exception e) {
            throw ExceptionHelper.processException(e, org.brarimex.tm3.solr.tm.Messages.getString("SolrTmUpdater.4"));
        }

        return true;
    }

    @Override
    public BatchProcessResult updateSegments(List<XliffSegment> segments, UpdateOption option) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BatchProcessResult updateSegments(TmUpdateRequest updateRequest) {
        throw new UnsupportedOperationException();
    }

    /**
     * The segment must be an XliffTmSegment, or the cast throws. APPEND always gets a fresh UUID
     * and so adds a new document. OVERWRITE reuses the segment's TM id and targets that document
     * id, falling back to a fresh UUID when there is no TM id. No SOURCE_RANGE is set, so these
     * documents never pass leverageNew's range filter.
     */
    private AddRequest buildRequestFromXliffSegment(final XliffSegment segment, final UpdateOption option) {
        XliffTmSegment tm = (XliffTmSegment) segment;
        // Uses the source text with whitespace, whereas appendRepetitions indexes the clean
        // source.
        String clean = tm.getSource().getTextWithWhite();

        SolrDocumentBuilder builder = SolrDocumentBuilder.newInstance();

        if (UpdateOption.APPEND.equals(option)) {
            builder.setId(UUID.randomUUID().toString());
        } else {
            if (segment.getTmId() != null) {
                builder.setId(segment.getTmId());
            } else {
                builder.setId(UUID.randomUUID().toString());
            }
        }

        builder.set(tuSingleIndex, clean);
        builder.set(tuFullIndex, clean);

        builder.set("SOURCE_TU_LENGTH", clean.length());
        builder.set("SOURCE_STORED_VALUES", getRepetitionHelper().serializeFields(tm));

        builder.set("SUBCOLLECTION_ID_STRING", subcollectionId);

        AddRequest request = new AddRequest(_properties.getCollection());
        request.addDoc(builder.build());
        return request;
    }

    private RepetitionHelper getRepetitionHelper() {
        return _repetitionHelper;
    }

}
