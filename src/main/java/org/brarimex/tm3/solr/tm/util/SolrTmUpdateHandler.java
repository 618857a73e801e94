/*
 * Turns XLIFF segments into Solr add-request documents according to an update option.
 * processRequest walks the batch and calls processOperation for each segment. processOperation
 * builds a document of atomic set commands and then picks its id: the segment's TM id, a fresh
 * random id, or the id of a matching stored document found through the request adapter. One map
 * from query string to id is shared across a batch so that repeated segments agree on an id. The
 * keep-newer flag is read during processing, so set it before.
 */
package org.brarimex.tm3.solr.tm.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.model.client.AddRequest;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.foundation3.solr.model.update.CommandEnum;
import org.brarimex.foundation3.solr.util.SolrDocumentBuilder;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.TmBatchOperationException;
import org.brarimex.tm3.api.TmField;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.solr.tm.Messages;
import org.brarimex.tm3.solr.tm.SolrTmRequestAdapter;
import org.brarimex.tm3.solr.util.SolrFieldNameHelper;

public class SolrTmUpdateHandler {

	private SolrTmRequestAdapter _adapter;
	private boolean _keepNewer;
	private ISolrClient _solrClient;

	public static SolrTmUpdateHandler getInstance(ISolrClient solrClient, SolrTmRequestAdapter adapter) {
		return new SolrTmUpdateHandler(solrClient, adapter);
	}

	private SolrTmUpdateHandler(ISolrClient solrClient, SolrTmRequestAdapter adapter) {
		_adapter = adapter;
		_solrClient = solrClient;
	}

	/**
	 * SKIP, and any null from processOverwrite, yields null. APPEND always gets a new random id
	 * that replaces any TM id, so it never targets a stored document. The four overwrite variants
	 * differ only in whether attributes take part in the match query and whether an existing match
	 * blocks the write.
	 */
	public SolrInputDocument processOperation(XliffSegment segment, UpdateOption option,
	        Map<String, String> currentBatchIds) {
		SolrDocumentBuilder builder = buildInputDocument(segment);
		addCommandToDocument(builder);
		switch (option) {
			case SKIP:
				break;
			case APPEND:
				builder.setId(UUID.randomUUID().toString());
				return builder.build();
			case OVERWRITE:
				return processOverwrite(builder, currentBatchIds, segment, false, false);
			case DONTOVERWRITE:
				return processOverwrite(builder, currentBatchIds, segment, false, true);
			case OVERWRITE_WHEN_IDENTICAL_ATTRIBUTES:
				return processOverwrite(builder, currentBatchIds, segment, true, false);
			case DONTOVERWRITE_WHEN_IDENTICAL_ATTRIBUTES:
				return processOverwrite(builder, currentBatchIds, segment, true, true);
		}

		return null;
	}

	/**
	 * The request gets exactly one document per input segment, in order: a skip-history
	 * placeholder stands in for a null result or a thrown exception, so positions line up with the
	 * index i recorded for each failure. Only null results raise the skipped count, and the
	 * returned exception is created even when it has no causes.
	 */
	public Triple<AddRequest, Integer, TmBatchOperationException> processRequest(List<XliffSegment> segments,
	        UpdateOption option) {
		AddRequest req = new AddRequest();
		req.setCollection(getAdapter().getCollection());

		int i = 0;
		int skipped = 0;
		TmBatchOperationException exc = new TmBatchOperationException(Messages.getString("SolrTmUpdater.5"));
		Map<String, String> currentBatchIds = new HashMap<>();
		for (XliffSegment segment : segments) {
			try {
				SolrInputDocument doc = processOperation(segment, option, currentBatchIds);
				if (doc != null) {
					req.addDoc(doc);
				}
				else {
					skipped++;

					req.addDoc(makeSkipHistory());
				}
			}
			catch (Exception e) {
				req.addDoc(makeSkipHistory());
				exc.addCause(Messages.getString("SolrTmUpdater.6"), e, i);
			}
			i++;
		}
		return new Triple<>(req, skipped, exc);
	}

	public void setKeepNewer(boolean keepNewer) {
		this._keepNewer = keepNewer;
	}

	private void addCommandToDocument(SolrDocumentBuilder builder) {
		builder.set(CommandEnum.SET, "_revision_", "add");
	}

