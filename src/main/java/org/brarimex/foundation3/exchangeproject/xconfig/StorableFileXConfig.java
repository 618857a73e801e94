/*
 * Maps StorableFile to the element storableFile and its three underscore-prefixed fields to file,
 * archivePath and recursive.
 */
package org.brarimex.foundation3.exchangeproject.xconfig;

import org.brarimex.foundation3.exchangeproject.XConfig;
import org.brarimex.foundation3.exchangeproject.items.StorableFile;

/**
 * Mapping of StorableFile.
 */
public final class StorableFileXConfig
{
	public static void configure(XConfig config)
	{
		config.alias("storableFile", StorableFile.class); //$NON-NLS-1$
		// The File field is written by XStream's file converter as its path text. The alias names
		// must stay in step with StorableFile's field names.
		config.aliasField("file", StorableFile.class, "_file"); //$NON-NLS-1$ //$NON-NLS-2$
		config.aliasField("archivePath", StorableFile.class, "_archivePath"); //$NON-NLS-1$ //$NON-NLS-2$
		config.aliasField("recursive", StorableFile.class, "_recursive"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
