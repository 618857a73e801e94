/*
 * Holds the library version string and hands it out through a static getter.
 */
package org.brarimex.foundation3.xml;

public class Version {

    private static final String VERSION = "5.9.0";

    public static String getVersion() {
        return VERSION;
    }
}
