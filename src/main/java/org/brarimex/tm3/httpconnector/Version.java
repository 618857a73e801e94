/*
 * Exposes the library's fixed version string through a static getter.
 */
package org.brarimex.tm3.httpconnector;

public class Version {
    private static final String VERSION = "6.39.0";

    public static String getVersion() {
        return VERSION;
    }
}
