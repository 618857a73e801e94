/*
 * Encodes a value made of a fixed number of string parts as one "&"-joined key, and decodes such
 * keys back. Subclasses give the required part count and the conversions to and from a String
 * array. Both directions return null rather than throwing when the count is wrong or a part is
 * empty.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public abstract class BaseKeyResolver<T> implements IResolver<T> {
  private static final String AMP = "&";

  @Override
  public T get(Object obj, ResolverContext context) {
    // obj must be non-null, because toString is called on it directly.
    String key = obj.toString();
    if (StringUtils.isEmpty(key)) {
      return null;
    }
    // String.split drops trailing empty strings, so "a&" yields one part. With getLength() of 2,
    // that key is rejected as null.
    String[] parts = key.split(AMP);
    if (parts == null || getLength() != parts.length) {
      return null;
    }
    return fromArray(parts);
  }

  protected abstract int getLength();

  protected abstract T fromArray(String[] parts);

  protected abstract String[] toArray(T value);

  @SuppressWarnings("nls")
  @Override
  public Object set(T obj, ResolverContext context) {
    String[] parts = toArray(obj);
    // A null or empty array, or one of the wrong length, encodes to null.
    if (ArrayUtils.isEmpty(parts) || (getLength() != parts.length)) {
      return null;
    }
    StringBuilder builder = new StringBuilder();
    // Any empty part makes the whole key null, so an encoded key never has an empty segment. For
    // example, ["x","y"] becomes "x&y", while ["x",""] becomes null.
    if (StringUtils.isEmpty(parts[0])) {
      return null;
    }
    builder.append(parts[0]);
    for (int i = 1; i < parts.length; i++) {
      if (StringUtils.isEmpty(parts[i])) {
        return null;
      }
      builder.append(AMP).append(parts[i]);
    }
    return builder.toString();
  }
}
