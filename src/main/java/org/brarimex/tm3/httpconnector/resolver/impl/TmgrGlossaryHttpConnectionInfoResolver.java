/*
 * Maps TmgrGlossaryHttpConnectionInfo to and from a map with the keys "user" (session user), "ust"
 * (use-session-time flag) and "com" (comment). These are the same keys the blacklist resolver
 * uses. Below protocol version 4, createDelegate returns ResolverFactory.newNullResolver(). From
 * version 4 on, it returns the map-based resolver from create().
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.Map;

import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;
import org.brarimex.tm3.httpconnector.tmgr.TmgrGlossaryHttpConnectionInfo;

public class TmgrGlossaryHttpConnectionInfoResolver extends
		DelegatingResolver<TmgrGlossaryHttpConnectionInfo> {
	
	/**
	 * get and set both refer to these constants, so a change here changes the format on both
	 * sides.
	 */
	private static final String USER = "user";
	private static final String USE_SESSION_TIME = "ust";
	private static final String COMMENT = "com";
	
	public TmgrGlossaryHttpConnectionInfoResolver(
			final IResolverFactory factory, final int version) {
		super(factory, version);
	}

	private IResolver<TmgrGlossaryHttpConnectionInfo> create() {
		return new BaseObjectResolver<TmgrGlossaryHttpConnectionInfo>() {
			@Override
			public TmgrGlossaryHttpConnectionInfo get(final Object obj,
					final ResolverContext context) {
				final TmgrGlossaryHttpConnectionInfo info = new TmgrGlossaryHttpConnectionInfo();
				info.setSessionUser(getString(obj, USER));
				info.setUseSessionTime(getBoolean(obj, USE_SESSION_TIME));
				info.setComment(getString(obj, COMMENT));
				return info;
			}

			@Override
			public Object set(final TmgrGlossaryHttpConnectionInfo obj,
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
	protected IResolver<TmgrGlossaryHttpConnectionInfo> createDelegate() {
		// For example, version 3 yields the null resolver, while version 4 or higher yields the
		// mapping built by create().
		if (this.getVersion() < 4) {
			return ResolverFactory.newNullResolver();
		}
		return create();
	}

}
