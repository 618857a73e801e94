/*
 * Turns class names found in the XML into Class objects. When a name cannot be resolved, the
 * ConversionException is logged and NonSupportedType.class is returned in place of the class.
 * NonSupportedTypeConverter can then read that element as an empty placeholder.
 */
package org.brarimex.foundation3.exchangeproject.converter;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.extended.JavaClassConverter;
import com.thoughtworks.xstream.core.ClassLoaderReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads a class this build lacks as NonSupportedType.class instead of failing.
 */
public class ErrorlessJavaClassConverter extends JavaClassConverter
{
	private static final Log LOG = LogFactory.getLog(ErrorlessJavaClassConverter.class);

	/**
	 * The class loader reference decides which loader resolves the names in the XML.
	 */
	public ErrorlessJavaClassConverter(ClassLoaderReference classLoaderReference)
	{
		super(classLoaderReference);
	}

	@Override
	public Object fromString(String str)
	{
		try
		{
			return super.fromString(str);
		}
		catch (ConversionException e)
		{
			LOG.warn(e);
			// A warning is logged instead of an error, because the unknown type is expected to
			// come from other builds.
			return NonSupportedType.class;
		}
	}
}
