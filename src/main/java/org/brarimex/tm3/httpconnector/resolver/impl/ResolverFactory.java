/*
 * Converts between wire objects and domain values through paired get and set resolvers: shared
 * constants for booleans, numbers, strings, epoch-millisecond dates, locale codes and several
 * enums, plus builders for enum and null resolvers. get turns a raw value into the typed value,
 * and set turns a typed value back into a raw one. Each constant ignores the context it is passed.
 * getResolver creates other resolvers reflectively, handing each one this factory and a protocol
 * version so it can look up its own nested resolvers the same way.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.CustomAttributeType;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.configuration.attributes.priority.AttributePriority;
import org.brarimex.tm3.api.glossary.GlossaryField;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class ResolverFactory implements IResolverFactory {

  /**
   * Passes the value through unchanged. get casts, so a non-Boolean raw value throws
   * ClassCastException, while null stays null.
   */
  public static final IResolver<Boolean> BOOLEAN_RESOLVER =
      new IResolver<Boolean>() {

        @Override
        public Boolean get(Object obj, ResolverContext context) {
          return (Boolean) obj;
        }

        @Override
        public Object set(Boolean obj, ResolverContext context) {
          return obj;
        }
      };

  /**
   * Dates travel as epoch milliseconds. get accepts any Number, so 1000 and 1000L both become a
   * Date one second after the epoch, and set returns the Long from getTime. Null maps to null both
   * ways.
   */
  public static final IResolver<Date> DATE_RESOLVER =
      new IResolver<Date>() {

        @Override
        public Date get(Object obj, ResolverContext context) {
          return obj == null ? null : new Date(((Number) obj).longValue());
        }

        @Override
        public Object set(Date obj, ResolverContext context) {
          return obj == null ? null : obj.getTime();
        }
      };

  /**
   * Locales travel as their code string: get builds one from the raw value's toString and set
   * returns getCode, with null kept as null.
   */
  public static final IResolver<Locale> LOCALE_RESOLVER =
      new IResolver<Locale>() {

        @Override
        public Locale get(Object obj, ResolverContext context) {
          return obj == null ? null : Locale.makeLocale(obj.toString());
        }

        @Override
        public Object set(Locale obj, ResolverContext context) {
          return obj == null ? null : obj.getCode();
        }
      };

  /**
   * Numbers pass through untouched; get casts, so a raw value that is not a Number throws
   * ClassCastException.
   */
  public static final IResolver<Number> NUMBER_RESOLVER =
      new IResolver<Number>() {

        @Override
        public Number get(Object obj, ResolverContext context) {
          return (Number) obj;
        }

        @Override
        public Object set(Number obj, ResolverContext context) {
          return obj;
        }
      };

  /**
   * Unlike STRING_RESOLVER, an empty string survives both ways, so get of "" returns "" rather
   * than null.
   */
  public static final IResolver<String> STRING_ALLOW_EMPTY_RESOLVER =
      new IResolver<String>() {

        @Override
        public String get(Object obj, ResolverContext context) {
          String value = null;
          if (obj != null) {
            value = obj.toString();
          }
          return value;
        }

        @Override
        public Object set(String obj, ResolverContext context) {
          return obj;
        }
      };

  /**
   * Treats empty text as absent. get of "", or of an object whose toString is empty, gives null,
   * and set of "" gives null. So "abc" round-trips but "" never appears on the wire.
   */
  public static final IResolver<String> STRING_RESOLVER =
      new IResolver<String>() {

        @Override
        public String get(Object obj, ResolverContext context) {
          String value = null;
          if (obj != null) {
            value = obj.toString();
            if (StringUtils.isEmpty(value)) {
              value = null;
            }
          }
          return value;
        }

        @Override
        public Object set(String obj, ResolverContext context) {
          return StringUtils.isEmpty(obj) ? null : obj;
        }
      };

  /**
   * These enum resolvers are built once and shared; they read and write constant names as
   * described at newEnumResolver.
   */
  public static final IResolver<AttributePriority> ATTRIBUTE_PRIORITY_RESOLVER =
      newEnumResolver(AttributePriority.class);

  public static final IResolver<CustomAttributeType> CUSTOM_ATTRIBUTE_TYPE_RESOLVER =
      newEnumResolver(CustomAttributeType.class);

  public static final IResolver<QueryMatchLocation> QUERY_MATCH_LOCATION_RESOLVER =
      newEnumResolver(QueryMatchLocation.class);

  public static final IResolver<GlossaryField> GLOSSARY_FIELD_RESOLVER =
      newEnumResolver(GlossaryField.class);

  public static final IResolver<UpdateOption> UPDATE_OPTION_RESOLVER =
      newEnumResolver(UpdateOption.class);

  /**
   * Returns a fresh factory on each call; nothing is cached.
   */
  public static IResolverFactory getInstance() {
    return new ResolverFactory();
  }

  /**
   * Maps enum constants to and from their exact names. get reads the name through STRING_RESOLVER,
   * so an empty value becomes null, and Enum.valueOf then throws for null or for a name with no
   * matching constant. That exception is swallowed and get returns null. With QueryMatchLocation,
   * for example, "TARGET" yields the TARGET constant, while "target" or "" yields null. set
   * returns the constant's name, or null for a null constant.
   */
  public static <R extends java.lang.Enum<R>> IResolver<R> newEnumResolver(final Class<R> clazz) {
    return new IResolver<R>() {

      @Override
      public R get(Object obj, ResolverContext context) {
        String name = STRING_RESOLVER.get(obj, context);
        R instance = null;
        try {
          instance = Enum.valueOf(clazz, name);
        } catch (Exception e) {
        }
        return instance;
      }

      @Override
      public Object set(R obj, ResolverContext context) {
        Object value = null;
        if (obj != null) {
          value = STRING_RESOLVER.set(obj.name(), context);
        }
        return value;
      }
    };
  }

  /**
   * Builds a resolver that discards its input: get and set both return null whatever they are
   * given.
   */
  public static <T> IResolver<T> newNullResolver() {
    return new IResolver<T>() {

      @Override
      public T get(Object obj, ResolverContext context) {
        return null;
      }

      @Override
      public Object set(T obj, ResolverContext context) {
        return null;
      }
    };
  }

  /**
   * Instantiates the requested class through its public (IResolverFactory, int) constructor,
   * passing this factory and the version. A missing constructor or any failure while constructing
   * is rethrown wrapped in a RuntimeException. A new instance is made on every call.
   */
  @Override
  public <T extends IResolver<?>> T getResolver(Class<T> clazz, int version) {
    try {
      return clazz.getConstructor(IResolverFactory.class, int.class)
          .newInstance(this, version);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
