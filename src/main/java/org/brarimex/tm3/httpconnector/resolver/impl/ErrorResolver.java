/*
 * Wraps an error message string in a single-entry map under the key "err" and reads it back from
 * the same key. DelegatingResolver turns a null message into null rather than into a map holding a
 * null entry.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.Map;

import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class ErrorResolver extends DelegatingResolver<String> {

	private static final String ERROR = "err";

	public ErrorResolver(IResolverFactory factory, int version) {
		super(factory, version);
	}

	@Override
	protected IResolver<String> createDelegate() {
		return create();
	}

	private IResolver<String> create() {
		return new BaseObjectResolver<String>() {

			@Override
			public String get(Object object, ResolverContext context) {
				return getString(object, ERROR);
			}

			@Override
			public Object set(String object, ResolverContext context) {
				Map<Object, Object> result = newMap();
				put(result, ERROR, object);
				return result;
			}

		};
	}

}
