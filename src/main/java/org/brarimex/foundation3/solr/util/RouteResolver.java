/*
 * Maps any object to one of a fixed set of shard names by hashing its toString() with 32-bit
 * MurmurHash3 and finding which contiguous slice of the int range the hash falls in. newInstance
 * checks and sorts the names, then derives the slice width and remainder that find walks.
 */
package org.brarimex.foundation3.solr.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.solr.common.util.Hash;

public class RouteResolver
{

    public static RouteResolver newInstance(Collection<String> shards)
    {
        if (CollectionUtils.isEmpty(shards)){
            throw new IllegalArgumentException();
        }
        String[] values = new String[shards.size()];
        int i = 0;
        for (String val: shards) {
            if (StringUtils.isEmpty(val)) {
                throw new IllegalArgumentException();
            }
            values[i] = val;
            ++i;
        }
        // Sorting makes the mapping independent of the collection's iteration order.
        Arrays.sort(values);
        long step = 4294967295L / values.length;
        int mod = (int) (4294967295L % values.length);
        return new RouteResolver(values, step, mod);
    }

    private final String[] _values;
    private final long _step;
    private final int _mod;

    public RouteResolver(String[] values, long step, int mod){
        _values = values;
        _step = step;
        _mod = mod;
    }

    public String resolve(Object obj){
        return internalResolve(obj.toString());
    }

    public Set<String> resolveArgs(Object ... col){
        return resolveArray(col);
    }

    public Set<String> resolveArray(Object[] col){
        Set<String> result = new HashSet<String>();
        for(Object obj: col){
            result.add(internalResolve(obj.toString()));
        }
        return result;
    }

    public Set<String> resolveCollection(Collection<?> col){
        Set<String> result = new HashSet<String>();
        for(Object obj: col){
            result.add(internalResolve(obj.toString()));
        }
        return result;
    }
    
    String find(int h) {
        // walk the hash ranges upwards; the first _mod ranges are one wider
        long c = Integer.MIN_VALUE;
        for(int i = 0;; ++i){
            // When step and mod come from newInstance, the bounds add up to Integer.MIN_VALUE +
            // 4294967295 = Integer.MAX_VALUE at the last slice, so every int hash ends the loop;
            // with 2 shards, step is 2147483647 and mod is 1, so hashes up to 0 go to the first
            // name and the rest to the second.
            c += _step + (i < _mod? 1L: 0L);
            if (h <= c){
                return _values[i];
            }
        }
    }

    String internalResolve(String obj) {
        int h = Hash.murmurhash3_x86_32(obj, 0, obj.length(), 0);
        return find(h);
    }


}
