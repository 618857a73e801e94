/*
 * Contract for logging one match per call, identified by a match index and filename, with close
 * ending the log.
 */
package org.brarimex.tm3.leverager.utils;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.XliffTmSegment;

public interface FuzzyLogWriter {
    public void writeTu(int matchIndex, String matchFilename, XliffSegment tu,
            XliffTmSegment tmTu);

    /**
     * Same as the first overload, but also receives parentptmid and parentfilename values.
     */
    public void writeTu(int matchIndex, String matchFilename, XliffSegment tu,
            XliffTmSegment tmTu, String parentptmid, String parentfilename);

    public void close();
}
