/*
 * Maps EditorOptionsExchangeableItem to the XML element name editorOptions.
 */
package org.brarimex.foundation3.exchangeproject.xconfig;

import org.brarimex.foundation3.exchangeproject.XConfig;
import org.brarimex.foundation3.exchangeproject.items.EditorOptionsExchangeableItem;

/**
 * Mapping of EditorOptionsExchangeableItem.
 */
public final class EditorOptionsExchangeableItemXConfig
{
	public static void configure(XConfig config)
	{
		// This is the element name written to and expected in content.xml, so changing it stops
		// existing archives from reading.
		config.alias("editorOptions", EditorOptionsExchangeableItem.class); //$NON-NLS-1$
	}
}
