package org.brarimex.foundation3.xliff.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The segments in document order, grouped by paragraph id; ordinals are 1-based.
 */
public class SegmentOrderPositionMap {

    private final Map<String, List<TempSegmentPosition>> _positions = new LinkedHashMap<>();

    public void putValue(String paragraphId, TempSegmentPosition position) {
        _positions.computeIfAbsent(paragraphId, key -> new ArrayList<>()).add(position);
    }

    /**
     * Empties the paragraph's list but keeps its place in the order.
     */
    public void clearValues(String paragraphId) {
        List<TempSegmentPosition> list = _positions.get(paragraphId);
        if (list != null) {
            list.clear();
        }
    }

    /**
     * Returns the segment at the 1-based ordinal, hidden ones counted, or null when out of range.
     */
    public TempSegmentPosition getByOrdinalNumber(int ordinal) {
        int index = 0;
        for (List<TempSegmentPosition> list : _positions.values()) {
            if (ordinal - index <= list.size()) {
                return ordinal - index >= 1 ? list.get(ordinal - index - 1) : null;
            }
            index += list.size();
        }
        return null;
    }

    /**
     * The number of hidden segments before the ordinal-th visible one.
     */
    public int countHiddenUpTo(int ordinal) {
        int visible = 0;
        int hidden = 0;
        for (List<TempSegmentPosition> list : _positions.values()) {
            for (TempSegmentPosition position : list) {
                if (position.isHidden()) {
                    hidden++;
                } else if (++visible == ordinal) {
                    return hidden;
                }
            }
        }
        return hidden;
    }
}
