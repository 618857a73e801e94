/*
 * Builds the source revisions table from a file's segments, with one row per segment that has at
 * least one source revision, in input order.
 */
package org.brarimex.tm3.transcheck.segmentchanges.transformers;

import java.util.LinkedList;
import java.util.List;

import org.brarimex.tm3.transcheck.segmentchanges.data.SegmentData;

public class SourceTableRevisionsTransformer {

	private final SourceRowRevisionsTransformer _sourceRowRevisionsTransformer;

	public SourceTableRevisionsTransformer() {
		_sourceRowRevisionsTransformer = new SourceRowRevisionsTransformer();
	}

	public List<Object> transform(List<SegmentData> segmentRevisions, boolean hideMtScore) {
		List<Object> transformedSourceRevisionsTable = new LinkedList<>();
		segmentRevisions.forEach(segmentRevision -> {
			// Segments without source revisions are left out, so the row count can be smaller than
			// the segment count; getSourceRevisions must not return null.
			if (!segmentRevision.getSourceRevisions().isEmpty()) {
				transformedSourceRevisionsTable
						.add(getSourceRowRevisionsTransformer().transform(segmentRevision, hideMtScore));
			}
		});

		return transformedSourceRevisionsTable;
	}

	private SourceRowRevisionsTransformer getSourceRowRevisionsTransformer() {
		return _sourceRowRevisionsTransformer;
	}
}
