/*
 * Writes and deletes repetition cache entries in the embedded Solr collection, each tagged with
 * the connection's subcollection id. appendRepetitions indexes a batch of segments in one add
 * request, storing the segment id as the range value and a serialized TempData of raw source and
 * target. updateSegment indexes a single XLIFF segment without a range value. removeSegments
 * deletes the whole subcollection. The locale-specific field names and the subcollection id are
 * read once in the constructor, so the properties must already be filled by connectInternal. Batch
 * updates and single-segment removal are not supported.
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

    private static final String RANGE_FIELD = "SOURCE_RANGE";

    private String _localeCode;

    private RepetitionCacheProperties _properties;

    private RepetitionHelper _repetitionHelper;

    /**
     * Cached at construction; a later change to the properties does not reach these three fields,
     * while removeSegments reads the subcollection live.
     */
    private final String subcollectionId;
    private final String tuFullIndex;
    private final String tuSingleIndex;

    public RepetitionCacheUpdater(final RepetitionCacheProperties properties) {
        _properties = properties;
        // Dereferences the source locale, so the properties must already be populated.
        _localeCode = _properties.getSrcLocale().getCode();
        tuFullIndex = SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "TU_FULL_INDEX", _localeCode); //$NON-NLS-1$ //$NON-NLS-2$
        tuSingleIndex = SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "TU_SINGLE_INDEX", _localeCode); //$NON-NLS-1$ //$NON-NLS-2$
        subcollectionId = _properties.getSubcollection();

        // Built without a penalizer config, unlike the searcher's helper.
        _repetitionHelper = new RepetitionHelper();
    }

    @Override
    public BatchProcessResult appendRepetitions(final List<RepetitionSegment> segments) throws TmException {
        // One request collects the whole batch and is sent with a single add call after the loop.
        final AddRequest request = new AddRequest(_properties.getCollection());
        final SolrDocumentBuilder builder = SolrDocumentBuilder.newInstance();

        for (RepetitionSegment segment : segments) {
            // A segment without an id aborts the whole batch; nothing has been sent yet, because
            // sending happens only after the loop.
            if (StringUtils.isEmpty(segment.getSegmentId())) {
                throw new TmException(String.format(org.brarimex.tm3.solr.tm.Messages.getString("RepetitionCacheUpdater.0"), segment.getRawSource())); //$NON-NLS-1$
            }

            String clean = segment.getCleanSource();
            // A random id per document, so appending the same segment twice stores two entries.
            builder.setId(UUID.randomUUID().toString());
            // The segment id that the searcher's range filter and numeric check rely on.
            builder.set(RANGE_FIELD, segment.getSegmentId());
            builder.set(tuSingleIndex, clean);
            builder.set(tuFullIndex, clean);
            builder.set("SOURCE_TU_LENGTH", clean.length()); //$NON-NLS-1$

            final TempData data = new TempData();
            data.setSource(segment.getRawSource());
            // A null target is stored as an empty string.
            data.setTarget(segment.getTarget() != null ? segment.getTarget() : ""); //$NON-NLS-1$

            builder.set("SOURCE_STORED_VALUES", SerilalizationUtils.serialize(data)); //$NON-NLS-1$
            builder.set("SUBCOLLECTION_ID_STRING", subcollectionId); //$NON-NLS-1$

            request.addDoc(builder.build());
            // The builder is reused across the loop; clearing it keeps the next document from
            // inheriting these fields.
            builder.clear();
        }

        // Both the add and the response check run inside the try, so any failure reaches the
        // caller as the TmException from processException.
        try {
            AddResponse r = _properties.getClient().add(request);
            ExceptionHelper.handleSingleException(r);
        } catch (Exception e) {
            throw ExceptionHelper.processException(e, org.brarimex.tm3.solr.tm.Messages.getString("SolrTmUpdater.4")); //$NON-NLS-1$
        }

        // Returns null, so callers get no per-segment result.
        return null;
    }

    @Override
    public boolean removeSegment(final XliffSegment segment) throws TmException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeSegments(final TmConcordanceQuery concordanceQuery) throws TmException {
        try {
            DeleteRequest query = new DeleteRequest();
            query.setCollection(_properties.getCollection());
            query.addFilterQuery(SolrQueryBuilderHelper.makeSubCollectionFilterQuery("SUBCOLLECTION_ID_STRING", _properties.getSubcollection())); //$NON-NLS-1$

            DeleteResponse res = _properties.getClient().delete(query);
            ExceptionHelper.handleSingleException(res);

            return true;
        } catch (Exception e) {
            throw ExceptionHelper.processException(e, org.brarimex.tm3.solr.tm.Messages.getString("SolrTmUpdater.4")); //$NON-NLS-1$
        }
    }

    @Override
    public boolean updateSegment(final XliffSegment segment, final UpdateOption option) throws TmException {
        // Any option other than APPEND or OVERWRITE writes nothing and returns false.
        if (option != UpdateOption.APPEND && option != UpdateOption.OVERWRITE) {
            return false;
        }

        try {
            // Built inside the try, so a ClassCastException from the cast in
            // buildRequestFromXliffSegment is also wrapped into a TmException.
            AddRequest request = buildRequestFromXliffSegment(segment, option);

            AddResponse r = _properties.getClient().add(request);
            ExceptionHelper.handleSingleException(r);
        } catch (Exception e) {
            throw ExceptionHelper.processException(e, org.brarimex.tm3.solr.tm.Messages.getString("SolrTmUpdater.4")); //$NON-NLS-1$
        }

        return true;
    }

    @Override
    public BatchProcessResult updateSegments(final List<XliffSegment> segments, final UpdateOption option) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BatchProcessResult updateSegments(final TmUpdateRequest request) {
        throw new UnsupportedOperationException();
    }

    private AddRequest buildRequestFromXliffSegment(final XliffSegment segment, final UpdateOption option) {
        XliffTmSegment tm = ((XliffTmSegment) segment);
        // Uses text with whitespace as the indexed text, not a cleaned source.
        String clean = ((XliffTmSegment) segment).getSource().getTextWithWhite();
        SolrDocumentBuilder builder = SolrDocumentBuilder.newInstance();

        // APPEND always adds a new document. OVERWRITE reuses the segment's tmId, so the document
        // stored under that unique key is replaced, and falls back to a new id when tmId is null.
        if (UpdateOption.APPEND.equals(option)) {
            builder.setId(UUID.randomUUID().toString());
        } else {
            if (segment.getTmId() != null) {
                builder.setId(segment.getTmId());
            } else {
                builder.setId(UUID.randomUUID().toString());
            }
        }

        // No range value is set here, so these documents carry no segment id for leverageNew's
        // range filter.
        builder.set(tuSingleIndex, clean);
        builder.set(tuFullIndex, clean);
        builder.set("SOURCE_TU_LENGTH", clean.length()); //$NON-NLS-1$

        // The stored value comes from RepetitionHelper.serializeFields rather than from a TempData
        // built as in appendRepetitions.
        builder.set("SOURCE_STORED_VALUES", getRepetitionHelper().serializeFields(tm)); //$NON-NLS-1$
        builder.set("SUBCOLLECTION_ID_STRING", subcollectionId); //$NON-NLS-1$

        AddRequest request = new AddRequest(_properties.getCollection());
        request.addDoc(builder.build());

        return request;
    }

    private RepetitionHelper getRepetitionHelper() {
        return _repetitionHelper;
    }
}
