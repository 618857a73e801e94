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
 * font formatting tags.
 * 
 */

public class SegmentSimplifierFontFormat implements
		SegmentSimplifierStrategy {
	
	// by default, do not consider lines ending in nbsps to be segment breaks.
	private boolean breakOnNbsp = false;

	public SegmentSimplifierFontFormat(Configuration config) {
		setConfiguration(config);
	}
	
	@Override
	public final String getType() {
		return "fontformat";
	}

	public void setConfiguration(Configuration config) {
		// This setting is read from the same key as the other simplifiers.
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
			// This is a new list because temp now holds the previous one.
			before = new ArrayList<TextHolder>();
			before.addAll(after);
			after.clear();;
		}
		temp.add(before); // last trailing segment
		// The input list is replaced in place; the caller reads the result from it.
		segments.clear();
		segments.addAll(temp);
	}
	
	private void simplifySegment(List<TextHolder> segment,
			List<TextHolder> before, List<TextHolder> after) {
		
		// remove initial spaces, move to before
		XliffHelper.removeSurroundingWhitespace(segment, before, after,
				breakOnNbsp ? XliffHelper.SPACETYPES_WITH_NBSP : XliffHelper.DEFAULT_SPACETYPES);
		// Repeats until no surrounding formatting tags remain, peeling nested layers one at a time
		// and trimming whitespace after each.
		while (XliffHelper.hasSurroundingFormattingTags(segment)) {
			// strip off tags
			XliffHelper.removeSurroundingFormattingTags(segment, before, after);
			// if there is more white space after the tag, remove it
			XliffHelper.removeSurroundingWhitespace(segment, before, after,
					breakOnNbsp ? XliffHelper.SPACETYPES_WITH_NBSP : XliffHelper.DEFAULT_SPACETYPES);
		}
	}
}
