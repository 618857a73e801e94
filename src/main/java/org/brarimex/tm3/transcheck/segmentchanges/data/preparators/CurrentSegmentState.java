/*
 * Mutable holder for one segment's source and target revisions and their highlighted content; each
 * field starts null and changes only through its setter, with no checks.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data.preparators;

public class CurrentSegmentState {

    private Revision _source;

    private Revision _target;

    /**
     * The highlighted fields are set apart from the revisions, so nothing keeps them in step with
     * _source and _target.
     */
    private HighlightedContent _highlightedSource;

    private HighlightedContent _highlightedTarget;

    public Revision getSource() {
        return _source;
    }

    public Revision getTarget() {
        return _target;
    }

    public HighlightedContent getHighlightedSource() {
        return _highlightedSource;
    }

    public HighlightedContent getHighlightedTarget() {
        return _highlightedTarget;
    }

    public void setSource(Revision source) {
        _source = source;
    }

    public void setTarget(Revision target) {
        _target = target;
    }

    public void setHighlightedSource(HighlightedContent highlightedSource) {
        _highlightedSource = highlightedSource;
    }

    public void setHighlightedTarget(HighlightedContent highlightedTarget) {
        _highlightedTarget = highlightedTarget;
    }

}
