/*
 * Holds a fixed version string and returns it through a static getter.
 */
package org.brarimex.tm3.penalizer;

public class Version {

    private final static String VERSION = "6.7.3";

    public static String getVersion() {
        return VERSION;
    }
}
