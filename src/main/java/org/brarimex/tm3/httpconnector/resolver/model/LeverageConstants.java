/*
 * Short string keys for leverage requests; MAX_RESULTS, SEGMENT and EMPTY repeat values held in
 * ResolverConstants but are separate constants, so changing one leaves the other as it is.
 */
package org.brarimex.tm3.httpconnector.resolver.model;

public class LeverageConstants
{
    public static final String ATTRIBUTES = "attr";

    public static final String EMPTY = "";

    public static final String FUZZY_TRESHOLD = "ft";

    public static final String MAX_RESULTS = "maxr";

    public static final String NEXT_CHECKSUM = "ncs";

    public static final String PREVIOUS_CHECKSUM = "pcs";

    public static final String SEGMENT = "seg";
}
