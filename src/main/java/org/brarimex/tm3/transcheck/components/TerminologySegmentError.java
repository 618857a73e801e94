/*
 * A SegmentError for terminology checks that also carries the segment's source and target content
 * lists and a segment ordinal. The content lists are fixed by the constructor and returned as
 * stored, while the ordinal starts null and is set afterwards through setSegmentOrdinal.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.List;

import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;

public class TerminologySegmentError extends SegmentError {

    private Integer _segmentOrdinal;
    private final List<TextHolder> _sourceContent;
    private final List<TextHolder> _targetContent;

    public TerminologySegmentError(ValidationCheckType type, ValidationResultType severity, String comment,
            String explanation, final SegmentError.Highlights highlights, final List<TextHolder> sourceContent,
            final List<TextHolder> targetContent) {

        // Highlights go to the base class, and this class keeps only the two content lists.
        super(type, severity, comment, explanation, highlights);

        _sourceContent = sourceContent;
        _targetContent = targetContent;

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

}
