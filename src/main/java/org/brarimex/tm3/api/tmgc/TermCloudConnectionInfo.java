/*
 * Holds settings for a cloud glossary connection: an access key, a short code, a JWT token
 * provider and a URL. Each setter stores its argument as given and each getter returns it
 * unchanged, with no validation or derived values.
 */
package org.brarimex.tm3.api.tmgc;

import org.brarimex.tm3.api.glossary.GlossaryConnectionInfo;
import org.brarimex.tm3.api.jwt.JWTTokenProvider;

public class TermCloudConnectionInfo extends GlossaryConnectionInfo
{
    private String             accessKey;
    private String             shortCode;
    /**
     * Kept by reference, so the provider object is shared with whoever set it.
     */
    private JWTTokenProvider   tokenProvider;
    private String             url;

    public String getAccessKey()
    {
        return accessKey;
    }

    public String getShortCode()
    {
        return this.shortCode;
    }

    public JWTTokenProvider getTokenProvider()
    {
        return this.tokenProvider;
    }

    public String getUrl()
    {
        return this.url;
    }

    public void setAccessKey(String accessKey)
    {
        this.accessKey = accessKey;
    }

    public void setShortCode(String shortCode)
    {
        this.shortCode = shortCode;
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
