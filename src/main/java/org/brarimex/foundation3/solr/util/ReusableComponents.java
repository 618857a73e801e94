/*
 * Keeps one set of three lazily created helper components per thread and hands the same objects
 * out on later calls. instance() fetches or creates the thread's cache and resets each component
 * used since the last close(). The accessors create a component on first use and set its bit in
 * _mask. close() closes the marked components and clears the mask, so a following instance()
 * resets nothing. The objects stay in the array after close() and are reused; clear() drops the
 * whole cache for the current thread.
 */
package org.brarimex.foundation3.solr.util;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.brarimex.foundation3.solr.IReusable;

public class ReusableComponents implements Closeable
{

    private static final int                      SIZE         = 3;
    private static final int                      BUILDER_ID   = 0;
    private static final int                      ITERATOR_ID  = 1;
    private static final int                      FORMATTER_ID = 2;

    private static final ThreadLocal<ReusableComponents>  THREAD_LOCAL = new ThreadLocal<ReusableComponents>();
    
    /**
     * Factories indexed by component id; _components and the bits of _mask use the same index.
     */
    private static final List<Supplier<Object>> BUILDERS     = new ArrayList<Supplier<Object>>(SIZE);

    public static void clear()
    {
        THREAD_LOCAL.remove();
    }

    public static ReusableComponents instance()
    {
        ReusableComponents cache = THREAD_LOCAL.get();
        if (cache == null)
        {
            cache = new ReusableComponents();
            THREAD_LOCAL.set(cache);
        }
        cache.init();
        return cache;
    }

    static
    {
        // List.add(index, element) accepts an index only up to the list's current size, so these
        // calls must run in id order 0, 1, 2.
        BUILDERS.add(BUILDER_ID, () -> FieldUtils.newBuilder());
        BUILDERS.add(ITERATOR_ID, () -> FieldUtils.newIterator());
        BUILDERS.add(FORMATTER_ID, () -> FieldUtils.newTextFormatter());
    }

    /**
     * Bit i set means component i was handed out since the last close(); for example builder()
     * then iterator() gives 1 | 2 = 3.
     */
    private int _mask = 0;

    private final Object[] _components;

    private ReusableComponents()
    {
        // cannot instantiate directly
        // use instance() instead
        _components = new Object[SIZE];
    }

    public FieldNameBuilder builder()
    {
        return (FieldNameBuilder) get(BUILDER_ID);
    }

    @Override
    public void close()
    {
        if (_mask != 0)
        {
            for (int i = 0; i < SIZE; i++)
            {
                if ((_mask & (1 << i)) != 0)
                {
                    ((IReusable) _components[i]).close();
                }
            }
            _mask = 0;
        }
    }

    public TextFormatter formatter()
    {
        return (TextFormatter) get(FORMATTER_ID);
    }

    public FieldNameIterator iterator()
    {
        return (FieldNameIterator) get(ITERATOR_ID);
    }

    /**
     * Creates the component through its factory on first request only, then marks it as in use so
     * init() and close() will act on it.
     */
    Object get(int id)
    {
        if (_components[id] == null)
        {
            _components[id] = BUILDERS.get(id).get();
        }
        _mask |= 1 << id;
        return _components[id];
    }

    void init()
    {
        if (_mask != 0)
        {
            for (int i = 0; i < SIZE; i++)
            {
                if ((_mask & (1 << i)) != 0)
                {
                    ((IReusable) _components[i]).reset();
                }
            }
        }
    }

}
