/*
 * Names of connection-string parameters, separators and placeholder markers, plus the required and
 * optional key sets for each translation service type. The sets fit the required and optional
 * arguments of the check methods in AbstractMTConnectionString, and the placeholder names drive
 * CustomMtUrlValidator. All sets except SYSTRAN_REQUIRED are created in the static block, whose
 * order matters where one set copies another.
 */
package org.brarimex.tm3.mt.util;

import java.util.HashSet;
import java.util.Set;

public class MtConnectionStringConstants {
    public static final String SOURCE = "src"; //$NON-NLS-1$

    public static final String TARGET = "tgt"; //$NON-NLS-1$

    protected static final String API_KEY = "apikey"; //$NON-NLS-1$

    protected static final String AZURE_KEY = "azurekey"; //$NON-NLS-1$

    /**
     * These are mutable HashSets, so any addition through one of them is seen by every user of
     * this class.
     */
    protected static final Set<String> AZURE_REQUIRED;

    protected static final Set<String> BABEL_FISH_REQUIRED;

    protected static final String BABEL_FISH_TYPE = "babelfish"; //$NON-NLS-1$

    protected static final String CATEGORY = "category"; //$NON-NLS-1$

    protected static final String CLIENT_ID = "clientid"; //$NON-NLS-1$

    protected static final String CLIENT_SECRET = "clientsecret"; //$NON-NLS-1$

    /**
     * Only the first character of these markers is used when scanning a template; whole-value
     * tests use startsWith and endsWith.
     */
    protected static final String CUSTOM_MT_VALUE_END = "}"; //$NON-NLS-1$

    protected static final String CUSTOM_MT_VALUE_START = "{"; //$NON-NLS-1$

    /**
     * Key under which CustomMtUrlValidator stores the name of the parameter that held a {key}
     * placeholder.
     */
    protected static final String CUSTOM_SEARCH_API_KEY = "custom_key_value"; //$NON-NLS-1$

    /**
     * Placeholder filled from the first user value.
     */
    protected static final String CUSTOM_SEARCH_KEY_PARAM = "key"; //$NON-NLS-1$

    /**
     * Placeholder marking the search-text parameter; it inserts no value.
     */
    protected static final String CUSTOM_SEARCH_PARAM = "ss"; //$NON-NLS-1$

    /**
     * Filled from the second user value and sent to src.
     */
    protected static final String CUSTOM_SOURCE_LANGUAGE = "sl"; //$NON-NLS-1$

    /**
     * Filled from the third user value and sent to tgt.
     */
    protected static final String CUSTOM_TARGET_LANGUAGE = "tl"; //$NON-NLS-1$

    protected static final String DEEPL_AUTH_KEY = "authkey"; //$NON-NLS-1$

    protected static final String DEEPL_FORMALITY = "formality"; //$NON-NLS-1$

    protected static final Set<String> DEEPL_OPTIONAL;

    protected static final Set<String> DEEPL_REQUIRED;

    protected static final String DEEPL_TYPE = "deepl"; //$NON-NLS-1$

    protected static final Set<String> GOOGLE_PREMIUM_OPTIONAL;

    protected static final Set<String> GOOGLE_PREMIUM_REQUIRED;

    protected static final String GOOGLE_TYPE = "google"; //$NON-NLS-1$

    /**
     * Replaces a value when appendToBuilder is called with hidden true.
     */
    protected static final String HIDDEN = "*****"; //$NON-NLS-1$

    protected static final char HOST_PARAM_SEPARATOR = '?';

    protected static final Set<String> MICROSOFT_OPTIONAL;

    protected static final String MICROSOFT_REGION = "region"; //$NON-NLS-1$

    protected static final Set<String> MICROSOFT_REQUIRED;

    protected static final String MICROSOFT_TYPE = "microsoft"; //$NON-NLS-1$

    protected static final String MODEL = "model"; //$NON-NLS-1$

    protected static final Set<String> OPTIONAL;

    /**
     * '=' goes between a key and its value, and '&' before each appended pair.
     */
    protected static final char PARAM_KEY_VALUE_SEPARATOR = '=';

