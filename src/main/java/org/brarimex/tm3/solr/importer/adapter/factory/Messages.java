/*
 * Supplies localized messages for this package from a single resource bundle loaded at class
 * initialization. Access goes through a static getter on a class that cannot be instantiated.
 */
package org.brarimex.tm3.solr.importer.adapter.factory;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
    private static final String BUNDLE_NAME = "org.brarimex.tm3.solr.importer.adapter.factory.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages()
    {
    }

    public static String getString(String key)
    {
        try
        {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e)
        {
            // An unknown key yields !key! rather than an exception.
            return '!' + key + '!';
        }
    }
}
