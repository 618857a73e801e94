/*
 * Trims each segment's surrounding whitespace and tags into the gap lists around it, so N segments
 * become 2N+1 lists alternating gap, segment, gap. The trailing items of one segment open the next
 * gap. simplifySegment trims whitespace, then removes the surrounding tags if there are exactly
 * two. Otherwise, unless strict is set, it moves trailing space and tags into the following gap.
 * It then trims whitespace again.
 */
package org.brarimex.tm3.segmenter.segmenter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.tm3.segmenter.SegmentSimplifierStrategy;
import org.brarimex.tm3.util.XliffHelper;

public class SegmentSimplifierTrados implements SegmentSimplifierStrategy {
	private boolean breakOnNbsp = false;
	private boolean noesp;
	private boolean strict;
	
	public SegmentSimplifierTrados(Configuration config) {
		setConfiguration(config);
	}

	@Override
	public final String getType() {
		return "trados";
	}

	/**
	 * Each key falls back to the field's current value, so a missing key keeps the earlier setting
	 * or the false default.
	 */
	public void setConfiguration(Configuration config) {
		strict = ConfigurationHelper.getBooleanValue(config,
		"segmenter.simplifier.trados.strict", strict);
		noesp = ConfigurationHelper.getBooleanValue(config,
		"segmenter.simplifier.trados.noesp", noesp);
		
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
		temp.add(before); // last trailing segment
		segments.clear();
		segments.addAll(temp);
	}

	private void simplifySegment(List<TextHolder> segment,
			List<TextHolder> before, List<TextHolder> after) {
		
		// initial surrounding whitespaces
		XliffHelper.removeSurroundingWhitespace(segment, before, after,
				breakOnNbsp ? XliffHelper.SPACETYPES_WITH_NBSP : XliffHelper.DEFAULT_SPACETYPES);

		// apply Trados simplifier
		// only 2 surrounding placeholder
		if (XliffHelper.hasOnlyTwoSurroundingTags(segment)) {
			XliffHelper.removeTwoSurroundingTags(segment, before, after);
		} else if (!strict){
			// noesp only picks which check decides that trailing space and tags can go; the
			// removal is the same in both branches.
			if (noesp) {
				// not use esp
				if (XliffHelper.hasTrailingSpaceAndTagsNoEsp(segment)) {
					XliffHelper.removeTrailingSpaceAndTags(segment, after);
				}
			} else {
				if (XliffHelper.hasTrailingSpaceAndTags(segment)) {
					XliffHelper.removeTrailingSpaceAndTags(segment, after);
				}
			}
		}

		// remove new surrounded white spaces
		XliffHelper.removeSurroundingWhitespace(segment, before, after,
				breakOnNbsp ? XliffHelper.SPACETYPES_WITH_NBSP : XliffHelper.DEFAULT_SPACETYPES);
	}
}
