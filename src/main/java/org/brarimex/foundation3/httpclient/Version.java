package org.brarimex.foundation3.httpclient;

/**
 * Helper class with foundation-httpclient version
 *
 */
public class Version
{
    /**
     * This value is hard-coded and changes only when it is edited here.
     */
    private static final String VERSION = "5.9.0";

    public static String getVersion()
    {
        return VERSION;
    }
}
