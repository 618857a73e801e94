package org.brarimex.foundation3.placeables;

/**
 * The XLIFF inline elements that carry placeables.
 */
public enum PlaceableTagName
{
    BPT("bpt"), EPT("ept"), BX("bx"), EX("ex"), IT("it"), PH("ph"), X("x"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

    private final String _tagName;

    private PlaceableTagName(String tagName)
    {
        _tagName = tagName;
    }

    public String tagName()
    {
        return _tagName;
    }

    /**
     * True when name is the element name of one of the constants (case-sensitive).
     */
    public static boolean containsTag(String name)
    {
        for (PlaceableTagName tag : values())
        {
            if (tag.tagName().equals(name))
            {
                return true;
            }
        }
        return false;
    }
}
