/*
 * Holds the release version string and returns it unchanged from getVersion.
 */
package org.brarimex.tm3.tmx;

public class Version
{
    private static final String VERSION = "6.39.0";

    public static String getVersion()
    {
        return VERSION;
    }
}
