/*
 * Builds a POST request that can carry an Authorization header. It reuses PostRequest for the URI,
 * the Accept-Charset header, the custom headers and the body, then sets the Authorization header
 * last, and only when a value has been given.
 */
package org.brarimex.foundation3.httpclient.model;

import java.net.URI;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;

public class AuthorizationPostRequest extends PostRequest {

  private String _authorization = null;

  public AuthorizationPostRequest(String address) {
    super(address);
  }

  public AuthorizationPostRequest(String scheme, String host, int port,
      String path) {
    super(scheme, host, port, path);
  }

  public AuthorizationPostRequest(String scheme, String host, String path) {
    super(scheme, host, path);
  }

  public AuthorizationPostRequest(URI uri) {
    super(uri);
  }

  @Override
  public HttpUriRequestBase getMethod() {
    HttpUriRequestBase method = super.getMethod();
    if (_authorization != null) {
      // Set after the parent's headers, so this value replaces an Authorization header given
      // through addHeader.
      method.setHeader("Authorization", _authorization);
    }

    return method;
  }

  public void setAuthorization(String authorization) {
    _authorization = authorization;
  }

}
