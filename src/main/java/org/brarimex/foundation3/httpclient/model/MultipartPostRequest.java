/*
 * Builds a multipart POST whose text parts are collected one by one and put together into the body
 * only when getMethod is called. The URI, the Accept-Charset header and the custom headers come
 * from the base class.
 */
package org.brarimex.foundation3.httpclient.model;

import java.net.URI;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;

/**
 * This class represents multipart POST request
 * 
 */
public class MultipartPostRequest extends BaseHttpRequest {

  /**
   * Stays null until the first part is added, so a request with no parts is sent without a body.
   */
  MultipartEntityBuilder _parts = null;

  public MultipartPostRequest(String address) {
    super(address);
  }

  public MultipartPostRequest(String scheme, String host, int port,
      String path) {
    super(scheme, host, port, path);
  }

  public MultipartPostRequest(String scheme, String host, String path) {
    super(scheme, host, path);
  }

  public MultipartPostRequest(URI uri) {
    super(uri);
  }

  public void addContentPart(String name, String text, String mimeType,
      String charset) {

    if (_parts == null) {
      _parts = MultipartEntityBuilder.create();
    }
    _parts.addTextBody(name, text, ContentType.create(mimeType, charset));
  }

  @Override
  public HttpUriRequestBase getMethod() {
    HttpPost post = new HttpPost(getURI());
    post.addHeader("Accept-Charset", getCharset());
    setHeadersToMethod(post);
    if (_parts != null) {
      // Each call to getMethod builds a new entity from all the parts added so far.
      post.setEntity(_parts.build());
    }
    return post;
  }

}
