/*
 * Provides the map-based helpers that the concrete resolvers use to read and write their fields.
 * The get helpers take the value stored under a key in a map and run it through a nested
 * IResolver. A null value yields null for collections and maps, and 0 or false for primitives; a
 * source that is not a Map, or a collection field that is not a Collection, throws a
 * RuntimeException. The put helpers encode values through resolvers and leave out nulls and zero
 * or false primitives. The read side turns those omissions back into the same defaults.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public abstract class BaseObjectResolver<T> implements IResolver<T> {

  /**
   * LinkedHashMap keeps keys in insertion order, so encoded maps list their fields in the order
   * the put calls are made.
   */
  protected static Map<Object, Object> newMap() {
    return new LinkedHashMap<Object, Object>();
  }

  private <R, L extends Collection<R>> void fillCollection(L collection, Object obj, IResolver<R> resolver,
      ResolverContext context) {
    if (obj instanceof Collection<?>) {
      Collection<?> c = (Collection<?>) obj;
      for (Object element : c) {
        // Elements are converted one by one, and whatever the resolver returns, null included, is
        // added.
        collection.add(resolver.get(element, context));
      }
    } else {
      throw new RuntimeException(Messages.getString("BaseObjectResolver.1")); //$NON-NLS-1$
    }
  }

  private <K, V, M extends Map<K, V>> void fillMap(M map, Object obj, IResolver<K> kres, IResolver<V> vres,
      ResolverContext context) {
    if (obj instanceof Map<?, ?>) {
      Map<?, ?> src = (Map<?, ?>) obj;
      for (Map.Entry<?, ?> entry : src.entrySet()) {
        // Entries whose keys convert to the same value overwrite each other, and the last one
        // wins.
        map.put(kres.get(entry.getKey(), context), vres.get(entry.getValue(), context));
      }
    } else {
      throw new RuntimeException(Messages.getString("BaseObjectResolver.0")); //$NON-NLS-1$
    }
  }

  /**
   * A key that is absent and a key mapped to null both yield null; only a source that is not a Map
   * throws.
   */
  private Object getObjectMap(Object obj, String key) {
    if (obj instanceof Map<?, ?>) {
      return ((Map<?, ?>) obj).get(key);
    } else {
      throw new RuntimeException(Messages.getString("BaseObjectResolver.0")); //$NON-NLS-1$
    }
  }

  protected boolean getBoolean(Object obj, String key) {
    // The primitive getters pass a null context to the shared factory resolvers.
    Boolean object = getObject(obj, key, ResolverFactory.BOOLEAN_RESOLVER, null);
    // Missing or null reads as false, which matches the boolean put that writes only true.
    return (object == null) ? false : object.booleanValue();
  }

  protected double getDouble(Object obj, String key) {
    Number object = getObject(obj, key, ResolverFactory.NUMBER_RESOLVER, null);
    return (object == null) ? 0 : object.doubleValue();
  }

  protected float getFloat(Object obj, String key) {
    Number object = getObject(obj, key, ResolverFactory.NUMBER_RESOLVER, null);
    return (object == null) ? 0 : object.floatValue();
  }

  /**
   * Unlike getList and the related helpers, this passes a null value straight to the resolver, so
   * the resolver decides what null means.
   */
  protected <R> R getObject(Object obj, String key, IResolver<R> resolver, ResolverContext context) {
    return resolver.get(getObjectMap(obj, key), context);
  }

  protected int getInteger(Object obj, String key) {
    Number object = getObject(obj, key, ResolverFactory.NUMBER_RESOLVER, null);
    return (object == null) ? 0 : object.intValue();
  }

  /**
   * Returns null for an absent key but an empty list for an empty collection, so callers can tell
   * the two apart. Set and map values are not Collections, but a Set is, and it would be accepted
   * here.
   */
  protected <R> List<R> getList(Object obj, String key, IResolver<R> resolver, ResolverContext context) {
    Object object = getObjectMap(obj, key);
    if (object == null) {
      return null;
    }
    List<R> result = new LinkedList<R>();
    fillCollection(result, object, resolver, context);
    return result;
  }

  protected <R> Set<R> getSet(Object obj, String key, IResolver<R> resolver, ResolverContext context) {
    Object object = getObjectMap(obj, key);
    if (object == null) {
      return null;
    }
    // LinkedHashSet removes duplicate converted elements and keeps first-seen order.
    Set<R> result = new LinkedHashSet<R>();
    fillCollection(result, object, resolver, context);
    return result;
  }

  protected long getLong(Object obj, String key) {
    Number object = getObject(obj, key, ResolverFactory.NUMBER_RESOLVER, null);
    return (object == null) ? 0 : object.longValue();
  }

  /**
   * The result keeps source entry order, unlike the map put, which writes into a HashMap.
   */
  protected <K, V> Map<K, V> getMap(Object obj, String key, IResolver<K> kres, IResolver<V> vres,
      ResolverContext context) {
    Object object = getObjectMap(obj, key);
    if (object == null) {
      return null;
    }
    Map<K, V> result = new LinkedHashMap<>();
    fillMap(result, object, kres, vres, context);
    return result;
  }

  protected String getString(Object obj, String key) {
    return getObject(obj, key, ResolverFactory.STRING_RESOLVER, null);
  }

  /**
   * Only true is written. false is left out, and getBoolean reads the missing key back as false.
   */
  protected <R> void put(Map<Object, Object> top, String key, boolean value) {
    if (value) {
      top.put(key, Boolean.valueOf(value));
    }
  }

  /**
   * A null collection writes nothing. An empty one writes an empty list, which getList reads back
   * as an empty list, not as null.
   */
  protected <R> void put(Map<Object, Object> top, String key, Collection<R> value, IResolver<R> resolver,
      ResolverContext context) {
    if (value == null) {
      return;
    }
    ArrayList<Object> list = new ArrayList<>(value.size());
    for (R element : value) {
      list.add(resolver.set(element, context));
    }
    top.put(key, list);
  }

  protected <R> void put(Map<Object, Object> top, String key, double value) {
    // Zero is left out for every numeric put. For example, put(top, "n", 0) adds nothing, and
    // getInteger later reads 0.
    if (value != 0) {
      top.put(key, Double.valueOf(value));
    }
  }

  protected <R> void put(Map<Object, Object> top, String key, float value) {
    if (value != 0) {
      top.put(key, Float.valueOf(value));
    }
  }

  protected <R> void put(Map<Object, Object> top, String key, int value) {
    if (value != 0) {
      top.put(key, Integer.valueOf(value));
    }
  }

  protected <R> void put(Map<Object, Object> top, String key, long value) {
    if (value != 0) {
      top.put(key, Long.valueOf(value));
    }
  }

  protected <K, V> void put(Map<Object, Object> top, String key, Map<K, V> value, IResolver<K> kres,
      IResolver<V> vres, ResolverContext context) {
    if (value == null) {
      return;
    }
    // The encoded map is a HashMap, so its entry order is not kept.
    Map<Object, Object> list = new HashMap<>(value.size());
    for (Map.Entry<K, V> entry : value.entrySet()) {
      list.put(kres.set(entry.getKey(), context), vres.set(entry.getValue(), context));
    }
    top.put(key, list);
  }

  /**
   * Fallback for single values: the key is written only when the resolver's output is non-null.
   * The collection, map and array overloads are picked first for those argument types.
   */
  protected <R> void put(Map<Object, Object> top, String key, R value, IResolver<R> resolver,
      ResolverContext context) {
    Object resolved = resolver.set(value, context);
    if (resolved != null) {
      top.put(key, resolved);
    }
  }

  /**
   * Arrays are written as an ArrayList, so they come back through getList as lists.
   */
  protected <R> void put(Map<Object, Object> top, String key, R[] value, IResolver<R> resolver,
      ResolverContext context) {
    if (value == null) {
      return;
    }
    ArrayList<Object> list = new ArrayList<>(value.length);
    for (R element : value) {
      list.add(resolver.set(element, context));
    }
    top.put(key, list);
  }

  protected void put(Map<Object, Object> top, String key, String value) {
    // Strings go through STRING_RESOLVER with a null context, and the key is left out when it
    // returns null.
    put(top, key, value, ResolverFactory.STRING_RESOLVER, null);
  }
}
