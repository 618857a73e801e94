/*
 * Drops segments marked hidden from a list and keeps a running total of how many were dropped. The
 * total grows across calls to filterHiddenSegments and goes back to zero only through
 * initializeFilter, so callers reset it before a new run.
 */
package org.brarimex.tm3.leveragesupport.hiddensegments;

import java.util.List;
import java.util.stream.Collectors;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.leveragesupport.HiddenSegmentsFilter;

public class HiddenSegmentsFilterImpl implements HiddenSegmentsFilter {

	private int _hiddenSegmentsCount;

	@Override
	public List<XliffSegment> filterHiddenSegments(List<XliffSegment> segments) {
		List<XliffSegment> result = segments.stream().filter(segment -> !segment.isHidden())
				.collect(Collectors.toList());
		// The hidden count is the size difference; for example, 10 segments in and 7 kept adds 3.
		updateCountOfHiddenSegments(segments.size() - result.size());
		return result;
	}

	@Override
	public int getCountOfHiddenSegments() {
		return _hiddenSegmentsCount;
	}

	@Override
	public void initializeFilter() {
		_hiddenSegmentsCount = 0;
	}

	private void updateCountOfHiddenSegments(int hiddenSegmentsCount) {
		_hiddenSegmentsCount += hiddenSegmentsCount;
	}
}
