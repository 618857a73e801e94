/*
 * Base for resolvers that build their real converter once, in the constructor, and forward every
 * get and set call to it. For null input, get and set return null without calling the delegate.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public abstract class DelegatingResolver<T> implements IResolver<T> {
	private final IResolver<T> _delegate;

	private final IResolverFactory _factory;

	private final int _version;

	public DelegatingResolver(IResolverFactory factory, int version) {
		_factory = factory;
		_version = version;

		// The factory and version are assigned before this call, so createDelegate can use
		// getFactory and getVersion. Instance fields declared in a subclass are not yet
		// initialized at this point.
		_delegate = createDelegate();
	}

	@Override
	public T get(Object object, ResolverContext context) {
		return object == null ? null : _delegate.get(object, context);
	}

	@Override
	public Object set(T object, ResolverContext context) {
		return object == null ? null : _delegate.set(object, context);
	}

	protected abstract IResolver<T> createDelegate();

	protected IResolverFactory getFactory() {
		return _factory;
	}

	protected int getVersion() {
		return _version;
	}
}
