/*
 * Builds a POST that sends its parameters as a URL-encoded form body rather than in the query
 * string. getMethod copies the built URI, moves its query parameters into the form entity, and
 * posts to the URI with the query removed.
 */
package org.brarimex.foundation3.httpclient.model;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.core5.net.URIBuilder;

/**
 * This class represents POST request with URL encoded form
 * 
 */
public class UrlEncodedFormPostRequest extends BaseHttpRequest {

  public UrlEncodedFormPostRequest(String address) {
    super(address);
  }

  public UrlEncodedFormPostRequest(String scheme, String host, int port,
      String path) {
    super(scheme, host, port, path);
  }

  public UrlEncodedFormPostRequest(String scheme, String host, String path) {
    super(scheme, host, path);
  }

  public UrlEncodedFormPostRequest(URI uri) {
    super(uri);
  }

  @Override
  public HttpUriRequestBase getMethod() {
    try {
      URIBuilder copy = new URIBuilder(getBuilder().build());
      List<NameValuePair> pairs = copy.getQueryParams();
      copy.clearParameters();
      HttpPost post = new HttpPost(copy.build());

      String charset = this.getCharset();
      post.addHeader("Accept-Charset", charset);
      setHeadersToMethod(post);
      // When there are no parameters, no entity is set and the POST has no body.
      if (pairs != null && !pairs.isEmpty()) {
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, Charset.forName(charset));
        post.setEntity(entity);
      }
      return post;
    }
    catch (URISyntaxException e) {
      throw new RuntimeException(Messages.getString("UrlEncodedPostRequest.0"),
          e);
    }
    catch (IllegalArgumentException e) {
      // Charset.forName rejects an unknown or illegal charset name.
      throw new RuntimeException(Messages.getString("UrlEncodedPostRequest.1"),
          e);
    }
  }
}
