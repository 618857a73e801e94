/*
 * Maps a TmsKey to a fixed five-slot string array and back through BaseKeyResolver's fromArray,
 * toArray and getLength hooks. Every version uses the same layout.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.TmsKey;

public class TmsKeyResolver extends DelegatingResolver<TmsKey> {

	public TmsKeyResolver(IResolverFactory factory, int version) {
		super(factory, version);
	}

	private IResolver<TmsKey> create() {
		return new BaseKeyResolver<TmsKey>() {
			@Override
			protected TmsKey fromArray(String[] values) {
				TmsKey result = new TmsKey();
				result.setProject(values[0]);
				result.setTm(values[1]);
				result.setUser(values[2]);
				result.setPass(values[3]);
				result.setSession(values[4]);
				return result;
			}

			@Override
			protected int getLength() {
				return 5;
			}

			@Override
			protected String[] toArray(TmsKey result) {
				// Sized from getLength, so changing the slot count means updating getLength,
				// fromArray and toArray together.
				String[] values = new String[getLength()];
				values[0] = result.getProject();
				values[1] = result.getTm();
				values[2] = result.getUser();
				values[3] = result.getPass();
				values[4] = result.getSession();
				return values;
			}
		};
	}

	@Override
	protected IResolver<TmsKey> createDelegate() {
		return create();
	}

}
