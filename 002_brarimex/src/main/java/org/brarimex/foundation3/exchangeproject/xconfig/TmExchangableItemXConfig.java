package org.brarimex.foundation3.exchangeproject.xconfig;

import org.brarimex.foundation3.exchangeproject.XConfig;

/**
 * Mapping of the TM item. That type is not part of this build: its elements are read as
 * NonSupportedType (see ReaderWriterCommon), so there is nothing to map.
 */
public final class TmExchangableItemXConfig
{
	private TmExchangableItemXConfig()
	{
	}

	public static void configure(XConfig config)
	{
	}
}
