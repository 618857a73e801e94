/*
 * Moves whitespace and surrounding tags from the edges of each segment into the gap lists around
 * it, turning N segments into 2N+1 lists that alternate gap, segment, gap. simplifySegments walks
 * the segments in order and calls simplifySegment for each one. That method trims whitespace,
 * strips surrounding tags when OfficeSimplifierHelper allows it, then trims again. Items trimmed
 * from a segment's end open the next gap. The constructor reads the configuration once.
 */
package org.brarimex.tm3.segmenter.segmenter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.tm3.segmenter.SegmentSimplifierStrategy;
import org.brarimex.tm3.util.XliffHelper;
import org.brarimex.tm3.util.simplifier.OfficeSimplifierHelper;

public class SegmentSimplifierOffice implements SegmentSimplifierStrategy {
	private boolean breakOnNbsp = false;

	public SegmentSimplifierOffice(Configuration config) {
		setConfiguration(config);
	}

	@Override
	public final String getType() {
		return "office";
	}

	public void setConfiguration(Configuration config) {
		breakOnNbsp = ConfigurationHelper.getBooleanValue(config,
				"segmenter.strategy.trados.breakOnNbsp", breakOnNbsp);
	}

	@Override
	public void simplifySegments(List<List<TextHolder>> segments) {
		List<List<TextHolder>> temp = new ArrayList<List<TextHolder>>();
		List<TextHolder> before = new ArrayList<TextHolder>();
		List<TextHolder> after = new ArrayList<TextHolder>();

		// Each segment list is changed in place; for [s1, s2] the result is [g0, s1, g1, s2, g2],
		// where g1 holds s1's trailing items plus s2's leading ones.
		for (List<TextHolder> segment : segments) {
			simplifySegment(segment, before, after);
			temp.add(before);
			temp.add(segment);
			before = new ArrayList<TextHolder>();
			before.addAll(after);
			after.clear();
		}
		temp.add(before); // last trailing segment
		segments.clear();
		segments.addAll(temp);
	}

	private void simplifySegment(List<TextHolder> segment,
			List<TextHolder> before, List<TextHolder> after) {

		// initial surrounding whites paces
		XliffHelper.removeSurroundingWhitespace(segment, before, after,
				breakOnNbsp ? XliffHelper.SPACETYPES_WITH_NBSP : XliffHelper.DEFAULT_SPACETYPES);
		if (OfficeSimplifierHelper.canRemoveTags(segment)) {// seek for any off tags
			OfficeSimplifierHelper.removeSurroundingTags(segment, before, after);
		}
		// remove new surrounded white spaces
		XliffHelper.removeSurroundingWhitespace(segment, before, after,
				breakOnNbsp ? XliffHelper.SPACETYPES_WITH_NBSP : XliffHelper.DEFAULT_SPACETYPES);
	}

}
