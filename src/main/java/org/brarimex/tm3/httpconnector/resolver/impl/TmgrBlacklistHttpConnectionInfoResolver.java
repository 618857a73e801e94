/*
 * Maps TmgrBlacklistHttpConnectionInfo to and from a three-key map: session user under "user", the
 * use-session-time flag under "ust" and a comment under "com". createDelegate ties the format to
 * the protocol version. Below 4 it returns ResolverFactory.newNullResolver(), and from 4 on it
 * returns the map-based resolver built in create().
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.Map;

import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;
import org.brarimex.tm3.httpconnector.tmgr.TmgrBlacklistHttpConnectionInfo;

public class TmgrBlacklistHttpConnectionInfoResolver extends
		DelegatingResolver<TmgrBlacklistHttpConnectionInfo> {
	/**
	 * These keys are shared by get and set and must stay identical between them.
	 */
	private static final String COMMENT = "com";
	private static final String USER = "user";
	private static final String USE_SESSION_TIME = "ust";

	public TmgrBlacklistHttpConnectionInfoResolver(
			final IResolverFactory factory, final int version) {
		super(factory, version);
	}

	private IResolver<TmgrBlacklistHttpConnectionInfo> create() {
		return new BaseObjectResolver<TmgrBlacklistHttpConnectionInfo>() {
			@Override
			public TmgrBlacklistHttpConnectionInfo get(final Object obj,
					final ResolverContext context) {
				final TmgrBlacklistHttpConnectionInfo info = new TmgrBlacklistHttpConnectionInfo();
				info.setSessionUser(getString(obj, USER));
				info.setUseSessionTime(getBoolean(obj, USE_SESSION_TIME));
				info.setComment(getString(obj, COMMENT));

				return info;
			}

			@Override
			public Object set(final TmgrBlacklistHttpConnectionInfo obj,
					final ResolverContext context) {
				final Map<Object, Object> top = newMap();

				put(top, USER, obj.getSessionUser());
				put(top, USE_SESSION_TIME, obj.isUseSessionTime());
				put(top, COMMENT, obj.getComment());

				return top;
			}
		};
	}

	@Override
	protected IResolver<TmgrBlacklistHttpConnectionInfo> createDelegate() {
		// For example, version 3 gets the null resolver, while versions 4 and above get the
		// three-key mapping.
		if (this.getVersion() < 4) {
			return ResolverFactory.newNullResolver();
		}
		return create();
	}
}
