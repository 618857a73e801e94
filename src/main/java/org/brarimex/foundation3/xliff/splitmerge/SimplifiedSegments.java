package org.brarimex.foundation3.xliff.splitmerge;

import java.util.List;

import org.brarimex.foundation3.placeables.TextHolder;

/**
 * Segment contents; the callback replaces them by whitespace before, then each segment and its trailing whitespace.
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
