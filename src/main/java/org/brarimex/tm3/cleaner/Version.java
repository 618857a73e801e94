/*
 * Holds the fixed FileCleaner version string that getVersion returns.
 */
package org.brarimex.tm3.cleaner;

/**
 * FileCleaner version
 */
public class Version {

    private static final String VERSION = "6.39.0";

    public static String getVersion() {
        return VERSION;
    }

}
