/*
 * Bounded, synchronized map from a word to its suggestion list. Once more than cacheSize entries
 * are held, the entry inserted earliest is dropped.
 */
package org.brarimex.tm3.spellcheck;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpellCheckCache {

    private static final Log LOG = LogFactory.getLog(SpellCheckCache.class);

    private final Map<String, List<String>> _spellcheckSuggestionsCache;

    public SpellCheckCache(final int cacheSize) {
        _spellcheckSuggestionsCache = Collections.synchronizedMap(new LinkedHashMap<String, List<String>>() {

            private static final long serialVersionUID = -4468567510914643741L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, List<String>> eldest) {
                // Runs after each put. The map keeps insertion order, so reading an entry does not
                // protect it from eviction. With cacheSize 2, a third new word evicts the first
                // one; with cacheSize 0, the new entry is evicted at once.
                return size() > cacheSize;
            }
        });
        LOG.info(String.format("SpellCheck cache initialized. Cache size %s", cacheSize));
    }

    public List<String> getSuggestionsFromCache(String word) {
        // Null means a miss, since null lists are refused on insert.
        return _spellcheckSuggestionsCache.get(word);
    }

    public void cacheSuggestions(String word, List<String> suggestions) throws IllegalArgumentException {
        if (suggestions == null) {
            throw new IllegalArgumentException("Cannot add null value to the cache.");
        }
        // Caching a word again replaces its list but does not change its insertion position.
        _spellcheckSuggestionsCache.put(word, suggestions);
    }
}
