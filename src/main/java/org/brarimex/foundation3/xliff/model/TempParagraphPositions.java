package org.brarimex.foundation3.xliff.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Offsets of the saved versions of a paragraph and the current one; -1 is the original.
 */
public class TempParagraphPositions {

    private final List<Long> _positions = new ArrayList<>();

    private int _current = -1;

    /**
     * A new version drops the versions that were stepped back over, then becomes current.
     */
    public void addPosition(long position) {
        while (_positions.size() > _current + 1) {
            _positions.remove(_positions.size() - 1);
        }
        _positions.add(position);
        _current = _positions.size() - 1;
    }

    /**
     * Offset of the current version, or -1 when the original paragraph is current.
     */
    public Long getCurrentPosition() {
        return _current >= 0 ? _positions.get(_current) : -1L;
    }

    /**
     * Moves to the next version and returns its offset, or returns null when none is newer.
     */
    public Long getNextPosition() {
        if (_current + 1 >= _positions.size()) {
            return null;
        }
        _current++;
        return _positions.get(_current);
    }

    /**
     * Steps back: -1 for the original paragraph, null when it is already current.
     */
    public Long getPreviousPosition() {
        if (_current < 0) {
            return null;
        }
        _current--;
        return _current >= 0 ? _positions.get(_current) : -1L;
    }
}
