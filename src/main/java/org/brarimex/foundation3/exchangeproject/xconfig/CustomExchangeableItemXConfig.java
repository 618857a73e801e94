package org.brarimex.foundation3.exchangeproject.xconfig;

import org.brarimex.foundation3.exchangeproject.XConfig;

/**
 * Nothing to map: the custom item type is not in this build and reads as NonSupportedType.
 */
public final class CustomExchangeableItemXConfig
{
	public static void configure(XConfig config)
	{
	}
}
