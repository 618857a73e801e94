/*
 * Converts a TmsHttpConnectionInfo to and from a map of short keys, and the fields carried depend
 * on the protocol version. createDelegate picks one of five anonymous BaseObjectResolver variants
 * from getVersion(). Versions below 4 carry only the comment and session user. Versions 4 and 5
 * add the session-time flag, version 6 adds the workgroup, and version 7 adds the three leverage
 * attribute lists. Higher versions also carry the cleaner password. get reads each key from the
 * incoming object into a new TmsHttpConnectionInfo, and set builds a new map. The three lists go
 * through list resolvers fetched from the factory at this resolver's own version, so the nested
 * encoding matches the outer one.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.List;
import java.util.Map;

import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageAttribute;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageDateAttribute;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageUserAttribute;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;
import org.brarimex.tm3.httpconnector.tms.TmsHttpConnectionInfo;

public class TmsHttpConnectionInfoResolver extends DelegatingResolver<TmsHttpConnectionInfo> {

	/**
	 * Wire keys shared by the get and set of every variant, so renaming one changes the key
	 * written and the key read together.
	 */
	private static final String COMMENT = "com";

	private static final String LEVERAGE_ATTRIBUTES = "levAttr";

	private static final String LEVERAGE_DATE_ATTRIBUTES = "levDateAttr";

	private static final String LEVERAGE_USER_ATTRIBUTES = "levUserAttr";

	private static final String USE_SESSION_TIME = "ust";

	private static final String USER = "user";

	private static final String WORKGROUP = "wg";

	/**
	 * Only the variant returned by create reads or writes this key, so the cleaner password
	 * travels only for versions above 7.
	 */
	private static final String PASSWORD = "updateCode";

	public TmsHttpConnectionInfoResolver(IResolverFactory factory, int version) {
		super(factory, version);
	}

	/**
	 * Used for every version above 7, because createDelegate falls through to it. It is the
	 * version-seven layout plus the cleaner password.
	 */
	private IResolver<TmsHttpConnectionInfo> create() {
		return new BaseObjectResolver<TmsHttpConnectionInfo>() {
			@Override
			public TmsHttpConnectionInfo get(Object obj, ResolverContext context) {
				TmsHttpConnectionInfo info = new TmsHttpConnectionInfo();
				info.setComment(getString(obj, COMMENT));
				info.setSessionUser(getString(obj, USER));
				info.setUseSessionTime(getBoolean(obj, USE_SESSION_TIME));
				info.setWorkgroup(getString(obj, WORKGROUP));
				info.setCleanerPassword(getString(obj, PASSWORD));

				// When getObject yields null the setter is skipped, so the field keeps whatever a
				// freshly constructed TmsHttpConnectionInfo holds rather than being overwritten
				// with null. The same pattern repeats for the user and date lists.
				List<PriorityLeverageAttribute> attributes = getObject(obj, LEVERAGE_ATTRIBUTES,
				        getAttributeResolver(), context);
				if (attributes != null) {
					info.setLeverageAttributes(attributes);
				}

				List<PriorityLeverageUserAttribute> userAttributes = getObject(obj, LEVERAGE_USER_ATTRIBUTES,
				        getUserResolver(), context);
				if (userAttributes != null) {
					info.setUserAttributes(userAttributes);
				}

				List<PriorityLeverageDateAttribute> dateAttributes = getObject(obj, LEVERAGE_DATE_ATTRIBUTES,
				        getDateResolver(), context);
				if (dateAttributes != null) {
					info.setDateAttributes(dateAttributes);
				}
				return info;
			}

			@Override
			public Object set(TmsHttpConnectionInfo obj, ResolverContext context) {
				Map<Object, Object> top = newMap();
				put(top, COMMENT, obj.getComment());
				put(top, USER, obj.getSessionUser());
				put(top, USE_SESSION_TIME, obj.isUseSessionTime());
				put(top, WORKGROUP, obj.getWorkgroup());
				put(top, PASSWORD, obj.getCleanerPassword());

				// Null lists are left out of the map instead of being written as null entries. The
				// matching get copes with their absence through its null checks.
				if (obj.getLeverageAttributes() != null) {
					put(top, LEVERAGE_ATTRIBUTES, obj.getLeverageAttributes(), getAttributeResolver(), context);
				}

				if (obj.getUserAttributes() != null) {
					put(top, LEVERAGE_USER_ATTRIBUTES, obj.getUserAttributes(), getUserResolver(), context);
				}

				if (obj.getDateAttributes() != null) {
					put(top, LEVERAGE_DATE_ATTRIBUTES, obj.getDateAttributes(), getDateResolver(), context);
				}

				return top;
			}
		};
	}

	/**
	 * Versions 0 to 3, and any negative version. Only comment and session user round-trip. Other
	 * fields are dropped on write and stay at their constructor defaults on read.
	 */
	private IResolver<TmsHttpConnectionInfo> createWithVersionLowerThanFour() {

		return new BaseObjectResolver<TmsHttpConnectionInfo>() {
			@Override
			public TmsHttpConnectionInfo get(Object obj, ResolverContext context) {
				TmsHttpConnectionInfo info = new TmsHttpConnectionInfo();
				info.setComment(getString(obj, COMMENT));
				info.setSessionUser(getString(obj, USER));
				return info;
			}

			@Override
			public Object set(TmsHttpConnectionInfo obj, ResolverContext context) {
				Map<Object, Object> top = newMap();
				put(top, COMMENT, obj.getComment());
				put(top, USER, obj.getSessionUser());
				return top;
			}
		};

	}
	
	/**
	 * Versions 4 and 5: the lower-than-four layout plus the session-time flag.
	 */
	private IResolver<TmsHttpConnectionInfo> createWithVersionLowerThanSix() {

		return new BaseObjectResolver<TmsHttpConnectionInfo>() {
			@Override
			public TmsHttpConnectionInfo get(Object obj, ResolverContext context) {
				TmsHttpConnectionInfo info = new TmsHttpConnectionInfo();
				info.setComment(getString(obj, COMMENT));
				info.setSessionUser(getString(obj, USER));
				info.setUseSessionTime(getBoolean(obj, USE_SESSION_TIME));			
				return info;
			}

			@Override
			public Object set(TmsHttpConnectionInfo obj, ResolverContext context) {
				Map<Object, Object> top = newMap();
				put(top, COMMENT, obj.getComment());
				put(top, USER, obj.getSessionUser());
				put(top, USE_SESSION_TIME, obj.isUseSessionTime());
				return top;
			}
		};

	}

	/**
	 * Version 7: the same fields and null handling as create, minus the cleaner password.
	 */
	private IResolver<TmsHttpConnectionInfo> createWithVersionSeven() {

		return new BaseObjectResolver<TmsHttpConnectionInfo>() {
			@Override
			public TmsHttpConnectionInfo get(Object obj, ResolverContext context) {
				TmsHttpConnectionInfo info = new TmsHttpConnectionInfo();
				info.setComment(getString(obj, COMMENT));
				info.setSessionUser(getString(obj, USER));
				info.setUseSessionTime(getBoolean(obj, USE_SESSION_TIME));
				info.setWorkgroup(getString(obj, WORKGROUP));

				List<PriorityLeverageAttribute> attributes = getObject(obj, LEVERAGE_ATTRIBUTES,
				        getAttributeResolver(), context);
				if (attributes != null) {
					info.setLeverageAttributes(attributes);
				}

				List<PriorityLeverageUserAttribute> userAttributes = getObject(obj, LEVERAGE_USER_ATTRIBUTES,
				        getUserResolver(), context);
				if (userAttributes != null) {
					info.setUserAttributes(userAttributes);
				}

				List<PriorityLeverageDateAttribute> dateAttributes = getObject(obj, LEVERAGE_DATE_ATTRIBUTES,
				        getDateResolver(), context);
				if (dateAttributes != null) {
					info.setDateAttributes(dateAttributes);
				}
				return info;
			}

			@Override
			public Object set(TmsHttpConnectionInfo obj, ResolverContext context) {
				Map<Object, Object> top = newMap();
				put(top, COMMENT, obj.getComment());
				put(top, USER, obj.getSessionUser());
				put(top, USE_SESSION_TIME, obj.isUseSessionTime());
				put(top, WORKGROUP, obj.getWorkgroup());

				if (obj.getLeverageAttributes() != null) {
					put(top, LEVERAGE_ATTRIBUTES, obj.getLeverageAttributes(), getAttributeResolver(), context);
				}

				if (obj.getUserAttributes() != null) {
					put(top, LEVERAGE_USER_ATTRIBUTES, obj.getUserAttributes(), getUserResolver(), context);
				}

				if (obj.getDateAttributes() != null) {
					put(top, LEVERAGE_DATE_ATTRIBUTES, obj.getDateAttributes(), getDateResolver(), context);
				}

				return top;
			}
		};

	}

	/**
	 * Version 6: session-time flag and workgroup, but no leverage lists and no password.
	 */
	private IResolver<TmsHttpConnectionInfo> createWithVersionSix() {

		return new BaseObjectResolver<TmsHttpConnectionInfo>() {
			@Override
			public TmsHttpConnectionInfo get(Object obj, ResolverContext context) {
				TmsHttpConnectionInfo info = new TmsHttpConnectionInfo();
				info.setComment(getString(obj, COMMENT));
				info.setSessionUser(getString(obj, USER));
				info.setUseSessionTime(getBoolean(obj, USE_SESSION_TIME));
				info.setWorkgroup(getString(obj, WORKGROUP));

				return info;
			}

			@Override
			public Object set(TmsHttpConnectionInfo obj, ResolverContext context) {
				Map<Object, Object> top = newMap();
				put(top, COMMENT, obj.getComment());
				put(top, USER, obj.getSessionUser());
				put(top, USE_SESSION_TIME, obj.isUseSessionTime());
				put(top, WORKGROUP, obj.getWorkgroup());

				return top;
			}
		};
	}

	/**
	 * These three helpers ask the factory on each call, passing this resolver's version. That way
	 * the nested list encoding follows the same version as the enclosing object.
	 */
	private TmsListLeverageAttributeResolver getAttributeResolver() {
		return getFactory().getResolver(TmsListLeverageAttributeResolver.class, getVersion());
	}

	private TmsListLeverageDateAttributeResovler getDateResolver() {
		return getFactory().getResolver(TmsListLeverageDateAttributeResovler.class, getVersion());
	}

	private TmsListLeverageUserAttributeResolver getUserResolver() {
		return getFactory().getResolver(TmsListLeverageUserAttributeResolver.class, getVersion());
	}

	@Override
	protected IResolver<TmsHttpConnectionInfo> createDelegate() {
		// The checks run in order, so each later test only sees versions that passed the earlier
		// ones. For example, 5 fails the first test and matches the second, giving the
		// lower-than-six variant. 6 and 7 hit their exact matches, and 9 matches nothing and
		// reaches create.
		if(getVersion() < 4) {
			return createWithVersionLowerThanFour();
		}
		if(getVersion() < 6) {
			return createWithVersionLowerThanSix();
		}
		if (getVersion() == 6) {
			return createWithVersionSix();
		} else if (getVersion() == 7) {
			return createWithVersionSeven();
		}
		return create();
	}
}
