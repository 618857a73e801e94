package org.brarimex.foundation3.exchangeproject.xconfig;

import org.brarimex.foundation3.exchangeproject.XConfig;

/**
 * Nothing to map: the TM item type is not in this build and reads as NonSupportedType.
 */
public final class TmExchangableItemXConfig
{
	public static void configure(XConfig config)
	{
	}
}
