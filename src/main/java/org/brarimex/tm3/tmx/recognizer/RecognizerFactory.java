/*
 * Maps a recognizer type name to a class name through configuration and builds that recognizer by
 * reflection. The no-argument constructor reads "properties/tmx/tmxprocessor.properties". The
 * other constructor takes a Configuration that the caller supplies.
 */
package org.brarimex.tm3.tmx.recognizer;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.configuration.SystemConfigurable;

public class RecognizerFactory
    extends SystemConfigurable
{
    public RecognizerFactory()
    {
        super("properties/tmx/tmxprocessor.properties");
    }

    public RecognizerFactory(Configuration systemConfig)
    {
        super(systemConfig);
    }


    /**
     * Each value under the key "tmx.splitall.recognizers" becomes one entry, kept in the order the
     * configuration returns them.
     */
    public List<String> getAvailableRecognizers()
    {
        List<String> names = Arrays.stream(getSystemConfiguration().
                getStringArray("tmx.splitall.recognizers")).
                collect(Collectors.toList());
        return names;
    }

    public AbstractTmxRecognizeProcessor getRecognizer(String type,Configuration userConfig)
    {
        // The type name is the property key, and its value is a fully qualified class name. A null
        // or empty value stops the lookup with a RuntimeException.
        Configuration config = mergeConfigs(userConfig);
        String clazz = config.getString(type);
        if(StringUtils.isEmpty(clazz))
        {
            throw new RuntimeException("Unknown tmxprocessor name `"
                    + type + "', see tmxprocessor.properties");
        }
        try
        {
            // Needs a public no-argument constructor. Any failure in loading, instantiating or
            // casting is replaced by a RuntimeException that names only the class.
            return (AbstractTmxRecognizeProcessor)Class.forName(clazz).newInstance();
        }
        catch(Throwable ex)
        {
            throw new RuntimeException("Unknown tmxprocessor class `"
                    + clazz + "', see tmxprocessor.properties");
        }
    }
}
