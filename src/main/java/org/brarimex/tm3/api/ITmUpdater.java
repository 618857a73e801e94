/*
 * Declares changes to a TM: removing one segment or every segment matching a concordance query,
 * and updating one segment or a batch.
 */
package org.brarimex.tm3.api;

import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffSegment;

public interface ITmUpdater
{
    boolean removeSegment( XliffSegment segment ) throws TmException;

    boolean removeSegments( TmConcordanceQuery query ) throws TmException;

    /**
     * Single-segment calls throw TmException, while batch updates report problems through
     * BatchProcessResult.
     */
    boolean updateSegment( XliffSegment segment, UpdateOption updateOption ) throws TmException;

    BatchProcessResult updateSegments( List< XliffSegment > sourceXliffSegments, UpdateOption updateOption );

    /**
     * This overload takes a whole TmUpdateRequest, not a segment list and an UpdateOption.
     */
    BatchProcessResult updateSegments( TmUpdateRequest request );
}
