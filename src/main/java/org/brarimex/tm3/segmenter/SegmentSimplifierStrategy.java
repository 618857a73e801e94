package org.brarimex.tm3.segmenter;

import java.util.List;

import org.brarimex.foundation3.placeables.TextHolder;

/**
 * Rewrites segment token lists in place; getType is the name recorded on the document.
 */
public interface SegmentSimplifierStrategy {

    /**
     * Get the type of segment simplifier.
     * 
     * @return the type of segment simplifier
     */
    String getType();

    /**
     * Simplify segments.
     * 
     * @param segments the segments to simplify
     */
    void simplifySegments(List<List<TextHolder>> segments);
}
