/*
 * Sink for segments written one at a time, then closed once.
 */
package org.brarimex.tm3.leverager.utils;

import org.brarimex.tm3.api.XliffTmSegment;

public interface ProjectTmWriter {
    public void writeTu(XliffTmSegment tu);

    public void close();
}
