package org.brarimex.foundation3.exchangeproject.items;

import org.brarimex.foundation3.exchangeproject.XConfig;

/**
 * An item defined outside the foundation. It adds its own mapping in configure, which runs before
 * each item is written or read.
 */
public abstract class ExternalExchangeableItem implements ExchangeableItem
{
	public abstract void configure(XConfig xconfig);
}
