/*
 * Holds a fixed version string that a static getter returns.
 */
package org.brarimex.tm3.statistics;

public class Version {
    static final private String VERSION = "6.39.0";

    public static String getVersion() {
        return VERSION;
    }

}
