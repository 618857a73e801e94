/*
 * Exposes a fixed version string through a static getter.
 */
package org.brarimex.foundation3.io;

public class Version
{
    public static String getVersion ()
    {
        return Version.VERSION;
    }

    private static final String VERSION = "5.9.0";
}
