/*
 * String constants grouped for resolvers; MAX_RESULTS, SEGMENT and EMPTY hold the same values as
 * the like-named LeverageConstants entries but are defined separately, so each must be changed on
 * its own.
 */
package org.brarimex.tm3.httpconnector.resolver.model;

public class ResolverConstants
{
    public static final String DEFAULT_ID = "defaultId";

    public static final String RESULTS = "result";

    public static final String OFFSET = "offset";

    public static final String TOTAl = "total";

    public static final String EMPTY = "";

    public static final String FUZZY_ENABLED = "fe";

    public static final String MATCH_LOCATION = "loc";

    public static final String MAX_RESULTS = "maxr";

    public static final String SEGMENT = "seg";

    public static final String FIX_EQUIV_RANGES = "fer";

    public static final String MARK_CASE_DIFF_FUZZY = "mcdf";
}
