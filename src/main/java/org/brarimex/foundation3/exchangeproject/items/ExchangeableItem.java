package org.brarimex.foundation3.exchangeproject.items;

/**
 * Marks a type that can be carried in an exchanged project.
 */
public interface ExchangeableItem
{
}
