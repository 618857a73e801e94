/*
 * A SegmentError for track-changes findings that keeps its own list of TrackChangesHighlights, a
 * location string and the segment's source and target content. It calls the base constructor
 * without highlights, so these marks can be reached only through getTcHighlights. The lists are
 * stored and returned as given, and the segment ordinal stays null until setSegmentOrdinal is
 * called.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.List;

import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;

public class TrackChangesSegmentError extends SegmentError {

    private Integer _segmentOrdinal;
    private final List<TextHolder> _sourceContent;
    private final List<TextHolder> _targetContent;
    private final List<TrackChangesHighlights> _tcHighlights;
    private final String _errorLocation;

    /**
     * The location argument comes before comment and explanation, unlike in the base constructor,
     * so callers must keep this argument order.
     */
    public TrackChangesSegmentError(ValidationCheckType type, ValidationResultType severity, String location,
            String comment, String explanation, List<TrackChangesHighlights> highlights,
            final List<TextHolder> sourceContent, final List<TextHolder> targetContent) {

        super(type, severity, comment, explanation);

        _errorLocation = location;
        _sourceContent = sourceContent;
        _targetContent = targetContent;
        _tcHighlights = highlights;
    }

    public Integer getSegmentOrdinal() {
        return _segmentOrdinal;
    }

    public List<TextHolder> getSourceContent() {
        return _sourceContent;
    }

    public List<TextHolder> getTargetContent() {
        return _targetContent;
    }

    public void setSegmentOrdinal(final Integer segmentOrdinal) {
        _segmentOrdinal = segmentOrdinal;
    }

    public String getErrorLocation() {
        return _errorLocation;
    }

    public List<TrackChangesHighlights> getTcHighlights() {
        return _tcHighlights;
    }

}
