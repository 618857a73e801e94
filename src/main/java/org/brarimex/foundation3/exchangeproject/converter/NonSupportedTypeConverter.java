package org.brarimex.foundation3.exchangeproject.converter;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Reads an element of an unknown class as an empty NonSupportedType, skipping its content.
 */
public class NonSupportedTypeConverter implements Converter
{
	@Override
	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type)
	{
		return NonSupportedType.class.equals(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
	{
		// nothing is known of the original content
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
	{
		return new NonSupportedType();
	}
}
