/*
 * Sends segments to an ITmWriter, either with or without a concordance query to select them. Both
 * overloads report progress to a ProcessStatusListener and return a batch result instead of
 * throwing.
 */
package org.brarimex.tm3.api;

import org.brarimex.foundation3.core.progress.ProcessStatusListener;

public interface ITmExporter
{
    BatchProcessResult exportSegments( ITmWriter writer, ProcessStatusListener statusListener );

    BatchProcessResult exportSegments( ITmWriter writer, TmConcordanceQuery query,
                                       ProcessStatusListener statusListener );
}
