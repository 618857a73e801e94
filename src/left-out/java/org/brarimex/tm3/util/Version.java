/*
 * Holds the fixed release version string returned by getVersion.
 */
package org.brarimex.tm3.util;

public class Version {
    private static final String VERSION = "6.7.3";

    public static String getVersion() {
        return VERSION;
    }
}
