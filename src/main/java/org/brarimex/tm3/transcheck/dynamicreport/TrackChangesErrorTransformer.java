/*
 * Turns a track-changes segment error into a two-entry map whose keys depend on where the error
 * lies. The location picks the comment key and the highlights key of the opposite side. The
 * error's highlights are stored unchanged beside the XML-encoded comment.
 */
package org.brarimex.tm3.transcheck.dynamicreport;

import java.util.HashMap;
import java.util.Map;

import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.transcheck.components.TCErrorLocation;
import org.brarimex.tm3.transcheck.components.TrackChangesSegmentError;
import org.brarimex.tm3.transcheck.segment.SegmentContentExtractor;

public class TrackChangesErrorTransformer implements ErrorTransformer {

	private static final String SOURCE_HIGHLIGHTS = "sourceHighlights";

	private static final String SOURCE_TC_COMMENT = "sourceComment";

	private static final String TARGET_HIGHLIGHTS = "targetHighlights";

	private static final String TARGET_TC_COMMENT = "targetComment";

	private static final String UNKNOWN_ERROR_LOCATION = "Unknown error location.";

	/**
	 * One extractor per transformer, created eagerly and only exposed through the getter.
	 */
	private final SegmentContentExtractor _segmentContentExtractor = new SegmentContentExtractor();

	public SegmentContentExtractor getSegmentContentExtractor() {
		return _segmentContentExtractor;
	}

	@Override
	public Map<String, Object> transform(SegmentError singleSegmentErrors) {

		// Any SegmentError that is not a TrackChangesSegmentError fails here with
		// ClassCastException.
		TrackChangesSegmentError singleSegmentTCErrors = (TrackChangesSegmentError) singleSegmentErrors;

		String errorLocation = singleSegmentTCErrors.getErrorLocation();

		String comment;
		String highlights;

		// Highlights go under the opposite side's key: a source location yields sourceComment plus
		// targetHighlights. Comparing from the constant side lets a null location reach the
		// exception below instead of failing on equals.
		if (TCErrorLocation.SOURCE.getValue().equals(errorLocation)) {
			comment = SOURCE_TC_COMMENT;
			highlights = TARGET_HIGHLIGHTS;
		} else if (TCErrorLocation.TARGET.getValue().equals(errorLocation)) {
			comment = TARGET_TC_COMMENT;
			highlights = SOURCE_HIGHLIGHTS;
		} else {
			throw new IllegalArgumentException(UNKNOWN_ERROR_LOCATION);
		}

		Map<String, Object> transformedSingleSegmentErrors = new HashMap<>();

		transformedSingleSegmentErrors.put(highlights, singleSegmentTCErrors.getTcHighlights());
		transformedSingleSegmentErrors.put(comment, XmlUtils.encodeXmlEntities(singleSegmentErrors.getErrorComment()));

		return transformedSingleSegmentErrors;
	}
}
