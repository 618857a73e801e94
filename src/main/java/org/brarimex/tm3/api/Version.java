/*
 * Exposes a fixed version string constant through a static getter.
 */
package org.brarimex.tm3.api;

public class Version {

    private static final String VERSION = "6.39.0";

    public static String getVersion() {
        return VERSION;
    }
}