    protected static final char PARAM_SEPARATOR = '&';

    protected static final String PASSWORD = "password"; //$NON-NLS-1$

    protected static final String PREMIUM_KEY = "premiumkey"; //$NON-NLS-1$

    protected static final String REFERER = "referer"; //$NON-NLS-1$

    protected static final Set<String> REQUIRED_V1;

    protected static final Set<String> REQUIRED_V2;

    protected static final String SYSTRAN_GATEWAY = "systrangateway"; //$NON-NLS-1$

    protected static final String SYSTRAN_KEY = "systrankey"; //$NON-NLS-1$

    /**
     * Built by its initializer, which runs before the static block because it is declared first;
     * the block then adds its two keys.
     */
    protected static final Set<String> SYSTRAN_REQUIRED = new HashSet<String>();

    protected static final String SYSTRAN_TYPE = "systran"; //$NON-NLS-1$

    protected static final String TYPE = "type"; //$NON-NLS-1$

    protected static final String USER = "user"; //$NON-NLS-1$

    protected static final String UTF_8 = "UTF-8"; //$NON-NLS-1$

    protected static final String VERSION = "version"; //$NON-NLS-1$

    protected static final String VERSION_V1 = "V1"; //$NON-NLS-1$

    protected static final String VERSION_V2 = "V2"; //$NON-NLS-1$

    protected static final Set<String> WORLD_LINGO_REQUIRED;

    protected static final String WORLD_LINGO_TYPE = "worldlingo"; //$NON-NLS-1$

    static {
        SYSTRAN_REQUIRED.add(SYSTRAN_KEY);
        SYSTRAN_REQUIRED.add(SYSTRAN_GATEWAY);

        DEEPL_OPTIONAL = new HashSet<String>();
        DEEPL_OPTIONAL.add(DEEPL_FORMALITY);
        // Repeats src and tgt directly instead of copying OPTIONAL.
        DEEPL_OPTIONAL.add(SOURCE);
        DEEPL_OPTIONAL.add(TARGET);

        // Shared src and tgt option set, filled before the service sets that copy it.
        OPTIONAL = new HashSet<String>();
        OPTIONAL.add(SOURCE);
        OPTIONAL.add(TARGET);

        REQUIRED_V1 = new HashSet<String>();
        REQUIRED_V1.add(REFERER);

        REQUIRED_V2 = new HashSet<String>();
        REQUIRED_V2.add(API_KEY);

        AZURE_REQUIRED = new HashSet<String>();
        AZURE_REQUIRED.add(AZURE_KEY);

        MICROSOFT_OPTIONAL = new HashSet<String>();
        // addAll copies the current elements, so OPTIONAL must already be filled here; later
        // changes to OPTIONAL do not reach this set.
        MICROSOFT_OPTIONAL.addAll(OPTIONAL);
        MICROSOFT_OPTIONAL.add(CATEGORY);
        MICROSOFT_OPTIONAL.add(MICROSOFT_REGION);

        MICROSOFT_REQUIRED = new HashSet<String>();
        MICROSOFT_REQUIRED.add(CLIENT_ID);
        MICROSOFT_REQUIRED.add(CLIENT_SECRET);

        WORLD_LINGO_REQUIRED = new HashSet<String>();
        WORLD_LINGO_REQUIRED.add(USER);
        WORLD_LINGO_REQUIRED.add(PASSWORD);

        GOOGLE_PREMIUM_REQUIRED = new HashSet<String>();
        GOOGLE_PREMIUM_REQUIRED.add(PREMIUM_KEY);

        GOOGLE_PREMIUM_OPTIONAL = new HashSet<String>();
        GOOGLE_PREMIUM_OPTIONAL.addAll(OPTIONAL);
        GOOGLE_PREMIUM_OPTIONAL.add(MODEL);

        // Left empty, so checkRequired passes for this type without any key.
        BABEL_FISH_REQUIRED = new HashSet<String>();

        DEEPL_REQUIRED = new HashSet<String>();
        DEEPL_REQUIRED.add(DEEPL_AUTH_KEY);
    }
}
