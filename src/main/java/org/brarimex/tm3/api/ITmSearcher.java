/*
 * Declares every search entry point of a TM: paged concordance search, two generations of batch
 * leverage, plain search for one query or a list of queries, and sub-segment search. Each of these
 * methods can throw TmException.
 */
package org.brarimex.tm3.api;

import java.util.List;

import org.brarimex.tm3.api.tm.TmSearchQuery;
import org.brarimex.tm3.api.tm.TmSearchResult;

public interface ITmSearcher
{
    Page< XliffTmSegment > concordanceSearch( TmConcordanceQuery query ) throws TmException;

    /**
     * The two leverage methods differ only in types. leverage takes TmQuery items and returns
     * XliffTmSegment hits, while leverageNew takes TmSearchQuery items and returns TmSearchResult
     * hits.
     */
    LeverageSearchResult< XliffTmSegment > leverage( LeverageBatchQuery< TmQuery > query ) throws TmException;

    LeverageSearchResult< TmSearchResult > leverageNew( LeverageBatchQuery< TmSearchQuery > query ) throws TmException;

    List< List< XliffTmSegment > > search( List< TmQuery > queries ) throws TmException;

    List< XliffTmSegment > search( TmQuery query ) throws TmException;

    List< SubSegmentHit > subSegmentSearch( SegmentSearchQuery query ) throws TmException;
}
