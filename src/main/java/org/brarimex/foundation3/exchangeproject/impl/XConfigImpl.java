/*
 * Passes the three XConfig mapping calls straight to one XStream instance. getXStream exposes that
 * instance so configuration code can register converters that the interface cannot express.
 */
package org.brarimex.foundation3.exchangeproject.impl;

import com.thoughtworks.xstream.XStream;

import org.brarimex.foundation3.exchangeproject.XConfig;

/**
 * XConfig over an XStream instance.
 */
public class XConfigImpl implements XConfig
{
	private final XStream _xstream;

	public XConfigImpl(XStream xstream)
	{
		_xstream = xstream;
	}

	@Override
	public void alias(String name, Class<?> type)
	{
		_xstream.alias(name, type);
	}

	@Override
	public void aliasField(String alias, Class<?> definedIn, String fieldName)
	{
		_xstream.aliasField(alias, definedIn, fieldName);
	}

	/**
	 * ExternalExchangeableItemContainerXConfig casts to this class to reach the XStream, so that
	 * configuration only works with an XConfigImpl.
	 */
	public XStream getXStream()
	{
		return _xstream;
	}

	@Override
	public void omitField(Class<?> definedIn, String fieldName)
	{
		_xstream.omitField(definedIn, fieldName);
	}
}
