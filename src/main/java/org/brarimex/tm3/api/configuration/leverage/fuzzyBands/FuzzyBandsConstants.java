/*
 * Holds the configuration key strings for band settings, all under the analyzer.tm.bands prefix.
 * The class has only public static final strings and no behaviour.
 */
package org.brarimex.tm3.api.configuration.leverage.fuzzyBands;

public class FuzzyBandsConstants
{
    /**
     * There is one band-set key for each analyzer name: trados, sdlx, wordfast, worldserver and
     * wfp.
     */
    public static final String CONFIG_ANALYZER_TRADOS_BANDS = "analyzer.tm.bands.trados";

    public static final String CONFIG_ANALYZER_SDLX_BANDS = "analyzer.tm.bands.sdlx";

    public static final String CONFIG_ANALYZER_WORDFAST_BANDS = "analyzer.tm.bands.wordfast";

    public static final String CONFIG_ANALYZER_WORLDSERVER_BANDS = "analyzer.tm.bands.worldserver";

    public static final String CONFIG_ANALYZER_WFP_BANDS = "analyzer.tm.bands.wfp";

    public static final String CONFIG_ANALYZER_FUZZYBAND_OBJECT = "analyzer.tm.bands.fuzzybandobject";

    /**
     * The suffixes of the four custom keys (label, max, min, locked) match the getters of
     * FuzzyBandDescriptor.
     */
    public static final String CONFIG_ANALYZER_FUZZYBAND_CUSTOM_LABEL = "analyzer.tm.bands.label";

    public static final String CONFIG_ANALYZER_FUZZYBAND_CUSTOM_MAX = "analyzer.tm.bands.max";

    public static final String CONFIG_ANALYZER_FUZZYBAND_CUSTOM_MIN = "analyzer.tm.bands.min";

    public static final String CONFIG_ANALYZER_FUZZYBAND_CUSTOM_LOCKED = "analyzer.tm.bands.locked";
}
