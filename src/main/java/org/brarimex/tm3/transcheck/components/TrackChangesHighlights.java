/*
 * Mutable pair of a track-changes type string and its TCPosition, both set in the constructor and
 * replaceable through the setters.
 */
package org.brarimex.tm3.transcheck.components;

/**
 * Data object that holds track changes marks data
 *
 */
public class TrackChangesHighlights {

    private TCPosition _tcPosition;
    private String _tcType;

    public TrackChangesHighlights(String tcType,
                                  TCPosition position) {
        _tcType = tcType;
        _tcPosition = position;
    }

    public TCPosition getTcPosition() {
        return _tcPosition;
    }

    public String getTcType() {
        return _tcType;
    }

    public void setTcPosition(TCPosition tcPosition) {
        _tcPosition = tcPosition;
    }

    public void setTcType(String tcType) {
        _tcType = tcType;
    }

}
