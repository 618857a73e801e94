/*
 * Pairs one source TermHighlightData with one target TermHighlightData; both stay null until set,
 * and SegmentTermHighlightResults keeps a list of these pairs.
 */
package org.brarimex.tm3.api.transcheck;

/**
 * Groups together the source and target highlight data of a segment.
 */
public class TermHighlightPairData
{
    private TermHighlightData _sourceData;
    private TermHighlightData _targetData;

    public TermHighlightData getSourceData()
    {
        return _sourceData;
    }

    public TermHighlightData getTargetData()
    {
        return _targetData;
    }

    public void setSourceData(TermHighlightData sourceData)
    {
        _sourceData = sourceData;
    }

    public void setTargetData(TermHighlightData targetData)
    {
        _targetData = targetData;
    }
}
