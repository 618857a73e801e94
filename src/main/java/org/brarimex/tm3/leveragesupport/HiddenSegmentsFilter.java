package org.brarimex.tm3.leveragesupport;

import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffSegment;

/**
 * The filtered list is returned, while the hidden count is read separately through
 * getCountOfHiddenSegments.
 */
public interface HiddenSegmentsFilter {

	/**
	 * Filter segments that are probably hidden (e.g. in case of paired tags in the
	 * first segment, and then all other segments that begin with the rest of the
	 * paired tag).
	 */
	List<XliffSegment> filterHiddenSegments(List<XliffSegment> segments);

	/**
	 * Counts all segments that probably are hidden (e.g. in case of paired tags in
	 * the first segment, and then all other segments that begin with the rest of
	 * the paired tag).
	 */
	int getCountOfHiddenSegments();

	void initializeFilter();
}
