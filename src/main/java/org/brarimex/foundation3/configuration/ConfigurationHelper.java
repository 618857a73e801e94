/*
 * Provides static helpers over Commons Configuration for locale-aware array lookups, lists with
 * blank entries removed, clearing and indexing keys under a prefix, and joining arrays into a
 * string. Entries can be switched off through a companion key ending in ENABLED_SUFFIX. The
 * methods share no state except that constant.
 */
package org.brarimex.foundation3.configuration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;

public class ConfigurationHelper {

	public static final String ENABLED_SUFFIX = ".enabled";

	public static String[] getStringArray(Configuration config, String key, Locale locale) {

		// Lookup falls back from the key suffixed with the full locale string, to the key suffixed
		// with its language, to the bare key. A result counts as missing when it is empty or holds
		// a single empty string.
		String[] result = config.getStringArray(key + "." + locale.toString());

		if (ArrayUtils.isEmpty(result) || (result.length == 1) && StringUtils.isEmpty(result[0])) {

			result = config.getStringArray(key + "." + locale.getLanguage());
		}

		if (ArrayUtils.isEmpty(result) || (result.length == 1) && StringUtils.isEmpty(result[0])) {

			result = config.getStringArray(key);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
    public static List<String> getList(Configuration config, String key, List<String> defaultIfNull) {

		// Blank entries are removed from the end backwards, so each removal does not shift indices
		// that are still to be visited. A list that ends up empty, for example ["", " "], yields
		// defaultIfNull.
		List<String> result = config.getList(key, null);

		if (result != null) {

			for (int i = result.size() - 1; i >= 0; i--) {

				if (StringUtils.isBlank(result.get(i))) {

					result.remove(i);
				}
			}
		}

		if (CollectionUtils.isEmpty(result)) {

			result = defaultIfNull;
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public static void clearProperties( Configuration config, String prefix) {
		
		// Matching keys are collected before anything is cleared, so the configuration is not
		// changed while its key iterator is still in use. The key equal to the prefix itself is
		// kept.
		List<String> temp = new ArrayList<String>();
		
		for( Iterator<String> keys = config.getKeys(prefix); keys.hasNext(); ) {
			
			String key = keys.next();
			
			if( !prefix.equals(key)) {
				
				temp.add(key);
			}
		}
		
		for( int i = 0, max = temp.size(); i < max; i++) {
			
			config.clearProperty(temp.get(i));
		}
	}
	
	public static int getFreeIndexForIndexedKey( Configuration config, String baseKey) {
		
		// Indexes start at 1 and the scan stops at the first gap. With base.1 and base.2 set the
		// result is 3, and with only base.2 set the result is 1.
		int result = 1;
		
		while( config.getProperty(baseKey + "." + result) != null) {
			
			result++;
		}
		
		return result;
	}
	
	public static String getStringArrayAsString( Configuration config, String key, String defaultValue) {
		
		String[] values = config.getStringArray(key);
		
		if( values != null && values.length > 0) {

			// Values are joined with commas and no spaces. An empty array yields defaultValue.
			StringBuffer result = new StringBuffer();
			
			for( int i = 0, max = values.length; i < max; i++) {
				
				String value = values[i];
				
				result.append(value);
				
				if( i < (max - 1)) {
					
					result.append(",");
				}
			}
			return result.toString();
		}
		
		return defaultValue;
	}

	public static List<String> getEnabledKeys(Configuration config, String prefix) {
	    
		ArrayList<String> result = new ArrayList<String>();
		
		// The first pass collects keys that do not end in the suffix. The second pass drops each
		// key whose companion flag is false. A missing flag counts as enabled.
		for( Iterator<String> regexpKeys = config.getKeys(prefix); regexpKeys.hasNext(); ) {
			
			String key = regexpKeys.next();

            if (!key.endsWith(ENABLED_SUFFIX)) {

                result.add(key);
            }
		}
		
		for( int i = result.size() - 1; i >= 0; i--) {
			
			String key = result.get(i);
			
            if (!config.getBoolean(key + ENABLED_SUFFIX, true)) {

                result.remove(i);
            }
		}
		
		return result;
	}	
}
