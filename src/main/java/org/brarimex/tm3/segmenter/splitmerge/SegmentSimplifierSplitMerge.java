/*
 * Simplifies segments by running each through an XliffHelper whitespace routine with a before list
 * and an after list, then rebuilding the outer list so every segment sits between two of these
 * lists. The after list from one segment becomes the before list of the next, so the gap between
 * neighbours is shared.
 */
package org.brarimex.tm3.segmenter.splitmerge;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.tm3.segmenter.SegmentSimplifierStrategy;
import org.brarimex.tm3.util.XliffHelper;

public class SegmentSimplifierSplitMerge implements SegmentSimplifierStrategy {

	public SegmentSimplifierSplitMerge(Configuration config) {
		setConfiguration(config);
	}

	@Override
    public final String getType() {
		return "splitmerge";
	}

    public void setConfiguration(Configuration config) {
	}

	@Override
    public void simplifySegments(List<List<TextHolder>> segments) {
		// The result has 2n + 1 lists, before0, segment0, before1, segment1, ..., before_n, and
		// replaces the caller's contents in place; with no segments it becomes a single empty
		// list.
		final List<List<TextHolder>> temp = new ArrayList<>();

		List<TextHolder> before = new ArrayList<>();

		final List<TextHolder> after = new ArrayList<>();

		for (final List<TextHolder> segment : segments) {
			simplifySegment(segment, before, after);
			temp.add(before);
			temp.add(segment);
			// A fresh list is needed because the previous one is now held in temp; after is
			// copied, then cleared for the next call.
			before = new ArrayList<TextHolder>();
			before.addAll(after);
			after.clear();

		}
		temp.add(before);

		segments.clear();
		segments.addAll(temp);
	}

	private void simplifySegment(List<TextHolder> segment, List<TextHolder> before, List<TextHolder> after) {

		XliffHelper.removeSurroundingWhitespace(segment, before, after, XliffHelper.DEFAULT_SPACETYPES);
	}
}
