/*
 * Accepts segments and close calls through ProjectTmWriter and discards them all, writing no file.
 */
package org.brarimex.tm3.leverager.utils;

import org.brarimex.tm3.api.XliffTmSegment;

public class DummyProjectTmWriter implements ProjectTmWriter {

    @Override
    public void writeTu(XliffTmSegment tu) {
        // do nothing
    }

    @Override
    public void close() {
        // do nothing
    }
}
