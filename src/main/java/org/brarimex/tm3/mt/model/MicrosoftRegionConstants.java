/*
 * Shared endpoint strings for MicrosoftRegion: one language URL and one translation URL for each
 * area (Americas, Asia-Pacific, Europe, global), and every translation URL carries the same
 * version query parameter. The fields are package-private, so only code in this package can read
 * them. The private constructor prevents instances.
 */
package org.brarimex.tm3.mt.model;

public class MicrosoftRegionConstants
{
    static final String AMERICAS_LANGUAGE_URL = "https://api-nam.cognitive.microsofttranslator.com/languages";
    static final String AMERICAS_TRANSLATION_URL = "https://api-nam.cognitive.microsofttranslator.com/translate?api-version=3.0";
    static final String ASIA_PACIFIC_LANGUAGE_URL = "https://api-apc.cognitive.microsofttranslator.com/languages";
    static final String ASIA_PACIFIC_TRANSLATION_URL = "https://api-apc.cognitive.microsofttranslator.com/translate?api-version=3.0";
    /**
     * Holds the same text that the region entries spell out literally as their description.
     */
    static final String CLOSEST_AVAILABLE_DATA_CENTER_DESC = "Closest available data center.";
    static final String EUROPE_LANGUAGE_URL = "https://api-eur.cognitive.microsofttranslator.com/languages";
    static final String EUROPE_TRANSLATION_URL = "https://api-eur.cognitive.microsofttranslator.com/translate?api-version=3.0";
    static final String GLOBAL_LANGUAGE_URL = "https://api.cognitive.microsofttranslator.com/languages";
    static final String GLOBAL_TRANSLATION_URL = "https://api.cognitive.microsofttranslator.com/translate?api-version=3.0";

    private MicrosoftRegionConstants()
    {
        // static utility class
    }
}
