/*
 * An int start and end pair, used as a map key and ordered first by start and then by end. equals,
 * hashCode and compareTo all use both fields, so equal ranges compare as 0.
 */
package org.brarimex.foundation3.solr.model.highlight;

public class MatchRange implements Comparable<MatchRange> {

    private int _start;
    private int _end;

    public MatchRange(int start, int end) {
        _start = start;
        _end = end;
    }

    public MatchRange() {
        super();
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
        MatchRange other = (MatchRange) obj;
        if (_end != other._end) {
            return false;
        }
        if (_start != other._start) {
            return false;
        }
        return true;
    }

    public int getEnd() {
        return _end;
    }

    public int getStart() {
        return _start;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + _end;
        result = prime * result + _start;
        return result;
    }

    /**
     * The setters mutate a value that serves as a TreeMap key. Changing a range already stored in
     * a map breaks that map's ordering and lookups.
     */
    public void setEnd(int end) {
        this._end = end;
    }

    public void setStart(int start) {
        this._start = start;
    }

    @Override
    public String toString() {
        return "(" + _start + ", " + _end + ")";
    }

    /**
     * Uses comparisons instead of subtraction, so extreme int values cannot overflow. For example,
     * (1,4) sorts before (1,6), which sorts before (2,3).
     */
    @Override
    public int compareTo(MatchRange o) {
        int s1, s2, e1, e2;

        // compare start offsets
        if ((s1 = getStart()) != (s2 = o.getStart())) {
            return (s1 > s2) ? 1 : (-1);
        }

        // compare end offsets
        if ((e1 = getEnd()) != (e2 = o.getEnd())) {
            return (e1 > e2) ? 1 : (-1);
        }

        return 0;
    }
}
