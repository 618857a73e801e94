/*
 * Declares a way to build a CloseableHttpClient from a configuration object; shared clients come
 * through it.
 */
package org.brarimex.foundation3.httpclient;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.brarimex.foundation3.httpclient.model.HttpClientConfiguration;

/**
 * The HttpClient factory.
 * 
 */
public interface IHttpClientFactory
{
    CloseableHttpClient createHttpClient( HttpClientConfiguration configuration );
}
