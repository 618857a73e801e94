/*
 * Holds settings for a cloud TM connection: an access key, a tm string, a JWT token provider and a
 * URL. Each setter stores its argument as given, with no checks. The display name is taken from
 * the URL, so setUrl must run before createAndSetDisplayName.
 */
package org.brarimex.tm3.api.tmc;

import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.jwt.JWTTokenProvider;

public class TmCloudConnectionInfo extends TmConnectionInfo
{
    private String             accessKey;
    private String             tm;
    private JWTTokenProvider   tokenProvider;
    private String             url;

    /**
     * Copies the current URL into the name and returns the name; while the URL is unset, null is
     * passed to setName.
     */
    @Override
    public String createAndSetDisplayName()
    {
        setName(getUrl());
        return getName();
    }

    public String getAccessKey()
    {
        return accessKey;
    }

    public String getTm()
    {
        return tm;
    }

    public JWTTokenProvider getTokenProvider()
    {
        return tokenProvider;
    }

    public String getUrl()
    {
        return url;
    }

    public void setAccessKey(String accessKey)
    {
        this.accessKey = accessKey;
    }

    public void setTm(String tm)
    {
        this.tm = tm;
    }

    public void setTokenProvider(JWTTokenProvider tokenProvider)
    {
        this.tokenProvider = tokenProvider;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }
}
