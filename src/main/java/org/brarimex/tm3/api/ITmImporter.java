/*
 * Deprecated import contract. An importer holds settings for an invalid-segment handler, a
 * keep-newer flag and a segment count. It then either imports segments from an ITmReader under an
 * UpdateOption, returning a batch result, or only validates them and returns import statistics.
 */
package org.brarimex.tm3.api;

import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.importer.ImportStatistics;

@Deprecated
public interface ITmImporter
{
    BatchProcessResult importSegments( ITmReader reader, UpdateOption updateOption,
                                       ProcessStatusListener processStatusListener );

    void setInvalidSegmentsHandler( ITmInvalidSegmentsHandler invalidSegmentsHandler );

    void setKeepNewer( boolean keepNewer );

    void setSegmentCount( int segmentCount );

    /**
     * Validation can throw TmException, unlike importSegments, which reports its problems only
     * through its result.
     */
    ImportStatistics validateSegments( ITmReader reader, ProcessStatusListener processStatusListener )
               throws TmException;
}
