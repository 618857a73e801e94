package org.brarimex.tm3.tmx.convertprocessor;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.configuration.SystemConfigurable;

/**
 * A factory for creating TmxConvertProcessors to be used in the TmxSplit process.
 */
public class TmxConvertProcessorFactory extends SystemConfigurable
{
    public TmxConvertProcessorFactory()
    {
        // Defaults come from this properties resource. Each lookup merges the user configuration
        // with them.
        super("properties/tmx/tmxprocessor.properties");
    }

    public TmxConvertProcessorFactory(Configuration p_systemConfig)
    {
        super(p_systemConfig);
    }

    /**
     * Get an instance of a TmxConvertProcessor specified by the passed name, loaded with
     * the specified user configuration.
     */
    public AbstractXmlConvertProcessor getPostProcessor(String p_type, Configuration p_userConfig)
    {
        Configuration config = mergeConfigs(p_userConfig);

        // The processor type is a configuration key whose value is a fully qualified class name.
        String clazz = config.getString(p_type);
        if (StringUtils.isEmpty(clazz))
        {
            throw new RuntimeException("Unknown tmxprocessor name `" + p_type + "', see tmxprocessor.properties");
        }

        AbstractXmlConvertProcessor result = null;
        try
        {
            // Requires a public no-argument constructor. Any failure, including a class of the
            // wrong type, becomes a RuntimeException naming the class.
            result = (AbstractXmlConvertProcessor) Class.forName(clazz).newInstance();
        }
        catch (Throwable ex)
        {
            throw new RuntimeException("Unknown tmxprocessor class `" + clazz + "', see tmxprocessor.properties");
        }
        return (result);
    }

    /**
     * Get an instance of a TmxConvertProcessor if a default is defined, otherwise null.
     */
    public AbstractXmlConvertProcessor getDefaultProcessor(Configuration p_userConfig)
    {

        AbstractXmlConvertProcessor result = null;
        Configuration config = mergeConfigs(p_userConfig);

        boolean defaultEnabled = config.getBoolean("tmx.splitall.converter.default.enable", false);

        // load default processor only if tmx.splitall.converter.default.enable equals to "true"
        if (defaultEnabled)
        {
            // The already merged configuration is passed as the user configuration, so it is
            // merged a second time.
            result = getPostProcessor("tmx.splitall.converter.default", config);
        }
        return (result);
    }
}
