/*
 * Reads per-locale word lists from the segmenter properties, merged with optional user settings,
 * and turns them into the regular-expression alternations that Abbreviations and Followers
 * compile.
 */
package org.brarimex.foundation3.abbreviations;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.configuration.SystemConfigurable;

/** Reads the abbreviation and follower lists for a locale from the segmenter configuration. */
public class AbbreviationFactory extends SystemConfigurable {

	public AbbreviationFactory() {
		super("properties/segmenter/segmenter.properties");
	}

	public AbbreviationFactory(Configuration systemConfig) {
		super(systemConfig);
	}

	public Abbreviations getAbbreviations(Locale locale, Configuration userConfig) {
		return new Abbreviations(getList("abbreviations", locale, userConfig));
	}

	public Followers getFollowers(Locale locale, Configuration userConfig) {
		return new Followers(getList("followers", locale, userConfig));
	}

	public Followers getBreakingFollowers(Locale locale, Configuration userConfig) {
		return new Followers(getList("breakingFollowers", locale, userConfig));
	}

	private String[] getList(String key, Locale locale, Configuration userConfig) {
		Configuration config = mergeConfigs(userConfig);
		String code = locale.getCode();
		// Most specific key first: for "en-US" and "abbreviations" it tries abbreviations.en-US,
		// abbreviations.en_US, abbreviations.en, then plain abbreviations. The first non-empty
		// list wins; null means none, which leaves the regexp null.
		for (String suffix : new String[] { "." + code, "." + code.replace('-', '_'), "." + locale.getLanguage(), "" }) {
			String[] result = config.getStringArray(key + suffix);
			// A key set to nothing yields one empty string, which counts as missing, so the search
			// falls through to the next key.
			if (result.length > 0 && !(result.length == 1 && StringUtils.isEmpty(result[0]))) {
				return result;
			}
		}
		return null;
	}

	/** The quoted non-blank words joined with "|", longest first; null when none. */
	static String alternatives(String[] words, boolean dotted) {
		List<String> list = new ArrayList<String>();
		if (words != null) {
			for (String word : words) {
				word = StringUtils.trim(word);
				if (StringUtils.isEmpty(word)) {
					continue;
				}
				// In dotted mode "Mr" and "Mr." both become "Mr.", so the dot may be left out in
				// the properties.
				if (dotted && !word.endsWith(".")) {
					word += ".";
				}
				list.add(word);
			}
		}
		if (list.isEmpty()) {
			return null;
		}
		// Longest first, so the alternation tries a longer word before a shorter one it starts
		// with.
		list.sort((a, b) -> b.length() - a.length());
		StringBuilder result = new StringBuilder();
		for (String word : list) {
			if (result.length() > 0) {
				result.append('|');
			}
			// Quoting makes each '.' and any other regex character match literally.
			result.append(Pattern.quote(word));
		}
		return result.toString();
	}
}
