/*
 * Registers one reflection converter for every ExternalExchangeableItem subclass. Just before an
 * item's fields are written or read, it calls the item's own configure with the shared XConfig, so
 * each external type adds its aliases when it is first needed. The XConfig must be an XConfigImpl,
 * because the converter is registered on its XStream.
 */
package org.brarimex.foundation3.exchangeproject.xconfig;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import org.brarimex.foundation3.exchangeproject.XConfig;
import org.brarimex.foundation3.exchangeproject.impl.XConfigImpl;
import org.brarimex.foundation3.exchangeproject.items.ExternalExchangeableItem;

/**
 * Runs each external item's own configure before it is written or read.
 */
public final class ExternalExchangeableItemContainerXConfig
{
	public static void configure(final XConfig config)
	{
		// Any other XConfig implementation fails here with ClassCastException.
		XStream xstream = ((XConfigImpl) config).getXStream();
		xstream.registerConverter(new ReflectionConverter(xstream.getMapper(), xstream.getReflectionProvider())
		{
			@Override
			@SuppressWarnings("rawtypes")
			public boolean canConvert(Class type)
			{
				// isAssignableFrom accepts ExternalExchangeableItem and all of its subclasses. The
				// null check covers a null type.
				return type != null && ExternalExchangeableItem.class.isAssignableFrom(type);
			}

			@Override
			protected void doMarshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
			{
				((ExternalExchangeableItem) source).configure(config);
				// configure runs before the fields are written, so the item's field aliases
				// already apply to this item's own output.
				super.doMarshal(source, writer, context);
			}

			@Override
			public Object doUnmarshal(Object result, HierarchicalStreamReader reader, UnmarshallingContext context)
			{
				((ExternalExchangeableItem) result).configure(config);
				// result is the new instance, still without its fields. It configures the mapping
				// before super reads the fields, so aliased element names resolve.
				return super.doUnmarshal(result, reader, context);
			}
		}, XStream.PRIORITY_NORMAL);
	}
}
