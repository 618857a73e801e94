package org.brarimex.foundation3.exchangeproject.xconfig;

import org.brarimex.foundation3.exchangeproject.XConfig;

/**
 * Nothing to map: the TM description type is not in this build and reads as NonSupportedType.
 */
public final class TmDescriptionXConfig
{
	public static void configure(XConfig config)
	{
	}
}
