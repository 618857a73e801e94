/*
 * Exposes this module's fixed version string through a static getter.
 */
package org.brarimex.tm3.gltm;

public class Version {
    private final static String VERSION = "6.39.0";

    public static String getVersion() {
        return VERSION;
    }
}
