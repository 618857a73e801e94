/*
 * Holds what every request description shares: a URI builder for the address and query parameters,
 * a charset that defaults to UTF-8, and a list of extra headers. Subclasses turn this into an
 * Apache HttpClient request in getMethod. They call getURI for the address, getCharset for the
 * Accept-Charset header and setHeadersToMethod for the headers. Nothing is sent here.
 */
package org.brarimex.foundation3.httpclient.model;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.http.message.BasicHeader;

/**
 * This class is an abstraction for any HTTP Request that applications can make
 * by performing CRUD operations on resources exposed by a server through HTTP
 * protocol.
 *
 */

public abstract class BaseHttpRequest {

  /**
   * Query parameters added with addParam collect here and reach the URI only when getURI builds
   * it.
   */
  private URIBuilder _builder;
  private String     _charset = "UTF-8"; // UTF-8 is a default value
  private List<Header> _headers = new ArrayList<>();

  public BaseHttpRequest(String address) {
    try {
      _builder = new URIBuilder(address);
    }
    catch (URISyntaxException e) {
      // An address that fails to parse is rethrown as an unchecked exception, so the constructor
      // needs no checked throws clause.
      throw new RuntimeException(Messages.getString("BaseHttpRequest.1"), e);
    }
  }

  public BaseHttpRequest(String scheme, String host, int port, String path) {
    _builder = new URIBuilder();
    _builder.setScheme(scheme);
    _builder.setHost(host);
    _builder.setPort(port);
    _builder.setPath(path);
  }

  public BaseHttpRequest(String scheme, String host, String path) {
    _builder = new URIBuilder();
    _builder.setScheme(scheme);
    _builder.setHost(host);
    _builder.setPath(path);
  }

  public BaseHttpRequest(URI uri) {
    _builder = new URIBuilder(uri);
  }

  public void addHeader(String headerName, String headerValue) {
    _headers.add(new BasicHeader(headerName, headerValue));
  }

  public void addParam(String name, String value) {
    _builder.addParameter(name, value);
  }

  public abstract HttpUriRequestBase getMethod();

  public URI getURI() {
    try {
      return _builder.build();
    }
    catch (URISyntaxException e) {
      throw new RuntimeException(Messages.getString("BaseHttpRequest.0"), e);
    }
  }

  public void setCharset(String charset) {
    _charset = charset;
  }

  protected URIBuilder getBuilder() {
    return _builder;
  }

  protected String getCharset() {
    return _charset;
  }

  protected List<Header> getHeaders() {
    return _headers;
  }

  /**
   * Uses setHeader, so when two headers are added with the same name, the later one replaces the
   * earlier one rather than both being sent.
   */
  protected void setHeadersToMethod(HttpRequest request) {
    List<Header> headers = getHeaders();
    for (Header header : headers) {
      request.setHeader(header);
    }
  }
}
