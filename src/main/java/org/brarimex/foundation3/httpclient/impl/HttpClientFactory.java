/*
 * Creates Apache HttpClient 5 classic clients through HttpClients.custom(). The user agent is the
 * only setting taken from the configuration, and all other settings stay at the builder's
 * defaults. A shared instance is available through getInstance.
 */
package org.brarimex.foundation3.httpclient.impl;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.brarimex.foundation3.httpclient.IHttpClientFactory;
import org.brarimex.foundation3.httpclient.model.HttpClientConfiguration;

/**
 * Builds pooled clients. A null configuration gives a client with the library defaults.
 */
public class HttpClientFactory
    implements IHttpClientFactory
{
    /**
     * Created eagerly. The class has no fields, so the shared instance carries nothing between
     * calls.
     */
    private static final HttpClientFactory INSTANCE = new HttpClientFactory();

    public static HttpClientFactory getInstance()
    {
        return INSTANCE;
    }

    @Override
    public CloseableHttpClient createHttpClient( HttpClientConfiguration configuration )
    {
        HttpClientBuilder builder = HttpClients.custom();
        // A null user agent leaves the builder's default user agent in place.
        if ( configuration != null && configuration.getUserAgent() != null )
        {
            builder.setUserAgent( configuration.getUserAgent() );
        }
        // Each call builds a new client with its own resources. The caller owns the client and
        // must close it.
        return builder.build();
    }
}
