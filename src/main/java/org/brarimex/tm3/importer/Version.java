package org.brarimex.tm3.importer;

/**
 * The project version.
 */
public class Version 
{
    /**
     * Compile-time constant, so getVersion always returns this exact string.
     */
    private static final String VERSION = "6.39.0";
    
    /**
     * Gets the version.
     *
     * @return the version
     */
    public static String getVersion() 
    {
        return VERSION;
    }
}
