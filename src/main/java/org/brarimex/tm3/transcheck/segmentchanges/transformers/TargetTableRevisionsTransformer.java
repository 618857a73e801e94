/*
 * Builds the report table as a list of row maps, one for each segment with at least one target
 * revision, kept in input order.
 */
package org.brarimex.tm3.transcheck.segmentchanges.transformers;

import java.util.LinkedList;
import java.util.List;

import org.brarimex.tm3.transcheck.segmentchanges.data.SegmentData;

@SuppressWarnings("unchecked")
public class TargetTableRevisionsTransformer {
	private final TargetRowRevisionsTransformer _targetRowRevisionsTransformer = new TargetRowRevisionsTransformer();

	public List<Object> transform(List<SegmentData> segmentRevisions, boolean hideMtScore) {
		List<Object> transformedTargetRevisionsTable = new LinkedList<>();
		segmentRevisions.forEach(segmentRevision -> {
			// Segments with an empty revision list are skipped, so the result can be shorter than
			// the input.
			if (!segmentRevision.getTargetRevisions().isEmpty()) {
				transformedTargetRevisionsTable
						.add(transformedTargetRevisions().transform(segmentRevision, hideMtScore));
			}
		});
		return transformedTargetRevisionsTable;
	}

	private TargetRowRevisionsTransformer transformedTargetRevisions() {
		return _targetRowRevisionsTransformer;
	}
}
