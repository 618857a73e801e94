/*
 * Lists the Azure regions available to the Microsoft Translator service and gives each one a
 * language URL, a token URL and a translation URL. Regions share one of four language/translation
 * URL pairs from MicrosoftRegionConstants (global, Americas, Asia-Pacific, Europe), while every
 * region has its own token URL. The three URL getters pass the stored string through MtUtils.host
 * on every call, so callers receive that method's output rather than the raw string. Description
 * and name come back unchanged.
 */
package org.brarimex.tm3.mt.model;

import static org.brarimex.tm3.mt.model.MicrosoftRegionConstants.AMERICAS_LANGUAGE_URL;
import static org.brarimex.tm3.mt.model.MicrosoftRegionConstants.AMERICAS_TRANSLATION_URL;
import static org.brarimex.tm3.mt.model.MicrosoftRegionConstants.ASIA_PACIFIC_LANGUAGE_URL;
import static org.brarimex.tm3.mt.model.MicrosoftRegionConstants.ASIA_PACIFIC_TRANSLATION_URL;
import static org.brarimex.tm3.mt.model.MicrosoftRegionConstants.EUROPE_LANGUAGE_URL;
import static org.brarimex.tm3.mt.model.MicrosoftRegionConstants.EUROPE_TRANSLATION_URL;
import static org.brarimex.tm3.mt.model.MicrosoftRegionConstants.GLOBAL_LANGUAGE_URL;
import static org.brarimex.tm3.mt.model.MicrosoftRegionConstants.GLOBAL_TRANSLATION_URL;

import org.brarimex.tm3.mt.util.MtUtils;

public enum MicrosoftRegion
{
    /**
     * Entries whose description is the closest-data-center text use the global language and
     * translation URLs; only the token URL is specific to the region.
     */
    AUSTRALIA_EAST("Closest available data center.", "Australia East",
                   GLOBAL_LANGUAGE_URL, "https://australiaeast.api.cognitive.microsoft.com/sts/v1.0/issueToken",
                   GLOBAL_TRANSLATION_URL),

    BRAZIL_SOUTH("Closest available data center.", "Brazil South",
                 GLOBAL_LANGUAGE_URL, "https://brazilsouth.api.cognitive.microsoft.com/sts/v1.0/issueToken",
                 GLOBAL_TRANSLATION_URL),

    CANADA_CENTRAL("Closest available data center.", "Canada Central",
                   GLOBAL_LANGUAGE_URL, "https://canadacentral.api.cognitive.microsoft.com/sts/v1.0/issueToken",
                   GLOBAL_TRANSLATION_URL),

    CANADA_EAST("Closest available data center.", "Canada East",
                GLOBAL_LANGUAGE_URL, "https://canadaeast.api.cognitive.microsoft.com/sts/v1.0/issueToken",
                GLOBAL_TRANSLATION_URL),

    /**
     * Asia-Pacific entries such as this one use the Asia-Pacific language and translation
     * constants; JAPAN_WEST uses the same pair under a different description.
     */
    CENTRAL_INDIA("Korea South, Japan East, Southeast Asia, and Australia East", "Central India",
                  ASIA_PACIFIC_LANGUAGE_URL, "https://centralindia.api.cognitive.microsoft.com/sts/v1.0/issueToken",
                  ASIA_PACIFIC_TRANSLATION_URL),

    SOUTHEAST_ASIA("Korea South, Japan East, Southeast Asia, and Australia East", "Southeast Asia",
            ASIA_PACIFIC_LANGUAGE_URL, "https://southeastasia.api.cognitive.microsoft.com/sts/v1.0/issueToken",
            ASIA_PACIFIC_TRANSLATION_URL),

    /**
     * Arguments follow the constructor order: description, display name, language URL, token URL,
     * translation URL. The second argument, not the constant's name, is what getName returns, e.g.
     * "East US 2" for EAST_US_2.
     */
    EAST_US("East US, South Central US, West Central US, and West US 2", "East US", AMERICAS_LANGUAGE_URL,
            "https://eastus.api.cognitive.microsoft.com/sts/v1.0/issueToken", AMERICAS_TRANSLATION_URL),

    EAST_US_2("East US, South Central US, West Central US, and West US 2", "East US 2", AMERICAS_LANGUAGE_URL,
            "https://eastus2.api.cognitive.microsoft.com/sts/v1.0/issueToken", AMERICAS_TRANSLATION_URL),

