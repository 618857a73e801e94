/*
 * Declares paged, sorted browsing of translation-memory segments, counting with or without a
 * concordance query, and lookup, update or removal of one segment by its id. The batch removal and
 * update methods declare no checked exception and return a BatchProcessResult instead.
 */
package org.brarimex.tm3.api;

import java.util.List;
import java.util.Map;

public interface ITmBrowser
{
    Page< XliffTmSegment > browseSegments( TmField sortBy, boolean sortAsc, TmConcordanceQuery query )
               throws TmException;

    long countSegments() throws TmException;

    long countSegments( TmConcordanceQuery query ) throws TmException;

    /**
     * Returns a segment's attributes as a plain string-to-string map.
     */
    Map< String, String > findAttributesBySegmentId( String segmentId ) throws TmException;

    XliffTmSegment findSegmentById( String segmentId ) throws TmException;

    boolean removeSegmentById( String segmentId ) throws TmException;

    BatchProcessResult removeSegmentsByIds( List< String > segmentIds );

    boolean updateSegmentById( XliffTmSegment segment ) throws TmException;

    BatchProcessResult updateSegmentsByIds( List< XliffTmSegment > segments );
}
