package org.brarimex.foundation3.xliff.model;

import java.util.List;

/**
 * The segment ids of one paragraph version and, at the same index, whether each is hidden.
 */
public class SegmentData {

    private final List<String> _segmentIds;

    private final List<Boolean> _segmentHiddenAttributes;

    public SegmentData(List<String> segmentIds, List<Boolean> segmentHiddenAttributes) {
        _segmentIds = segmentIds;
        _segmentHiddenAttributes = segmentHiddenAttributes;
    }

    public List<String> getSegmentIds() {
        return _segmentIds;
    }

    public List<Boolean> getSegmentHiddenAttributes() {
        return _segmentHiddenAttributes;
    }
}
