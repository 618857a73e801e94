package org.brarimex.foundation3.tbx.placeables;

/**
 * Thrown when TBX inline content cannot be built: a missing or unpaired placeable.
 */
public class TbxTranslatableContentException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public TbxTranslatableContentException(String message)
    {
        super(message);
    }
}
