package org.brarimex.foundation3.exchangeproject.xconfig;

import org.brarimex.foundation3.exchangeproject.XConfig;

/**
 * Nothing to map: the terminology item type is not in this build and reads as NonSupportedType.
 */
public final class TerminologyExchangableItemXConfig
{
	public static void configure(XConfig config)
	{
	}
}
