package org.brarimex.foundation3.exchangeproject.xconfig;

import org.brarimex.foundation3.exchangeproject.XConfig;

/**
 * Mapping of the reference file description. That type is not part of this build: its elements are read as
 * NonSupportedType (see ReaderWriterCommon), so there is nothing to map.
 */
public final class ReferenceFileDescriptionXConfig
{
	private ReferenceFileDescriptionXConfig()
	{
	}

	public static void configure(XConfig config)
	{
	}
}
