package org.brarimex.tm3;

/**
 * Version Information
 */
public class Version {

    /**
     * Kept as Major.Feature.Bugfix; getVersion() returns this constant unchanged.
     */
    private static final String VERSION = "6.38.0";

    /**
     * <p>Get the pseudo-release version.</p>
     * <p>The string is compose as follow : MM.FF.BB (Major.Feature.Bugfix)</p>
     * @return pseudo-release version.
     */
    public static String getVersion() {
        return VERSION;
    }
}
