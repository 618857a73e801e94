/*
 * Holds the settings needed to reach a WFA glossary: API version, key, URL and display name, plus
 * the source and target locales kept by the base class. It can be filled from a parsed connection
 * string, from a URL, key and version, or field by field through setters. equals and hashCode
 * combine the base class result with the four local fields, so two infos differ if any one of them
 * differs.
 */
package org.brarimex.tm3.wfa;

import java.util.regex.Pattern;

import org.brarimex.tm3.api.TmURIParseException;
import org.brarimex.tm3.api.glossary.GlossaryConnectionInfo;
import org.brarimex.tm3.wfa.util.WfaConnectionString;

public class WfaGlossaryConnectionInfo extends GlossaryConnectionInfo implements IWfaConnectionInfo
{
	public static final Pattern WFA_GLOSSARY_CONNECTION_PATTERN = Pattern.compile("^(wfa|wfas)://.*/anywhere.+$"); //$NON-NLS-1$
	
	private static final long serialVersionUID = -5954221873461615554L;
	
	private WfaApiVersion _apiVersion;
	private String _key;
	private String _name;
	private String _url;

	public WfaGlossaryConnectionInfo()
	{
		
	}
	
	/**
	 * A string the parser rejects surfaces as TmURIParseException from this constructor.
	 */
	public WfaGlossaryConnectionInfo(String connectionString) throws TmURIParseException
	{
		setUpUrlFromConnectionString(connectionString);
	}
	
	public WfaGlossaryConnectionInfo(String url, String key, WfaApiVersion version)
	{
		_key = key;
		_apiVersion = version;
		
		// The stored URL is the address derived from the given URL and version, not the raw
		// argument.
		setUrl(WfaConnectionString.getInstance().getAdress(url, version));
		
		// The name is the derived URL, stored both in the local field and in the base class.
		setName(_name = getUrl());
	}

	public String createAndSetDisplayName()
	{
		return _name;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		
		if (!super.equals(obj))
		{
			return false;
		}
		
		// An exact class match keeps a subclass instance from comparing equal.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		
		WfaGlossaryConnectionInfo other = (WfaGlossaryConnectionInfo) obj;
		if (_apiVersion != other._apiVersion)
		{
			return false;
		}
		
		if (_key == null)
		{
			if (other._key != null)
			{
				return false;
			}
		}
		else if (!_key.equals(other._key))
		{
			return false;
		}
		
		if (_name == null)
		{
			if (other._name != null)
			{
				return false;
			}
		}
		else if (!_name.equals(other._name))
		{
			return false;
		}
		
		if (_url == null)
		{
			if (other._url != null)
			{
				return false;
			}
		}
		else if (!_url.equals(other._url))
		{
			return false;
		}
		
		return true;
	}

	public WfaApiVersion getApiVersion()
	{
		return _apiVersion;
	}

	public String getKey()
	{
		return _key;
	}

	public String getUrl()
	{
		return _url;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		
		result = prime * result + ((_apiVersion == null) ? 0 : _apiVersion.hashCode());
		result = prime * result + ((_key == null) ? 0 : _key.hashCode());
		result = prime * result + ((_name == null) ? 0 : _name.hashCode());
		result = prime * result + ((_url == null) ? 0 : _url.hashCode());
		
		return result;
	}

	@Override
	public boolean isGlossary()
	{
		return true;
	}

	@Override
	public boolean isSecondary()
	{
		return false;
	}

	public void setApiVersion(WfaApiVersion apiVersion)
	{
		_apiVersion = apiVersion;
	}

	public void setKey(String key)
	{
		_key = key;
	}

	public void setUrl(String url)
	{
		_url = url;
	}
	
	/**
	 * Copies every parsed part onto this object; the display name goes into both the local field
	 * and the base class name before the URL is set.
	 */
	private void setUpUrlFromConnectionString(String url) throws TmURIParseException
	{
		WfaConnectionString connection = WfaConnectionString.getInstance().fromText(url);
		
		setApiVersion(connection.getVersion());
		setKey(connection.getKey());
		setSource(connection.getSourceLocale());
		setTarget(connection.getTargetLocale());
		setName(_name = connection.createAndDisplayName());
		setUrl(connection.getUrl());
	}
}
