/*
 * Takes exported segments one call at a time and is then closed.
 */
package org.brarimex.tm3.api;

public interface ITmWriter
{
    void close();

    void writeSegment( XliffTmSegment segment ) throws TmException;
}
