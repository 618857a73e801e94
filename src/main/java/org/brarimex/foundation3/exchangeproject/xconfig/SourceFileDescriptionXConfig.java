package org.brarimex.foundation3.exchangeproject.xconfig;

import org.brarimex.foundation3.exchangeproject.XConfig;

/**
 * Nothing to map: the source file description type is not in this build and reads as NonSupportedType.
 */
public final class SourceFileDescriptionXConfig
{
	public static void configure(XConfig config)
	{
	}
}
