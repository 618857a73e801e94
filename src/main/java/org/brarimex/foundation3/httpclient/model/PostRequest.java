/*
 * Builds a POST whose body is a single text entity set through setContent. The URI, the
 * Accept-Charset header and the custom headers come from the base class.
 */
package org.brarimex.foundation3.httpclient.model;

import java.net.URI;

import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;

/**
 * This class represents a POST request
 *
 */
public class PostRequest extends BaseHttpRequest {

  /**
   * Null until setContent is called, and without it the POST has no body. Each call to setContent
   * replaces the previous entity.
   */
  private HttpEntity _entity;

  public PostRequest(String address) {
    super(address);
  }

  public PostRequest(String scheme, String host, int port, String path) {
    super(scheme, host, port, path);
  }

  public PostRequest(String scheme, String host, String path) {
    super(scheme, host, path);
  }

  public PostRequest(URI uri) {
    super(uri);
  }

  @Override
  public HttpUriRequestBase getMethod() {
    HttpPost post = new HttpPost(getURI());
    post.addHeader("Accept-Charset", getCharset());
    setHeadersToMethod(post);
    if (_entity != null) {
      // Every call to getMethod attaches this same entity object.
      post.setEntity(_entity);
    }
    return post;
  }

  public void setContent(String text, String mimeType, String charset) {
    _entity = new StringEntity(text, ContentType.create(mimeType, charset));
  }
}