    JAPAN_EAST("Korea South, Japan East, Southeast Asia, and Australia East", "Japan East",
            ASIA_PACIFIC_LANGUAGE_URL, "https://japaneast.api.cognitive.microsoft.com/sts/v1.0/issueToken",
            ASIA_PACIFIC_TRANSLATION_URL),

    JAPAN_WEST("West Japan, East Japan", "Japan West", ASIA_PACIFIC_LANGUAGE_URL,
            "https://japanwest.api.cognitive.microsoft.com/sts/v1.0/issueToken", ASIA_PACIFIC_TRANSLATION_URL),

    /**
     * European entries use the Europe pair of constants. Most of them share this description text
     * whatever their own location, e.g. UK_SOUTH carries the North/West Europe text as well.
     */
    NORTH_EUROPE("North Europe, West Europe", "North Europe", EUROPE_LANGUAGE_URL,
            "https://northeurope.api.cognitive.microsoft.com/sts/v1.0/issueToken", EUROPE_TRANSLATION_URL),

    ITALY_NORTH("North Italy", "Italy North", EUROPE_LANGUAGE_URL,
            "https://italynorth.api.cognitive.microsoft.com/sts/v1.0/issueToken", EUROPE_TRANSLATION_URL),

    UAE_NORTH("Closest available data center.", "UAE North", GLOBAL_LANGUAGE_URL,
            "https://uaenorth.api.cognitive.microsoft.com/sts/v1.0/issueToken", GLOBAL_TRANSLATION_URL),

    CENTRAL_US("East US, South Central US, West Central US, and West US 2", "Central US", AMERICAS_LANGUAGE_URL,
            "https://centralus.api.cognitive.microsoft.com/sts/v1.0/issueToken", AMERICAS_TRANSLATION_URL),

    UK_SOUTH("North Europe, West Europe", "UK South", EUROPE_LANGUAGE_URL,
            "https://uksouth.api.cognitive.microsoft.com/sts/v1.0/issueToken", EUROPE_TRANSLATION_URL),

    UK_WEST("North Europe, West Europe", "UK West", EUROPE_LANGUAGE_URL,
            "https://ukwest.api.cognitive.microsoft.com/sts/v1.0/issueToken", EUROPE_TRANSLATION_URL),

    WEST_CENTRAL_US("East US, South Central US, West Central US, and West US 2", "West Central US",
            AMERICAS_LANGUAGE_URL, "https://westcentralus.api.cognitive.microsoft.com/sts/v1.0/issueToken",
            AMERICAS_TRANSLATION_URL),

    WEST_EUROPE("North Europe, West Europe", "West Europe", EUROPE_LANGUAGE_URL,
            "https://westeurope.api.cognitive.microsoft.com/sts/v1.0/issueToken", EUROPE_TRANSLATION_URL),

    /**
     * The language URL is written out here as a literal instead of AMERICAS_LANGUAGE_URL. The
     * string is identical, so this entry gets the same endpoints as the other Americas regions
     * apart from its token URL.
     */
    WEST_US("East US, South Central US, West Central US and West US 2", "West US",
            "https://api-nam.cognitive.microsofttranslator.com/languages",
            "https://westus.api.cognitive.microsoft.com/sts/v1.0/issueToken", AMERICAS_TRANSLATION_URL),

    WEST_US_2("East US, South Central US, West Central US, and West US 2", "West US 2", AMERICAS_LANGUAGE_URL,
            "https://westus2.api.cognitive.microsoft.com/sts/v1.0/issueToken", AMERICAS_TRANSLATION_URL),

    WEST_US_3("East US, South Central US, West Central US, West US 2 and West US 3", "West US 3",
            AMERICAS_LANGUAGE_URL, "https://westus3.api.cognitive.microsoft.com/sts/v1.0/issueToken",
            AMERICAS_TRANSLATION_URL),

    SOUTH_CENTRAL_US("East US, South Central US, West Central US, and West US 2", "South Central US",
            AMERICAS_LANGUAGE_URL, "https://southcentralus.api.cognitive.microsoft.com/sts/v1.0/issueToken",
            AMERICAS_TRANSLATION_URL),

    SWEDEN_CENTRAL("North Europe, West Europe", "Sweden Central", EUROPE_LANGUAGE_URL,
            "https://swedencentral.api.cognitive.microsoft.com/sts/v1.0/issueToken", EUROPE_TRANSLATION_URL),

