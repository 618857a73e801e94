package org.brarimex.foundation3.xliff.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The offsets in the temporary data file of the saved versions of one paragraph, oldest first,
 * and which version is current. Stepping back before the first saved version reaches the
 * original paragraph of the working copy, reported as -1.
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
     * Moves to the previous version and returns its offset; -1 when that is the original
     * paragraph, null when the original is already current.
     */
    public Long getPreviousPosition() {
        if (_current < 0) {
            return null;
        }
        _current--;
        return _current >= 0 ? _positions.get(_current) : -1L;
    }
}
