/*
 * Supplies a resolver of the requested class for a given protocol version.
 */
package org.brarimex.tm3.httpconnector.resolver;

public interface IResolverFactory {
    <T extends IResolver<?>> T getResolver(Class<T> clazz, int version);
}