    SOUTH_AFRICA_NORTH("Closest available data center.", "South Africa North", GLOBAL_LANGUAGE_URL,
            "https://southafricanorth.api.cognitive.microsoft.com/sts/v1.0/issueToken", GLOBAL_TRANSLATION_URL),

    EAST_ASIA("Korea South, Japan East, Southeast Asia, and Australia East", "East Asia",
            ASIA_PACIFIC_LANGUAGE_URL, "https://eastasia.api.cognitive.microsoft.com/sts/v1.0/issueToken",
            ASIA_PACIFIC_TRANSLATION_URL),

    KOREA_CENTRAL("Korea South, Japan East, Southeast Asia, and Australia East", "Korea Central",
            ASIA_PACIFIC_LANGUAGE_URL, "https://koreacentral.api.cognitive.microsoft.com/sts/v1.0/issueToken",
            ASIA_PACIFIC_TRANSLATION_URL),

    FRANCE_CENTRAL("North Europe, West Europe", "France Central", EUROPE_LANGUAGE_URL,
            "https://francecentral.api.cognitive.microsoft.com/sts/v1.0/issueToken", EUROPE_TRANSLATION_URL),

    GERMANY_WEST_CENTRAL("North Europe, West Europe", "Germany West Central", EUROPE_LANGUAGE_URL,
            "https://germanywestcentral.api.cognitive.microsoft.com/sts/v1.0/issueToken", EUROPE_TRANSLATION_URL),

    NORWAY_EAST("North Europe, West Europe", "Norway East", EUROPE_LANGUAGE_URL,
            "https://norwayeast.api.cognitive.microsoft.com/sts/v1.0/issueToken", EUROPE_TRANSLATION_URL),

    NORTH_CENTRAL_US("East US, South Central US, West Central US, and West US 2", "North Central US",
            AMERICAS_LANGUAGE_URL, "https://northcentralus.api.cognitive.microsoft.com/sts/v1.0/issueToken",
            AMERICAS_TRANSLATION_URL),

    SWITZERLAND_NORTH("North Europe, West Europe", "Switzerland North", EUROPE_LANGUAGE_URL,
            "https://switzerlandnorth.api.cognitive.microsoft.com/sts/v1.0/issueToken", EUROPE_TRANSLATION_URL),

    SWITZERLAND_WEST("North Europe, West Europe", "Switzerland West", EUROPE_LANGUAGE_URL,
            "https://switzerlandwest.api.cognitive.microsoft.com/sts/v1.0/issueToken", EUROPE_TRANSLATION_URL),

    QATAR_CENTRAL("Closest available data center.", "Qatar Central", GLOBAL_LANGUAGE_URL,
            "https://qatarcentral.api.cognitive.microsoft.com/sts/v1.0/issueToken", GLOBAL_TRANSLATION_URL),

     /**
      * GLOBAL has the lowercase name "global" and a token URL without a region prefix, unlike
      * every other entry.
      */
     GLOBAL("Closest available data center.", "global", GLOBAL_LANGUAGE_URL,
            "https://api.cognitive.microsoft.com/sts/v1.0/issueToken", GLOBAL_TRANSLATION_URL);

    /**
     * All five fields are final and set once in the constructor, so a constant's endpoints cannot
     * change after the enum is initialised.
     */
    private final String description;
    private final String languageUrl;
    private final String name;
    private final String tokenUrl;
    private final String translationUrl;

    /**
     * Parameter order differs from field declaration order. The name comes second, after the
     * description, so every entry must pass its display name as the second argument.
     */
    MicrosoftRegion(String description, String name, String languageUrl, String tokenUrl, String translationUrl)
    {
        this.description = description;
        this.name = name;
        this.languageUrl = languageUrl;
        this.tokenUrl = tokenUrl;
        this.translationUrl = translationUrl;
    }

    /**
     * Returns either a list of regions or the closest-data-center text. Nothing in this enum uses
     * it to build a URL.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * The result depends on MtUtils.host applied to the stored language URL. It is recomputed on
     * every call, not cached.
     */
    public String getLanguageUrl()
    {
        return MtUtils.host(languageUrl);
    }

    public String getName()
    {
        return name;
    }

    /**
     * Follows the same pattern for the region's own token URL; no getter here returns the raw
     * stored string.
     */
    public String getTokenUrl()
    {
        return MtUtils.host(tokenUrl);
    }

    /**
     * The stored translation URLs already carry an API version query parameter before they are
     * passed through MtUtils.host.
     */
    public String getTranslationUrl()
    {
        return MtUtils.host(translationUrl);
    }
}
