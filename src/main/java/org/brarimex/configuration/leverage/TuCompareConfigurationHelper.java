/*
 * Converts a TuCompareConfiguration to and from Commons Configuration keys. On read, three flags
 * are followed by numbered groups found by collecting the key suffixes under each prefix:
 * attribute preferences, creation and modification users, and creation and modification date
 * ranges. On save, persist clears every prefix first and then rewrites the entries numbered from
 * ".1", so the saved suffixes need not match the ones that were read. Dates are stored as UTC text
 * without separators. An open side of a range is written as no key at all, and readDates maps a
 * missing key back to that same open bound.
 */
package org.brarimex.configuration.leverage;

import static org.brarimex.tm3.api.configuration.leverage.compare.TuCompareConstants.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.tm3.api.configuration.leverage.compare.TuAttributeCompareConfiguration;
import org.brarimex.tm3.api.configuration.leverage.compare.TuCompareConfiguration;
import org.brarimex.tm3.api.configuration.leverage.compare.TuDateCompareConfiguration;
import org.brarimex.tm3.api.configuration.leverage.compare.TuUserCompareConfiguration;

/** Reads and writes the preferences that order equal-scored matches, under "penalizer.common.prefer". */
public class TuCompareConfigurationHelper {

	public static TuCompareConfiguration createTuCompareConfiguration(Configuration config) {
		TuCompareConfiguration result = new TuCompareConfiguration();
		result.setPreferCrc(ConfigurationHelper.getBooleanValue(config, TU_PREFER_CRC_PREFIX, result.isPreferCrc()));
		result.setNewerMatchesFirst(ConfigurationHelper.getBooleanValue(config, CONFIG_PENALIZER_COMMON_PREFER_NEWER,
				result.isNewerMatchesFirst()));
		result.setPrivateMatchesFirst(ConfigurationHelper.getBooleanValue(config, CONFIG_PENALIZER_COMMON_PREFER_PRIVATE,
				result.isPrivateMatchesFirst()));

		// Only suffixes found under the name prefix are visited. For a suffix such as ".2", the
		// value list and threshold are read from the keys ending in ".2", and a threshold that is
		// not set becomes 0.
		for (String ext : extensions(config, TU_ATTRIBUTE_NAME_COMPARE_PREFIX)) {
			String name = ConfigurationHelper.getStringValue(config, TU_ATTRIBUTE_NAME_COMPARE_PREFIX + ext, null);
			if (name == null) {
				continue;
			}
			TuAttributeCompareConfiguration attribute = new TuAttributeCompareConfiguration();
			attribute.setAttributeName(name);
			attribute.setAttributeValues(ConfigurationHelper.getStringList(config, TU_ATTRIBUTE_VALUE_COMPARE_PREFIX + ext,
					new ArrayList<String>()));
			attribute.setFuzzyThreshold(ConfigurationHelper.getIntValue(config, TU_ATTRIBUTE_THRESHOLD_COMPARE_PREFIX + ext, 0));
			result.getAttributesConfiguration().add(attribute);
		}

		// Creation users are read before modification users, so the shared list holds all creation
		// entries first, in key order.
		readUsers(config, TU_CREATION_USER_COMPARE_PREFIX, true, result);
		readUsers(config, TU_MODIFICATION_USER_COMPARE_PREFIX, false, result);
		readDates(config, TU_CREATION_START_DATE_COMPARE_PREFIX, TU_CREATION_END_DATE_COMPARE_PREFIX,
				TU_CREATION_INCLUDE_START_DATE_COMPARE_PREFIX, TU_CREATION_INCLUDE_END_DATE_COMPARE_PREFIX, true, result);
		readDates(config, TU_MODIFICATION_START_DATE_COMPARE_PREFIX, TU_MODIFICATION_END_DATE_COMPARE_PREFIX,
				TU_MODIFICATION_INCLUDE_START_DATE_COMPARE_PREFIX, TU_MODIFICATION_INCLUDE_END_DATE_COMPARE_PREFIX, false,
				result);
		return result;
	}

