package org.brarimex.foundation3.xliff.placeables;

import org.brarimex.foundation3.placeables.Sub;

/**
 * An XLIFF sub element inside a placeable. Its id names the paragraph that holds the sub's text.
 */
public class XliffSub extends Sub
{
    private final String _datatype;
    private final String _type;
    private final String _paragraphId;

    public XliffSub(String subId, String datatype, String type, String paragraphId)
    {
        super(subId);
        _datatype = datatype;
        _type = type;
        _paragraphId = paragraphId;
    }

    /**
     * The paragraph id given apart from the sub id, else the sub id.
     */
    public String getParagraphId()
    {
        return _paragraphId != null ? _paragraphId : getSubId();
    }

    public String getDatatype()
    {
        return _datatype;
    }

    public String getType()
    {
        return _type;
    }
}
