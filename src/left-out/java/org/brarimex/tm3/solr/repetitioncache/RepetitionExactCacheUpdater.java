/*
 * Writes and deletes documents in the repetition cache collection, keyed for exact lookup by a
 * checksum of normalized source text from RepetitionHelper.getText. appendRepetitions stores
 * source-only entries tagged with their segment id, which RepetitionExactCacheSearcher.leverageNew
 * filters on. updateSegment stores a serialized bundle of source, target and attributes, which
 * searchInternal turns back into segments. Every document carries the configured subcollection,
 * and removeSegments deletes by that alone.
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
import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmUpdateRequest;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.tm.RepetitionSegment;
import org.brarimex.tm3.solr.tm.repetitioncache.model.RepetitionCacheProperties;
import org.brarimex.tm3.solr.util.ChecksumHelper;
import org.brarimex.tm3.solr.util.ExceptionHelper;
import org.brarimex.tm3.solr.util.SolrQueryBuilderHelper;

public class RepetitionExactCacheUpdater implements ICacheUpdater {

	/**
	 * Must name the same field the searcher's range filter uses.
	 */
	private static final String RANGE_FIELD = "SOURCE_RANGE";

	private RepetitionCacheProperties _properties;

	private RepetitionHelper _repetitionHelper;

	public RepetitionExactCacheUpdater(RepetitionCacheProperties properties, TmConnectionInfo connectionInfo) {
		_repetitionHelper = new RepetitionHelper(connectionInfo.getPenalizerConfig());
		this._properties = properties;
	}

	@Override
	public BatchProcessResult appendRepetitions(List<RepetitionSegment> segments) throws TmException {
		AddRequest request = new AddRequest(_properties.getCollection());

		SolrDocumentBuilder builder = SolrDocumentBuilder.newInstance();

		// All segments go into one add request; a missing segment id throws before anything is
		// sent, so on that check the batch is all or nothing.
		for (RepetitionSegment segment : segments) {
			if (StringUtils.isEmpty(segment.getSegmentId())) {
				throw new TmException(Messages.getString("RepetitionExactCacheUpdater.0") + segment.getRawSource()); //$NON-NLS-1$
			}

			// A fresh random id every time, so appending the same segment twice stores two
			// documents.
			builder.setId(UUID.randomUUID().toString());
			builder.set(RANGE_FIELD, segment.getSegmentId());
			builder.set("SOURCE_STRING_INDEX", ChecksumHelper.makeChecksum(getRepetitionHelper().getText(segment.getCleanSource()))); //$NON-NLS-1$
			builder.set("SOURCE_STRING_STORE", segment.getRawSource()); //$NON-NLS-1$

			builder.set("SUBCOLLECTION_ID_STRING", _properties.getSubcollection()); //$NON-NLS-1$
			request.addDoc(builder.build());
			// The builder is reused, so clearing it keeps one segment's fields out of the next
			// document.
			builder.clear();
		}

		try {
			AddResponse response = _properties.getClient().add(request);
			ExceptionHelper.handleSingleException(response);
		}
		catch (Exception e) {
			throw ExceptionHelper.processException(e, Messages.getString("RepetitionExactCacheUpdater.1")); //$NON-NLS-1$
		}

		// Callers get null, not a BatchProcessResult.
		return null;
	}

	@Override
	public boolean removeSegment(XliffSegment arg0) throws TmException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeSegments(TmConcordanceQuery arg0) throws TmException {
		// The concordance query argument is not consulted: every document of the configured
		// subcollection in the collection is deleted, which clears the whole cache for that
		// subcollection.
		try {
			DeleteRequest query = new DeleteRequest();
			query.setCollection(_properties.getCollection());

			query.addFilterQuery(SolrQueryBuilderHelper.makeSubCollectionFilterQuery("SUBCOLLECTION_ID_STRING", _properties.getSubcollection())); //$NON-NLS-1$

			DeleteResponse res = _properties.getClient().delete(query);
			ExceptionHelper.handleSingleException(res);
			return true;
		}
		catch (Exception e) {
			throw ExceptionHelper.processException(e, Messages.getString("RepetitionExactCacheUpdater.2")); //$NON-NLS-1$
		}
	}

	@Override
	public boolean updateSegment(XliffSegment segment, UpdateOption option) throws TmException {
		// Any other option returns false and writes nothing.
		if (option != UpdateOption.APPEND && option != UpdateOption.OVERWRITE) {
			return false;
		}

		try {
			AddRequest request = new AddRequest(_properties.getCollection());
			SolrDocumentBuilder builder = SolrDocumentBuilder.newInstance();

			// A segment that is not an XliffTmSegment fails this cast; the exception is caught
			// below and rethrown through processException.
			XliffTmSegment tm = (XliffTmSegment) segment;
			String clean = tm.getSource().getTextWithWhite();

			// APPEND always adds a new document. OVERWRITE reuses the segment's tm id, which
			// convertDoc fills from the stored _id_ field, so re-saving a segment read from the
			// cache targets that same document. Without a tm id, OVERWRITE falls back to a new id.
			if (UpdateOption.APPEND.equals(option)) {
				builder.setId(UUID.randomUUID().toString());
			}
			else if (segment.getTmId() != null) {
				builder.setId(segment.getTmId());
			}
			else {
				builder.setId(UUID.randomUUID().toString());
			}

			// Hashes the source text with whitespace, the same text searchInternal hashes, so
			// these documents are found there; no SOURCE_RANGE is set, so leverageNew's range
			// filter does not select them.
			builder.set("SOURCE_STRING_INDEX", ChecksumHelper.makeChecksum(getRepetitionHelper().getText(clean))); //$NON-NLS-1$
			// These are the bytes convertDoc deserializes to rebuild source, target and
			// attributes.
			builder.set("SOURCE_STORED_VALUES", getRepetitionHelper().serializeFields(tm)); //$NON-NLS-1$
			builder.set("SUBCOLLECTION_ID_STRING", _properties.getSubcollection()); //$NON-NLS-1$

			request.addDoc(builder.build());

			AddResponse response = _properties.getClient().add(request);
			ExceptionHelper.handleSingleException(response);

			return true;
		}
		catch (Exception e) {
			throw ExceptionHelper.processException(e, org.brarimex.tm3.solr.tm.Messages.getString("SolrTmUpdater.4")); //$NON-NLS-1$
		}
	}

	@Override
	public BatchProcessResult updateSegments(List<XliffSegment> segments, UpdateOption option) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BatchProcessResult updateSegments(TmUpdateRequest arg0) {
		throw new UnsupportedOperationException();
	}

	private RepetitionHelper getRepetitionHelper() {
		return _repetitionHelper;
	}
}