	public static void persist(TuCompareConfiguration compare, Configuration config) {
		config.setProperty(TU_PREFER_CRC_PREFIX, compare.isPreferCrc());
		config.setProperty(CONFIG_PENALIZER_COMMON_PREFER_NEWER, compare.isNewerMatchesFirst());
		config.setProperty(CONFIG_PENALIZER_COMMON_PREFER_PRIVATE, compare.isPrivateMatchesFirst());
		for (String prefix : new String[] { TU_ATTRIBUTE_NAME_COMPARE_PREFIX, TU_ATTRIBUTE_VALUE_COMPARE_PREFIX,
				TU_ATTRIBUTE_THRESHOLD_COMPARE_PREFIX, TU_CREATION_USER_COMPARE_PREFIX, TU_MODIFICATION_USER_COMPARE_PREFIX,
				TU_CREATION_START_DATE_COMPARE_PREFIX, TU_CREATION_END_DATE_COMPARE_PREFIX,
				TU_CREATION_INCLUDE_START_DATE_COMPARE_PREFIX, TU_CREATION_INCLUDE_END_DATE_COMPARE_PREFIX,
				TU_MODIFICATION_START_DATE_COMPARE_PREFIX, TU_MODIFICATION_END_DATE_COMPARE_PREFIX,
				TU_MODIFICATION_INCLUDE_START_DATE_COMPARE_PREFIX, TU_MODIFICATION_INCLUDE_END_DATE_COMPARE_PREFIX }) {
			// The bare key is cleared, and the foundation helper is then called for the keys under
			// each prefix. This clearing is what stops a save of two attributes over an earlier
			// save of four from leaving ".3" and ".4" behind to be read back.
			config.clearProperty(prefix);
			org.brarimex.foundation3.configuration.ConfigurationHelper.clearProperties(config, prefix);
		}

		int i = 0;
		for (TuAttributeCompareConfiguration attribute : listOf(compare.getAttributesConfiguration())) {
			// The pre-increment numbers entries from ".1", which matches the suffixes that
			// extensions collects on read.
			String ext = "." + ++i;
			config.setProperty(TU_ATTRIBUTE_NAME_COMPARE_PREFIX + ext, attribute.getAttributeName());
			config.setProperty(TU_ATTRIBUTE_VALUE_COMPARE_PREFIX + ext, attribute.getAttributeValues());
			config.setProperty(TU_ATTRIBUTE_THRESHOLD_COMPARE_PREFIX + ext, attribute.getFuzzyThreshold());
		}
		// Creation and modification entries share one list but have separate counters. A list
		// ordered creation, modification, creation writes the creation keys as ".1" and ".2" and
		// the modification key as ".1".
		int creation = 0, modification = 0;
		for (TuUserCompareConfiguration user : listOf(compare.getUsersConfiguration())) {
			String key = user.isCreationUser() ? TU_CREATION_USER_COMPARE_PREFIX + "." + ++creation
					: TU_MODIFICATION_USER_COMPARE_PREFIX + "." + ++modification;
			config.setProperty(key, user.getUserNames());
		}
		creation = 0;
		modification = 0;
		for (TuDateCompareConfiguration date : listOf(compare.getDatesConfiguration())) {
			boolean isCreation = date.isCreationDate();
			String ext = "." + (isCreation ? ++creation : ++modification);
			// Long.MIN_VALUE and Long.MAX_VALUE mark an open side. No key is written for it, and
			// readDates turns the missing key back into the same bound.
			if (date.getStartDate() != Long.MIN_VALUE) {
				config.setProperty((isCreation ? TU_CREATION_START_DATE_COMPARE_PREFIX : TU_MODIFICATION_START_DATE_COMPARE_PREFIX)
						+ ext, UTC.valueOfNoSeparators(new Date(date.getStartDate())));
			}
			if (date.getEndDate() != Long.MAX_VALUE) {
				config.setProperty((isCreation ? TU_CREATION_END_DATE_COMPARE_PREFIX : TU_MODIFICATION_END_DATE_COMPARE_PREFIX)
						+ ext, UTC.valueOfNoSeparators(new Date(date.getEndDate())));
			}
			// The include flags are written for every range, whether open or not.
			config.setProperty((isCreation ? TU_CREATION_INCLUDE_START_DATE_COMPARE_PREFIX
					: TU_MODIFICATION_INCLUDE_START_DATE_COMPARE_PREFIX) + ext, date.isIncludeStartDate());
			config.setProperty((isCreation ? TU_CREATION_INCLUDE_END_DATE_COMPARE_PREFIX
					: TU_MODIFICATION_INCLUDE_END_DATE_COMPARE_PREFIX) + ext, date.isIncludeEndDate());
		}
	}

