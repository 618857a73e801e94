package org.brarimex.tm.httpconnector;

/**
 * Only a compile-time constant; instances carry no state.
 */
public class Version {
    // standard decimal version string: major.minor.patchlevel
    private static final String VERSION = "6.19.0";

    /**
     * Every call returns the same string.
     */
    public static String getVersion() {
        return VERSION;
    }
}
