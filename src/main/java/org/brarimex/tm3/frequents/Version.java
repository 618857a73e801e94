/*
 * Holds the module's version string as a constant and returns it from a static getter.
 */
package org.brarimex.tm3.frequents;

public class Version {

    private static final String VERSION = "6.39.0";

    public static String getVersion() {

        return VERSION;
    }
}
