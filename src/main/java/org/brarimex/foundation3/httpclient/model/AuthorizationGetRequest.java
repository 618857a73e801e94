/*
 * Builds a GET request that can carry an Authorization header. It reuses GetRequest for the URI,
 * the Accept-Charset header and the custom headers, then sets the Authorization header last, and
 * only when a value has been given.
 */
package org.brarimex.foundation3.httpclient.model;

import java.net.URI;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;

public class AuthorizationGetRequest extends GetRequest {

  private String _authorization = null;

  public AuthorizationGetRequest(String address) {
    super(address);
  }

  public AuthorizationGetRequest(String scheme, String host, int port,
      String path) {
    super(scheme, host, port, path);
  }

  public AuthorizationGetRequest(String scheme, String host, String path) {
    super(scheme, host, path);
  }

  public AuthorizationGetRequest(URI uri) {
    super(uri);
  }

  @Override
  public HttpUriRequestBase getMethod() {
    HttpUriRequestBase result = super.getMethod();
    if (_authorization != null) {
      // Set after the parent's headers, so this value replaces an Authorization header given
      // through addHeader.
      result.setHeader("Authorization", _authorization);
    }
    return result;
  }

  public void setAuthorization(String authorization) {
    _authorization = authorization;
  }

}
