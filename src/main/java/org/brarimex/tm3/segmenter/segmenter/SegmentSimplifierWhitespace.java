/*
 * Moves leading and trailing whitespace of each segment into the neighbouring gap lists and leaves
 * tags in place, so N segments become 2N+1 lists alternating gap, segment, gap. simplifySegments
 * changes the segment lists in place and carries each segment's trailing whitespace into the next
 * gap.
 */
package org.brarimex.tm3.segmenter.segmenter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.tm3.segmenter.SegmentSimplifierStrategy;
import org.brarimex.tm3.util.XliffHelper;

/**
 * This segement simplifier checks the segment for surrounding white spaces and
 * removes them.
 * 
 */

public class SegmentSimplifierWhitespace implements
		SegmentSimplifierStrategy {
	
	// by default, do not consider lines ending in nbsps to be segment breaks.
	private boolean breakOnNbsp = false;

	public SegmentSimplifierWhitespace(Configuration config) {
		setConfiguration(config);
	}
	
	@Override
	public final String getType() {
		return "whitespace";
	}

	/**
	 * When breakOnNbsp is set, the space-type set that includes non-breaking spaces is used, so
	 * those are trimmed too; a missing key keeps the current value, false by default.
	 */
	public void setConfiguration(Configuration config) {
		breakOnNbsp = ConfigurationHelper.getBooleanValue(config,
				"segmenter.strategy.trados.breakOnNbsp", breakOnNbsp);
	}
	
	@Override
	public void simplifySegments(List<List<TextHolder>> segments) {
		List<List<TextHolder>> temp = new ArrayList<List<TextHolder>>();
		List<TextHolder> before = new ArrayList<TextHolder>();
		List<TextHolder> after = new ArrayList<TextHolder>();
		
		for (List<TextHolder> segment : segments) {
			simplifySegment(segment, before, after);
			temp.add(before);
			temp.add(segment);
			before = new ArrayList<TextHolder>();
			before.addAll(after);
			after.clear();;
		}
		// With an empty input the result is one empty gap.
		temp.add(before); // last trailing segment
		segments.clear();
		segments.addAll(temp);
	}
	
	private void simplifySegment(List<TextHolder> segment, List<TextHolder> before, List<TextHolder> after) {
		XliffHelper.removeSurroundingWhitespace(segment, before, after,
				breakOnNbsp ? XliffHelper.SPACETYPES_WITH_NBSP : XliffHelper.DEFAULT_SPACETYPES);
	}
}
