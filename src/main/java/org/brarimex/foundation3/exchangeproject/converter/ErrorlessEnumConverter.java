/*
 * Reads enum values from XML through the XStream enum converter. When the stored constant does not
 * exist in this build, the parent's IllegalArgumentException is logged as a warning and the value
 * is read as null, so reading goes on.
 */
package org.brarimex.foundation3.exchangeproject.converter;

import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.enums.EnumConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Enum converter that reads a constant this build lacks as null instead of failing.
 */
public class ErrorlessEnumConverter extends EnumConverter
{
	private static final Log LOG = LogFactory.getLog(ErrorlessEnumConverter.class);

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
	{
		try
		{
			return super.unmarshal(reader, context);
		}
		catch (IllegalArgumentException e)
		{
			LOG.warn(e);
			// The field that holds the enum ends up null, so code that reads it must handle null.
			return null;
		}
	}
}
