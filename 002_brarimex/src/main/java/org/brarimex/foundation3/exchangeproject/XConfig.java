package org.brarimex.foundation3.exchangeproject;

/**
 * The serialization mapping of the exchanged types: element names of classes and fields, and fields
 * left out.
 */
public interface XConfig
{
	void alias(String name, Class<?> type);

	void aliasField(String alias, Class<?> definedIn, String fieldName);

	void omitField(Class<?> definedIn, String fieldName);
}
