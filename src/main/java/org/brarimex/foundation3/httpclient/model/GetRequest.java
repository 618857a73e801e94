/*
 * Turns the shared request description into an HttpGet: the built URI, then an Accept-Charset
 * header from the configured charset, then the custom headers.
 */
package org.brarimex.foundation3.httpclient.model;

import java.net.URI;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;

/**
 * This class represents a GET request
 * 
 */
public class GetRequest extends BaseHttpRequest {

  public GetRequest(String address) {
    super(address);
  }

  public GetRequest(String scheme, String host, int port, String path) {
    super(scheme, host, port, path);
  }

  public GetRequest(String scheme, String host, String path) {
    super(scheme, host, path);
  }

  public GetRequest(URI uri) {
    super(uri);
  }

  @Override
  public HttpUriRequestBase getMethod() {
    HttpGet result = new HttpGet(this.getURI());
    // Added before the custom headers, so an Accept-Charset header given through addHeader
    // replaces this one when setHeadersToMethod runs.
    result.addHeader("Accept-Charset", this.getCharset());
    setHeadersToMethod(result);
    return result;
  }
}
