package org.brarimex.tm3.api;

/**
 * Defines a list of possible update modes.
 */
public enum UpdateOption {

    /**
     * Update the TM by appending the new translation after the existing one.
     */
    APPEND,

    /**
     * Update the TM but do not overwrite an existing translation.
     */
    DONTOVERWRITE,

    /**
     * Update the TM but do not overwrite an existing translation when the
     * translation attributes are the same.
     */
    DONTOVERWRITE_WHEN_IDENTICAL_ATTRIBUTES,

    /**
     * Update the TM and overwrite any existing translation.
     */
    OVERWRITE,

    /**
     * Update the TM and overwrite any existing translation when the
     * translation attributes are the same.
     */
    OVERWRITE_WHEN_IDENTICAL_ATTRIBUTES,

    /**
     * Do not update the TM.
     */
    SKIP
}
