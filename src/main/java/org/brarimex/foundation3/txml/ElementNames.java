package org.brarimex.foundation3.txml;

/**
 * Names of the TXML format.
 */
public final class ElementNames
{
    /** The attributes of the txml root element that TXML itself defines; any other one is custom. */
    public static final String[] predefinedTxmlAttributes = { "version", "locale", "datatype", "targetlocale",
            "targetEncoding", "segtype", "wordcount", "locwordcount", "propid", "usetm" };

    private ElementNames()
    {
    }
}
