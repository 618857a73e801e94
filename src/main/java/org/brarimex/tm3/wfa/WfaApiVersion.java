/*
 * Maps each WFA API version to its URL path; versions 02 and 03 share the same path.
 */
package org.brarimex.tm3.wfa;

public enum WfaApiVersion
{
	WFA_API_01("/wfa/wfo"),
	WFA_API_02("/wfa/api"),
    WFA_API_03("/wfa/api");

	private final String _urlPath;
	
	private WfaApiVersion(String urlPath)
	{
		_urlPath = urlPath;
	}
	
	public String getUrlPath()
	{
		return _urlPath;
	}
}
