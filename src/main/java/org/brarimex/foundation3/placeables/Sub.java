package org.brarimex.foundation3.placeables;

/**
 * A sub element inside a placeable: a reference to other content, with no text of its own.
 */
public class Sub extends TextHolder
{
    private String _subId;

    public Sub(String subId)
    {
        super(""); //$NON-NLS-1$
        _subId = subId;
    }

    public String getSubId()
    {
        return _subId;
    }
}
