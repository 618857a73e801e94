/*
 * Adapts the generic searcher for machine-translation back ends. Subclasses supply only segment
 * search and batch leverage, while concordance and sub-segment search return null instead of
 * results.
 */
package org.brarimex.tm3.commonlayer.impl;

import java.util.List;

import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.SubSegmentHit;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.XliffTmSegment;

/**
 * The Class AbstractMtTmSearcher.
 */
public abstract class AbstractMtTmSearcher extends AbstractTmSearcher {

    /**
     * Instantiates a new abstract mt tm searcher.
     *
     * @param connector the connector
     */
    public AbstractMtTmSearcher(ITmConnector connector) {
        super(connector);
    }

    @Override
    public Page<XliffTmSegment> concordanceSearch(TmConcordanceQuery query) throws TmException {
        // Callers receive null rather than an empty page, so they must null-check the result
        // before using it.
        return null;
    }

    @Override
    public List<SubSegmentHit> subSegmentSearch(SegmentSearchQuery query) throws TmException {
        return null;
    }
}
