package org.brarimex.foundation3.exchangeproject.items;

import org.brarimex.foundation3.exchangeproject.XConfig;

/**
 * An item defined outside the foundation; configure adds its mapping before it is written or read.
 */
public abstract class ExternalExchangeableItem implements ExchangeableItem
{
	public abstract void configure(XConfig xconfig);
}
