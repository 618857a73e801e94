package org.brarimex.foundation3.xliff.placeables;

/**
 * Thrown when XLIFF inline content cannot be built.
 */
public class XliffTranslatableContentException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public XliffTranslatableContentException(String message)
    {
        super(message);
    }
}
