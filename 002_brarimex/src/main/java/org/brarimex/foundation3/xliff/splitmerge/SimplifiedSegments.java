package org.brarimex.foundation3.xliff.splitmerge;

import java.util.List;

import org.brarimex.foundation3.placeables.TextHolder;

/**
 * Segment contents handed to a {@link SimplifierCallback}. It goes in as the list of segment
 * contents; the callback replaces it by the simplified form: before-whitespace, then each
 * segment followed by the whitespace after it.
 */
public class SimplifiedSegments {

    private List<List<TextHolder>> _segmentsAndWhitespaces;

    public SimplifiedSegments(List<List<TextHolder>> segments) {
        _segmentsAndWhitespaces = segments;
    }

    public List<List<TextHolder>> getSegmentsAndWhitespaces() {
        return _segmentsAndWhitespaces;
    }

    public void setSegmentsAndWhitespaces(List<List<TextHolder>> segmentsAndWhitespaces) {
        _segmentsAndWhitespaces = segmentsAndWhitespaces;
    }
}
