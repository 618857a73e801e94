/*
 * Collects the result of post-processing matches: a float score and, for each MatchRange, an int
 * of tag bits. The map is a TreeMap, so iteration and toString follow MatchRange's order (by
 * start, then end). merge accumulates tags per range, and clear resets the whole context for
 * reuse.
 */
package org.brarimex.foundation3.solr.model.highlight;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.mutable.MutableInt;

public class MatchPostProcessorContext {

    private float _score = 0.0f;
    /**
     * The MutableInt values are live objects: callers holding one from get or getInfos change this
     * context when they modify it.
     */
    private final Map<MatchRange, MutableInt> _infos = new TreeMap<MatchRange, MutableInt>();

    public void clear() {
        _infos.clear();
        _score = 0.0f;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MatchPostProcessorContext other = (MatchPostProcessorContext) obj;
        if (_infos == null) {
            if (other._infos != null) {
                return false;
            }
        } else if (!_infos.equals(other._infos)) {
            return false;
        }
        // Comparing raw float bits makes NaN equal to NaN, but 0.0 and -0.0 unequal. hashCode uses
        // the same bits to stay consistent.
        if (Float.floatToIntBits(_score) != Float.floatToIntBits(other._score)) {
            return false;
        }
        return true;
    }

    public Map<MatchRange, MutableInt> getInfos() {
        return _infos;
    }

    public float getScore() {
        return _score;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (_infos == null ? 0 : _infos.hashCode());
        result = prime * result + Float.floatToIntBits(_score);
        return result;
    }

    public MutableInt get(MatchRange range) {
        return _infos.get(range);
    }

    public MutableInt put(MatchRange range, MutableInt info) {
        return _infos.put(range, info);
    }

    /**
     * ORs the bits into any existing entry, starting from 0 for a new range. For example,
     * merge((2,5), 1) followed by merge((2,5), 4) leaves 5 stored for (2, 5).
     */
    public void merge(MatchRange range, int tags) {
        MutableInt temp = _infos.get(range);

        // Create new
        if (temp == null) {
            temp = new MutableInt(0);

            _infos.put(range, temp);
        }

        // Merge tags here
        temp.setValue(temp.intValue() | tags);
    }

    public void setScore(float score) {
        this._score = score;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append('{').append("score=").append(_score);

        // Renders entries in range order, for example {score=0.0,(2, 5)=... with TagType.append
        // writing each tag value.
        for (Map.Entry<MatchRange, MutableInt> entry : _infos.entrySet()) {
            builder.append(',').append(entry.getKey()).append('=');

            TagType.append(builder, entry.getValue().intValue());
        }

        builder.append('}');

        return builder.toString();
    }
}