	private SolrDocumentBuilder buildInputDocument(XliffSegment segment) {
		SolrDocumentBuilder documentBuilder = SolrDocumentBuilder.newInstance();
		if (StringUtils.isNotBlank(segment.getTmId())) {
			documentBuilder.setId(segment.getTmId());
		}

		String cSum = segment.getPreviousMd5Checksum();

		// Empty checksums are stored as %%% rather than left out.
		if (StringUtils.isEmpty(cSum)) {
			cSum = "%%%";
		}
		documentBuilder.set(CommandEnum.SET, "PREVIOUS_MD5_CHECKSUM_STRING", cSum);

		cSum = segment.getNextMd5Checksum();
		if (StringUtils.isEmpty(cSum)) {
			cSum = "%%%";
		}
		documentBuilder.set(CommandEnum.SET, "NEXT_MD5_CHECKSUM_STRING", cSum);

		documentBuilder.set(CommandEnum.SET, SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE",
		        "STRING_STORE_SORT", _adapter.getSourceLocale().getCode()),
		        segment.getSource().getXliffContent());

		documentBuilder.set(CommandEnum.SET, SolrFieldNameHelper.makeFullDynamicFieldName("TARGET",
		        "STRING_STORE_SORT", _adapter.getTargetLocale().getCode()),
		        segment.getTarget().getXliffContent());

		// Increments by 1 only when the adapter is in cleanup mode; an XliffTmSegment that has its
		// own counter also gets a set command for this field below.
		documentBuilder.set(CommandEnum.INC, "CLEANUP_COUNTER_INT", isCleanup() ? 1 : 0);

		documentBuilder.set("SOURCE_WITHOUT_TAG_ID_RID_STRING", segment.getSource().getContentWithGenericIDS());

		if (segment instanceof XliffTmSegment) {
			XliffTmSegment xliffSegment = (XliffTmSegment) segment;

			if (xliffSegment.getCleanupCounter() != null) {
				documentBuilder.set(CommandEnum.SET, "CLEANUP_COUNTER_INT", xliffSegment.getCleanupCounter());
			}
			if (xliffSegment.getCreationUser() != null) {
				documentBuilder.set(CommandEnum.SET, "CREATION_USER_STRING", xliffSegment.getCreationUser());
			}
			if (xliffSegment.getModificationUser() != null) {
				documentBuilder.set(CommandEnum.SET, "MODIFICATION_USER_STRING",
						xliffSegment.getModificationUser());
			}
			if (xliffSegment.getCreationDate() != null) {
				documentBuilder.set(CommandEnum.SET, "CREATION_DATE_LONG",
						xliffSegment.getCreationDate().getTime());
			}
			if (xliffSegment.getModificationDate() != null) {
				documentBuilder.set(CommandEnum.SET, "MODIFICATION_DATE_LONG",
						xliffSegment.getModificationDate().getTime());
			}

			documentBuilder.set(CommandEnum.SET, "ATTRIBUTE_STRING_STORE",
					SolrFieldNameHelper.implodeAttributes(xliffSegment.getAttributeMap()));
		}

