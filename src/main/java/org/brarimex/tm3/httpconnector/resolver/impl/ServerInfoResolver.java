/*
 * Converts server information to and from a map, using short keys for name, project, locales,
 * version, the read-only, admin and context-mode flags, and a custom attribute schema. Scalar
 * fields go through the base resolver's helpers and locales through the shared locale resolver.
 * The schema goes through a CustomAttributeSchemaResolver obtained from this resolver's factory at
 * the same version. get and set handle the same nine keys.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.Map;

import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class ServerInfoResolver extends DelegatingResolver<ServerInfo> {

  private static final String ADMIN = "admin";
  private static final String CNAME = "name";
  private static final String CONTEXT_MODE = "icu";
  private static final String PROJECT_NAME = "prjn";
  private static final String READ_ONLY = "ro";
  private static final String SCHEMA = "schema";
  private static final String SOURCE_LOCALE = "srcl";
  private static final String TARGET_LOCALE = "trgl";
  private static final String VERSION = "ver";

  public ServerInfoResolver(IResolverFactory factory, int version) {
    super(factory, version);
  }

  private IResolver<ServerInfo> create() {
    return new BaseObjectResolver<ServerInfo>() {

      @Override
      public ServerInfo get(Object obj, ResolverContext context) {
        ServerInfo result = new ServerInfo();
        result.setContextMode(getBoolean(obj, CONTEXT_MODE));
        // Locale conversion ignores context, so null is passed in both directions; the schema, by
        // contrast, receives the caller's context.
        result.setSourceLocale(getObject(obj, SOURCE_LOCALE, ResolverFactory.LOCALE_RESOLVER, null));
        result.setTargetLocale(getObject(obj, TARGET_LOCALE, ResolverFactory.LOCALE_RESOLVER, null));
        result.setVersion(getString(obj, VERSION));
        result.setReadOnly(getBoolean(obj, READ_ONLY));
        result.setSchema(getObject(obj, SCHEMA, getCustomAttributeSchemaResolver(), context));
        result.setName(getString(obj, CNAME));
        result.setAdmin(getBoolean(obj, ADMIN));
        result.setProjectName(getString(obj, PROJECT_NAME));
        return result;
      }

      @Override
      public Object set(ServerInfo obj, ResolverContext context) {
        Map<Object, Object> top = newMap();
        put(top, CONTEXT_MODE, obj.isContextMode());
        put(top, SOURCE_LOCALE, obj.getSourceLocale(), ResolverFactory.LOCALE_RESOLVER, null);
        put(top, TARGET_LOCALE, obj.getTargetLocale(), ResolverFactory.LOCALE_RESOLVER, null);
        put(top, VERSION, obj.getVersion());
        put(top, READ_ONLY, obj.isReadOnly());
        put(top, SCHEMA, obj.getSchema(), getCustomAttributeSchemaResolver(), context);
        put(top, CNAME, obj.getName());
        put(top, ADMIN, obj.isAdmin());
        put(top, PROJECT_NAME, obj.getProjectName());
        return top;
      }

      // Asks the owning resolver's factory for the schema resolver on every call, using the owning
      // resolver's version so that nested schema data is mapped with the same protocol version.
      private CustomAttributeSchemaResolver getCustomAttributeSchemaResolver() {
        return ServerInfoResolver.this.getFactory()
            .getResolver(CustomAttributeSchemaResolver.class, ServerInfoResolver.this.getVersion());
      }
    };
  }

  @Override
  protected IResolver<ServerInfo> createDelegate() {
    return create();
  }
}
