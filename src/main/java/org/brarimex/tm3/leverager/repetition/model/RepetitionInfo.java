/*
 * Wraps a translation-memory segment together with three repetition values: a context-match flag,
 * a filename and a segid. The constructor can read these values from the segment's attribute map,
 * and getSegment writes them back into that map.
 */
package org.brarimex.tm3.leverager.repetition.model;

import java.util.HashMap;

import org.brarimex.tm3.api.XliffTmSegment;

public class RepetitionInfo {
    public static final String ATTR_ENGINE = "engine";
    public static final String ATTR_FILENAME = "filename";
    public static final String ATTR_ISCONTEXTMATCH = "isContextMatch";
    public static final String ATTR_SEGID = "segid";

    private boolean _contextMatch;
    private String _filename;
    private String _segid;
    private XliffTmSegment _segment;

    public RepetitionInfo(XliffTmSegment tu) {
        _segment = tu;
        if (tu.getAttributeMap() != null) {
            // parseBoolean gives false for a missing key or for any value other than "true" in any
            // letter case, so "TRUE" yields true and "yes" yields false. With no map at all, every
            // field keeps its default of false or null.
            _contextMatch = Boolean.parseBoolean(tu.getAttributeMap().get(ATTR_ISCONTEXTMATCH));
            _filename = tu.getAttributeMap().get(ATTR_FILENAME);
            _segid = tu.getAttributeMap().get(ATTR_SEGID);
        }
    }

    public RepetitionInfo(XliffTmSegment tu, boolean isContextMatch,
        String filename, String segid) {
        _segment = tu;
        _contextMatch = isContextMatch;
        _filename = filename;
        _segid = segid;
    }

    public String getFilename() {
        return _filename;
    }

    public String getSegid() {
        return _segid;
    }

    /**
     * Changes the wrapped segment on every call. It creates the attribute map if absent and
     * overwrites the three keys with the current field values, so a segment built with
     * isContextMatch true comes back carrying "true". A null filename or segid is put into the map
     * as is.
     */
    public XliffTmSegment getSegment() {
        if (_segment.getAttributeMap() == null) {
            _segment.setAttributeMap(new HashMap<>());
        }
        _segment.getAttributeMap().put(ATTR_ISCONTEXTMATCH,
            String.valueOf(_contextMatch));
        _segment.getAttributeMap().put(ATTR_FILENAME, _filename);
        _segment.getAttributeMap().put(ATTR_SEGID, _segid);
        return _segment;
    }

    public boolean isContextMatch() {
        return _contextMatch;
    }
}