		return documentBuilder;
	}

	/**
	 * Uses the attribute-aware match when withAttributes is set; otherwise it uses the plain exact
	 * match, or its overwrite form in context mode. MODIFICATION_DATE_LONG is requested only under
	 * keep-newer, because isCurrentNewer reads it from the hit.
	 */
	private SearchRequest createQuery(XliffSegment segment, boolean withAttributes) {
		SearchRequest query = new SearchRequest();
		query.setCollection(getAdapter().getCollection());

		if (!withAttributes) {
			if (!getAdapter().isContextMode()) {
				getAdapter().createExactMatchQuery(query, segment);
			}
			else {
				getAdapter().createExactMatchQueryForOverwrite(query, segment);
			}
		}
		else {
			getAdapter().createExactMatchQueryForOverWriteWithAttributes(query, segment);
		}

		if (isKeepNewer()) {
			getAdapter().createQueryParams(query, 0, 1, "_id_", "WORKGROUP_STRING",
			        "MODIFICATION_DATE_LONG");
		}
		else {
			getAdapter().createQueryParams(query, 0, 1, "_id_", "WORKGROUP_STRING");
		}
		getAdapter().createSort(query, TmField.MODIFICATION_DATE, false);
		getAdapter().createStrictWorkgroupSearchParam(query);

		return query;
	}

	private SolrTmRequestAdapter getAdapter() {
		return _adapter;
	}

	private ISolrClient getClient() {
		return _solrClient;
	}

	/**
	 * Modification date, else creation date, else -1; the cast fails for segments that are not
	 * XliffTmSegment.
	 */
	private long getModificationTime(XliffSegment segment) {
		XliffTmSegment tmXliff = (XliffTmSegment) segment;
		return (tmXliff.getModificationDate() != null ? tmXliff.getModificationDate().getTime()
		        : (tmXliff.getCreationDate() != null ? tmXliff.getCreationDate().getTime() : -1));
	}

	private boolean isCleanup() {
		return getAdapter().isCleanup();
	}

	/**
	 * True only when the stored date is strictly later, e.g. stored 2000 against a segment
	 * modified at 1500; equal times let the segment overwrite.
	 */
	private boolean isCurrentNewer(SolrDocument solrDocument, XliffSegment segment) {
		long value = (Long) solrDocument.getFieldValue("MODIFICATION_DATE_LONG");
		return value > getModificationTime(segment);
	}

	private boolean isKeepNewer() {
		return _keepNewer;
	}

	/**
	 * Has no id and only _revision_ set to skip; it exists to keep one document per segment in the
	 * request.
	 */
	private SolrInputDocument makeSkipHistory() {
		SolrInputDocument result = new SolrInputDocument();
		result.addField("_revision_", CommandEnum.SET.getAtomicField("skip"));
		return result;
	}

	/**
	 * Within one batch, the query string maps to the id already chosen, so repeated segments
	 * target the same document before anything is committed. Keep-newer reads the stored date from
	 * Solr first and uses this map only when Solr has no match. With no match, a new random id is cached and
	 * the document is returned even for don't-overwrite. With a match, don't-overwrite returns
	 * null.
	 */
	private SolrInputDocument processOverwrite(SolrDocumentBuilder builder, Map<String, String> currentBatchIds,
	        XliffSegment segment, boolean withAttributes, boolean dontOverWrite) {

		SearchRequest query = createQuery(segment, withAttributes);

		if (query == null) {
			return null;
		}

		String id = null;

		// Without keep-newer, a cached id for the same query string skips the Solr search; with
		// keep-newer, the stored date must be checked every time.
		if ((currentBatchIds != null) && currentBatchIds.containsKey(query.getQuery()) && !isKeepNewer()) {
			id = currentBatchIds.get(query.getQuery());
		}
		else {
			SolrDocumentList result = getClient().search(query).getResults();
			// Only a single hit counts, and under keep-newer a hit that is newer turns this
			// segment into a skip.
			if ((result != null) && (result.size() == 1)) {
				if (isKeepNewer()) {
					if (isCurrentNewer(result.get(0), segment)) {
						return null;
					}
				}

				id = result.get(0).getFieldValue("_id_").toString();

				if (currentBatchIds != null) {
					currentBatchIds.put(query.getQuery(), id);
				}
			}
			if ((id == null) && (currentBatchIds != null) && currentBatchIds.containsKey(query.getQuery())) {
				id = currentBatchIds.get(query.getQuery());
			}
		}
		// Example: two identical segments in one OVERWRITE batch with nothing stored. The first
		// caches random id X and is written with X; the second finds X in the map and is written
		// with X again. Under DONTOVERWRITE the second returns null instead.
		if (id == null) {
			id = UUID.randomUUID().toString();

			if (currentBatchIds != null) {
				currentBatchIds.put(query.getQuery(), id);
			}

			builder.setId(id);
			return builder.build();
		}
		if (!dontOverWrite) {
			builder.setId(id);
			return builder.build();
		}

		return null;
	}

	/**
	 * Inner, non-static holder for three values, which processRequest fills with the request, the
	 * skipped count and the batch exception.
	 */
	public class Triple<F, S, T> {
		private F _first;
		private S _second;
		private T _third;

		public Triple(F first, S second, T third) {
			this._first = first;
			this._second = second;
			this._third = third;
		}

		public F getFirst() {
			return _first;
		}

		public S getSecond() {
			return _second;
		}

		public T getThird() {
			return _third;
		}
	}
}
