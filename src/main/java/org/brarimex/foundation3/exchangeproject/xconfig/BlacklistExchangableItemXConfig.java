package org.brarimex.foundation3.exchangeproject.xconfig;

import org.brarimex.foundation3.exchangeproject.XConfig;

/**
 * Nothing to map: the blacklist item type is not in this build and reads as NonSupportedType.
 */
public final class BlacklistExchangableItemXConfig
{
	public static void configure(XConfig config)
	{
	}
}
