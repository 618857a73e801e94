/*
 * Converts a Locale for XStream into a single "localeCode" attribute holding its code, and builds
 * it back with Locale.makeLocale. The element has no child nodes. An unknown code is logged and
 * read back as null rather than failing the whole unmarshalling.
 */
package org.brarimex.foundation3.exchangeproject.converter;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation.locale.LocaleException;

/**
 * A locale converter
 */
public class LocaleConverter
    implements Converter
{
    private static final String LOCALE_CODE_ATTRIBUTE = "localeCode"; //$NON-NLS-1$

    private static final Log LOG = LogFactory.getLog( LocaleConverter.class );

    /*
     * (non-Javadoc)
     * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
     */
    @Override
    @SuppressWarnings( "rawtypes" )
    public boolean canConvert( Class clazz )
    {
        // Exact class equality is used, so subclasses of Locale are not handled by this converter.
        return Locale.class.equals( clazz );
    }

    /*
     * (non-Javadoc)
     * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter,
     * com.thoughtworks.xstream.converters.MarshallingContext)
     */
    @Override
    public void marshal( final Object value, final HierarchicalStreamWriter writer, final MarshallingContext context )
    {
        final Locale locale = (Locale) value;
        writer.addAttribute( LOCALE_CODE_ATTRIBUTE, locale.getCode() );
    }

    /*
     * (non-Javadoc)
     * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader,
     * com.thoughtworks.xstream.converters.UnmarshallingContext)
     */
    @Override
    public Object unmarshal( final HierarchicalStreamReader reader, final UnmarshallingContext context )
    {
        final String code = reader.getAttribute( LOCALE_CODE_ATTRIBUTE );
        Locale locale = null;
        try
        {
            // The attribute is read as it is and passed straight to the factory, with no trimming
            // or case change.
            locale = Locale.makeLocale( code );
        }
        catch ( LocaleException e )
        {
            // Only LocaleException is caught, so the caller receives null for this field and
            // reading continues.
            LOG.error( e );
        }
        return locale;
    }
}
