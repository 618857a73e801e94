/*
 * Two-way conversion between a typed value and its generic wire form.
 */
package org.brarimex.tm3.httpconnector.resolver;

import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public interface IResolver<T> {
    T get(Object obj, ResolverContext context);

    Object set(T obj, ResolverContext context);
}
