package org.brarimex.foundation3.exchangeproject.xconfig;

import org.brarimex.foundation3.exchangeproject.XConfig;

/**
 * Mapping of the machine translation item. That type is not part of this build: its elements are read as
 * NonSupportedType (see ReaderWriterCommon), so there is nothing to map.
 */
public final class MtExchangeableItemXConfig
{
	private MtExchangeableItemXConfig()
	{
	}

	public static void configure(XConfig config)
	{
	}
}
