package org.brarimex.foundation3.httpclient.model;

import org.apache.commons.lang.ObjectUtils;

/**
 * Settings of a client made by HttpClientFactory. Two configurations with the same settings are
 * equal, so they can share one client.
 */
public class HttpClientConfiguration
{
    private String _userAgent;

    public String getUserAgent()
    {
        return _userAgent;
    }

    public void setUserAgent( String userAgent )
    {
        _userAgent = userAgent;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof HttpClientConfiguration
            && ObjectUtils.equals( _userAgent, ( (HttpClientConfiguration) obj )._userAgent );
    }

    @Override
    public int hashCode()
    {
        return ObjectUtils.hashCode( _userAgent );
    }
}
