/*
 * Implements FuzzyLogWriter with methods that do nothing: no file is opened and every call,
 * including close, is discarded. It can be passed wherever a FuzzyLogWriter is required but no
 * output should be produced.
 */
package org.brarimex.tm3.leverager.utils;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.XliffTmSegment;

public class DummyFuzzyLogWriter implements FuzzyLogWriter {

    @Override
    public void close() {
        // do nothing
    }

    @Override
    public void writeTu(int matchIndex, String matchFilename, XliffSegment tu,
            XliffTmSegment tmTu) {
        // do nothing
    }

    @Override
    public void writeTu(int matchIndex, String matchFilename, XliffSegment tu,
            XliffTmSegment tmTu, String parentptmid, String parentfilename) {
        // do nothing
    }
}
