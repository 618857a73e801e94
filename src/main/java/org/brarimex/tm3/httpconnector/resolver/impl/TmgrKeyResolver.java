/*
 * Converts a TmgrKey to and from a fixed-length string array through BaseKeyResolver. fromArray
 * and toArray rely on the same positional order: project, user, pass, source, target, session.
 * getLength fixes that order at six slots.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.TmgrKey;

public class TmgrKeyResolver extends DelegatingResolver<TmgrKey> {

	public TmgrKeyResolver(IResolverFactory factory, int version) {
		super(factory, version);
	}

	@Override
	protected IResolver<TmgrKey> createDelegate() {
		return create();
	}

	private IResolver<TmgrKey> create() {
		return new BaseKeyResolver<TmgrKey>() {

			@Override
			protected TmgrKey fromArray(String[] v) {
				final TmgrKey result = new TmgrKey();
				result.setProject(v[0]);
				result.setUser(v[1]);
				result.setPass(v[2]);
				result.setSource(v[3]);
				result.setTarget(v[4]);
				result.setSession(v[5]);
				return result;
			}

			@Override
			protected String[] toArray(TmgrKey k) {
				final String[] v = new String[getLength()];
				v[0] = k.getProject();
				v[1] = k.getUser();
				v[2] = k.getPass();
				v[3] = k.getSource();
				v[4] = k.getTarget();
				v[5] = k.getSession();
				return v;
			}

			@Override
			protected int getLength() {
				return 6;
			}
		};
	}
}
