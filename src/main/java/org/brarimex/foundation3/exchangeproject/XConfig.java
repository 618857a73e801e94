package org.brarimex.foundation3.exchangeproject;

/**
 * The serialization mapping of the exchanged types.
 */
public interface XConfig
{
	void alias(String name, Class<?> type);

	void aliasField(String alias, Class<?> definedIn, String fieldName);

	void omitField(Class<?> definedIn, String fieldName);
}
