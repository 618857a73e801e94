/*
 * Holds a constant version string, returned unchanged by the static getVersion accessor.
 */
package org.brarimex.tm.solr;

public class Version {
    private static final String VERSION = "6.19.0";

    public static String getVersion() {
        return VERSION;
    }
}
