/*
 * Carries the result of an unk lookup: the target leveraged for the document segment, the unk
 * segment it came from, that segment's file name, and the id under which it is stored.
 */
package org.brarimex.tm3.frequents.populator.unk;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTarget;

public class UnkSearchResult {

    private String _unkFile;

    private XliffSegment _unkSegment;

    private String _unkWfId;

    private XliffTarget _xliffTarget;

    /**
     * xliffTarget may be null when no leveraged target could be made.
     */
    public UnkSearchResult(XliffTarget xliffTarget, final XliffSegment unkSegment,
            final String unkFile, final String unkWfId) {
        _unkSegment = unkSegment;
        _xliffTarget = xliffTarget;
        _unkFile = unkFile;
        _unkWfId = unkWfId;
    }

    public String getUnkFile() {
        return _unkFile;
    }

    public XliffSegment getUnkSegment() {
        return _unkSegment;
    }

    public String getUnkWfId() {
        return _unkWfId;
    }

    public XliffTarget getXliffTarget() {
        return _xliffTarget;
    }

}
