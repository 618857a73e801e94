package org.brarimex.tm3.tmx;

/**
 * Provides the current version of the library.
 */
public class Version
{
    /**
     * Single place holding the library version string that getVersion() returns.
     */
    private static final String VERSION = "6.7.3";

    /**
     * Returns the current version of the library.
     */
    public static String getVersion()
    {
        return VERSION;
    }
}
