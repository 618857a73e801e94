/*
 * Receives segments that were rejected, each with its id, between an initialize call that takes
 * server info and a close call.
 */
package org.brarimex.tm3.api;

import org.brarimex.foundation3.xliff.model.XliffSegment;

public interface ITmInvalidSegmentsHandler
{
    void close();

    void handleInvalidSegment( String segmentId, XliffSegment segment );

    void initialize( ServerInfo serverInfo ) throws TmException;
}
