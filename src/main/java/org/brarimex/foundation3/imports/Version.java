/*
 * Gives callers a fixed version string through one static accessor.
 */
package org.brarimex.foundation3.imports;

public class Version
{
    /**
     * Return version string.
     */
    public static String getVersion ()
    {
        return Version.VERSION;
    }

    private static final String VERSION = "5.9.0";
}
