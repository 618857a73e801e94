package org.brarimex.tm3.segmenter.segmenter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.tm3.segmenter.SegmentSimplifierStrategy;

/**
 * A segment simplifier that does nothing. For segmentation methods utilizing
 * this simplifier the output to input mapping is one-to-one.
 * 
 */
public class SegmentSimplifierNone implements SegmentSimplifierStrategy {
	@Override
	public final String getType() {
		return "none";
	}

	public SegmentSimplifierNone(Configuration config) {
		setConfiguration(config);
	}

	public void setConfiguration(Configuration config) {
		// no configuration available
	}

	/**
	 * This keeps the same gap, segment, gap shape as the other simplifiers, but every gap is
	 * empty. One segment gives [[], seg, []].
	 */
	@Override
	public void simplifySegments(List<List<TextHolder>> segments) {
		List<List<TextHolder>> temp = new ArrayList<List<TextHolder>>();
		List<TextHolder> before = new ArrayList<TextHolder>();
		List<TextHolder> after = new ArrayList<TextHolder>();

		for (List<TextHolder> segment : segments) {
			temp.add(before);
			// The segment list itself goes into the result, not a copy.
			temp.add(segment);
			before = new ArrayList<TextHolder>();
			before.addAll(after);
			after.clear();
		}
		temp.add(before); // last trailing segment
		segments.clear();
		segments.addAll(temp);
	}
}