	private static void readUsers(Configuration config, String prefix, boolean creation, TuCompareConfiguration result) {
		for (String ext : extensions(config, prefix)) {
			List<String> names = ConfigurationHelper.getStringList(config, prefix + ext, null);
			// A suffix with a missing or empty name list adds no user entry.
			if (names == null || names.isEmpty()) {
				continue;
			}
			TuUserCompareConfiguration user = new TuUserCompareConfiguration();
			user.setCreationUser(creation);
			user.setUserNames(names);
			result.getUsersConfiguration().add(user);
		}
	}

	/** A missing start or end leaves that side open; bounds are inclusive unless configured otherwise. */
	private static void readDates(Configuration config, String startPrefix, String endPrefix, String includeStartPrefix,
			String includeEndPrefix, boolean creation, TuCompareConfiguration result) {
		// Suffixes from start and end keys are merged, start ones first, so a range given only by
		// an end date is still read.
		List<String> exts = extensions(config, startPrefix);
		for (String ext : extensions(config, endPrefix)) {
			if (!exts.contains(ext)) {
				exts.add(ext);
			}
		}
		for (String ext : exts) {
			Date start = UTC.parseNoSeparators(ConfigurationHelper.getStringValue(config, startPrefix + ext, null));
			Date end = UTC.parseNoSeparators(ConfigurationHelper.getStringValue(config, endPrefix + ext, null));
			TuDateCompareConfiguration date = new TuDateCompareConfiguration();
			date.setCreationDate(creation);
			// A missing start date gives Long.MIN_VALUE and a missing end date gives
			// Long.MAX_VALUE. A range with only a start date therefore has no upper limit.
			date.setStartDate(start == null ? Long.MIN_VALUE : start.getTime());
			date.setEndDate(end == null ? Long.MAX_VALUE : end.getTime());
			date.setIncludeStartDate(ConfigurationHelper.getBooleanValue(config, includeStartPrefix + ext, true));
			date.setIncludeEndDate(ConfigurationHelper.getBooleanValue(config, includeEndPrefix + ext, true));
			result.getDatesConfiguration().add(date);
		}
	}

	/**
	 * The suffixes of the keys under prefix (".1", ".2", or "" for the bare key), in key order.
	 */
	@SuppressWarnings("unchecked")
	private static List<String> extensions(Configuration config, String prefix) {
		List<String> result = new ArrayList<String>();
		// Commons Configuration returns the prefix itself and the keys that continue it after a
		// dot. For a prefix p, the keys "p", "p.1" and "p.2" give "", ".1" and ".2", and repeated
		// suffixes are dropped.
		for (Iterator<String> keys = config.getKeys(prefix); keys.hasNext();) {
			String ext = StringUtils.removeStart(keys.next(), prefix);
			if (!result.contains(ext)) {
				result.add(ext);
			}
		}
		return result;
	}

	/**
	 * A null list is treated as empty, so the persist loops need no null checks.
	 */
	private static <T> List<T> listOf(List<T> list) {
		return list == null ? new ArrayList<T>() : list;
	}
}
