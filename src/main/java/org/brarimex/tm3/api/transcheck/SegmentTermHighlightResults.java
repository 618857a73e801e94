/*
 * Holds the term highlight results for one segment: source-side hits, target-side hits, and pairs
 * that link a source hit to a target hit; a Highlights object can carry one. Every constructor
 * routes through the three-argument one, which stores the lists as given through the setters.
 */
package org.brarimex.tm3.api.transcheck;

import java.util.ArrayList;
import java.util.List;

public class SegmentTermHighlightResults
{
    private List<TermHighlightData>     _sourceData;
    private List<TermHighlightData>     _targetData;
    private List<TermHighlightPairData> _pairData;

    /**
     * Only this constructor gives three empty lists ready to add to; the shorter ones leave the
     * missing lists null, so readers must handle null target or pair data.
     */
    public SegmentTermHighlightResults()
    {
        this(new ArrayList<TermHighlightData>(), new ArrayList<TermHighlightData>(),
             new ArrayList<TermHighlightPairData>());
    }

    public SegmentTermHighlightResults(List<TermHighlightData> sourceData)
    {
        this(sourceData, null, null);
    }

    public SegmentTermHighlightResults(List<TermHighlightData> sourceData, List<TermHighlightData> targetData)
    {
        this(sourceData, targetData, null);
    }

    public SegmentTermHighlightResults(List<TermHighlightData> sourceData, List<TermHighlightData> targetData,
            List<TermHighlightPairData> pairData)
    {
        setSourceData(sourceData);
        setTargetData(targetData);
        setPairData(pairData);
    }

    public List<TermHighlightPairData> getPairData()
    {
        return _pairData;
    }

    public List<TermHighlightData> getSourceData()
    {
        return _sourceData;
    }

    public List<TermHighlightData> getTargetData()
    {
        return _targetData;
    }

    public void setPairData(List<TermHighlightPairData> pairData)
    {
        _pairData = pairData;
    }

    public void setSourceData(List<TermHighlightData> sourceData)
    {
        _sourceData = sourceData;
    }

    public void setTargetData(List<TermHighlightData> targetData)
    {
        _targetData = targetData;
    }
}
