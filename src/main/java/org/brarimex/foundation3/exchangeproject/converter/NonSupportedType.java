package org.brarimex.foundation3.exchangeproject.converter;

import org.brarimex.foundation3.exchangeproject.items.ExchangeableItem;

/**
 * Stands for an element whose class this build does not know.
 */
public class NonSupportedType implements ExchangeableItem
{
}
