package org.brarimex.tm3.spellcheck;

/**
 * API version.
 */
public class Version {

    /** The version. */
    private static final String VERSION = "6.5.1"; //$NON-NLS-1$

    /**
     * Gets the version.
     *
     * @return the version
     */
    public static String getVersion() {
        // Returns the constant string unchanged.
        return VERSION;
    }
}
