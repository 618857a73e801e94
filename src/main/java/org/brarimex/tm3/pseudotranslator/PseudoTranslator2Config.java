/*
 * Holds the settings for pseudo-translation markers: the strings wrapped around a segment (a
 * forced pair, optional fuzzy and no-match overrides, and a pool of padding characters) and a
 * table of length-based expansion rules. The Configuration constructor overrides the field
 * defaults key by key. It parses expansion rules from every key under the expansion prefix and
 * falls back to the built-in table when none are present. getPrefixExpansion and
 * getSuffixExpansion read the fields at call time: they find the first rule whose range holds the
 * text length, choose the marker by match kind, and append or prepend a leading slice of the
 * padding pool sized by that rule.
 */
package org.brarimex.tm3.pseudotranslator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.exception.InvalidArgumentException;

public class PseudoTranslator2Config {
	private boolean addSegmentCount = false;

	private boolean excludeExactMatches = false;

	/**
	 * Used unless the segment is a no-match or fuzzy match and the matching override below is
	 * non-empty.
	 */
	private String forcedPrefixCharacters = "[";

	private String forcedSuffixCharacters = "]";

	/**
	 * An empty value means fuzzy matches fall back to the forced prefix.
	 */
	private String fuzzyPrefixCharacters = "";

	private String fuzzySuffixCharacters = "";

	private String nomatchPrefixCharacters = "";

	private String nomatchSuffixCharacters = "";

	/**
	 * Padding pool: expansions take a leading substring of it, so padding can never be longer than
	 * this string.
	 */
	private String expandablePrefixCharacters = "";

	private String expandableSuffixCharacters = "";

	public static final String CONFIG_ADD_SEGMENT_COUNT = "pseudotranslator2.text.addSegmentCount";

	public static final String CONFIG_PREFIX_EXCLUDE_EXACTS = "pseudotranslator2.excludeExactMatches";

	public static final String CONFIG_PREFIX_FORCED_CHARACTERS = "pseudotranslator2.prefix.forcedCharacters";

	public static final String CONFIG_SUFFIX_FORCED_CHARACTERS = "pseudotranslator2.suffix.forcedCharacters";

	public static final String CONFIG_PREFIX_FORCED_FUZZY_CHARACTERS = "pseudotranslator2.prefix.forcedFuzzyCharacters";

	public static final String CONFIG_SUFFIX_FORCED_FUZZY_CHARACTERS = "pseudotranslator2.suffix.forcedFuzzyCharacters";

	public static final String CONFIG_PREFIX_FORCED_NOMATCH_CHARACTERS = "pseudotranslator2.prefix.forcedNomatchCharacters";

	public static final String CONFIG_SUFFIX_FORCED_NOMATCH_CHARACTERS = "pseudotranslator2.suffix.forcedNomatchCharacters";

	public static final String CONFIG_PREFIX_EXPANDABLE_CHARACTERS = "pseudotranslator2.prefix.expandableCharacters";

	public static final String CONFIG_SUFFIX_EXPANDABLE_CHARACTERS = "pseudotranslator2.suffix.expandableCharacters";

	public static final String CONFIG_EXPANSIONRULE = "pseudotranslator2.text.expansion";

	/**
	 * Covers text lengths from min to max inclusive. When expansionPercentage is positive it wins
	 * over expansionCount; when neither is positive, a matching rule yields an empty string with
	 * no marker at all.
	 */
	public static class ExpansionRule {
		public int min;

		public int max;

		public int expansionPercentage;

		public int expansionCount;

		public ExpansionRule(int min, int max, int expansionPercentage, int expansionCount) {
			super();
			this.min = min;
			this.max = max;
			this.expansionPercentage = expansionPercentage;
			this.expansionCount = expansionCount;
		}
	}

	/**
	 * Order matters because lookups stop at the first rule whose range contains the length. Both
	 * constructors assign it, and the setter refuses null.
	 */
	private List<ExpansionRule> expansionRules;

	public PseudoTranslator2Config() {
		expansionRules = getEMCExpansionRules();
	}

	/**
	 * A null config gives the same state as the no-argument constructor; otherwise each lookup
	 * uses the current field value as its default.
	 */
	public PseudoTranslator2Config(Configuration config) {
		if (config == null) {
			expansionRules = getEMCExpansionRules();
			return;
		}

		this.addSegmentCount = config.getBoolean(CONFIG_ADD_SEGMENT_COUNT, addSegmentCount);
		this.excludeExactMatches = config.getBoolean(CONFIG_PREFIX_EXCLUDE_EXACTS, excludeExactMatches);

		forcedPrefixCharacters = config.getString(CONFIG_PREFIX_FORCED_CHARACTERS, forcedPrefixCharacters);
		forcedSuffixCharacters = config.getString(CONFIG_SUFFIX_FORCED_CHARACTERS, forcedSuffixCharacters);

		fuzzyPrefixCharacters = config.getString(CONFIG_PREFIX_FORCED_FUZZY_CHARACTERS, fuzzyPrefixCharacters);
		fuzzySuffixCharacters = config.getString(CONFIG_SUFFIX_FORCED_FUZZY_CHARACTERS, fuzzySuffixCharacters);

		nomatchPrefixCharacters = config.getString(CONFIG_PREFIX_FORCED_NOMATCH_CHARACTERS, nomatchPrefixCharacters);
		nomatchSuffixCharacters = config.getString(CONFIG_SUFFIX_FORCED_NOMATCH_CHARACTERS, nomatchSuffixCharacters);

		expandablePrefixCharacters = config.getString(CONFIG_PREFIX_EXPANDABLE_CHARACTERS, expandablePrefixCharacters);
		expandableSuffixCharacters = config.getString(CONFIG_SUFFIX_EXPANDABLE_CHARACTERS, expandableSuffixCharacters);

		List<ExpansionRule> tempRules = new ArrayList<ExpansionRule>();
		// Every key starting with the expansion prefix counts as one rule, and each value has the
		// form min;max;amount, for example "1;10;50%".
		Iterator<String> keys = config.getKeys(CONFIG_EXPANSIONRULE);
		while (keys.hasNext()) {
			String value = config.getString(keys.next());
			String[] values = value.split(";");
			try {
				// parseUnsignedInt rejects a leading minus sign, so negative bounds fail here and
				// are reported as an invalid rule.
				int min = Integer.parseUnsignedInt(values[0].trim());
				int max = Integer.parseUnsignedInt(values[1].trim());
				int expPercentage = 0;
				int expConst = 0;
				String temp = values[2].trim();
				// "50%" gives percentage 50 and count 0, while "5" gives count 5 and percentage 0;
				// a negative amount parses but is later ignored by the positive checks.
				if (temp.endsWith("%")) {
					expPercentage = Integer.parseInt(temp.substring(0, temp.length() - 1));
				} else {
					expConst = Integer.parseInt(temp);
				}
				tempRules.add(new ExpansionRule(min, max, expPercentage, expConst));
			} catch (InvalidArgumentException ex) {
				throw ex;
			} catch (Throwable ex) {
				// Turns parse errors and missing fields (for example "1;10", where values[2] is
				// out of bounds) into one InvalidArgumentException that shows the expected format.
				throw new InvalidArgumentException(
						"Invalid expansion rule: `" + value + "'. Format is '1;10;50%' or '1;10;5'.");
			}
		}
		if (tempRules.isEmpty()) {
			expansionRules = getEMCExpansionRules();
		} else {
			expansionRules = tempRules;
		}
	}

	/**
	 * Default table: lengths 1-5 get 200%, 6-10 get 100%, 11-20 get 50%, and 21 or more get 30%.
	 * Each call builds a new list, and length 0 matches none of these rules.
	 */
	public static List<ExpansionRule> getEMCExpansionRules() {
		ArrayList<ExpansionRule> result = new ArrayList<ExpansionRule>();
		result.add(new ExpansionRule(1, 5, 200, 0));
		result.add(new ExpansionRule(6, 10, 100, 0));
		result.add(new ExpansionRule(11, 20, 50, 0));
		result.add(new ExpansionRule(21, Integer.MAX_VALUE, 30, 0));
		return result;
	}

	/**
	 * Worked example with the default rules: a text of length 8 matches 6-10 at 100%, so expansion
	 * is 8 and the prefix takes (8+1)/2 = 4 padding characters after the marker. The suffix does
	 * the same, so each side gets the rounded-up half.
	 */
	public String getPrefixExpansion(String fulltext, boolean isNoMatch, boolean isFuzzyMatch) {
		int textLen = fulltext.length();
		for (int i = 0, max = expansionRules.size(); i < max; i++) {
			ExpansionRule rule = expansionRules.get(i);
			if (rule.min <= textLen && textLen <= rule.max) {
				String forcedPrefix = forcedPrefixCharacters;
				// No-match takes precedence over fuzzy when both flags are set.
				if (isNoMatch && StringUtils.isNotEmpty(nomatchPrefixCharacters)) {
					forcedPrefix = nomatchPrefixCharacters;
				} else if (isFuzzyMatch && StringUtils.isNotEmpty(fuzzyPrefixCharacters)) {
					forcedPrefix = fuzzyPrefixCharacters;
				}

				if (rule.expansionPercentage > 0) {
					// The cast truncates: length 25 at 30% gives 7.5, which becomes 7, so each
					// side gets (7+1)/2 = 4 characters.
					int expansion = (int) ((double) textLen * ((double) rule.expansionPercentage / (double) 100));
					String prefix = this.expandablePrefixCharacters;
					return forcedPrefix + prefix.substring(0, Math.min(prefix.length(), (expansion + 1) / 2));
				} else if (rule.expansionCount > 0) {
					int expansion = rule.expansionCount;
					String prefix = this.expandablePrefixCharacters;
					return forcedPrefix + prefix.substring(0, Math.min(prefix.length(), expansion));
				}
				return "";
			}
		}
		// No rule covers the length, for example empty text with the default table.
		return "";
	}

	public String getSuffixExpansion(String fulltext, boolean isNoMatch, boolean isFuzzyMatch) {
		int textLen = fulltext.length();
		for (int i = 0, max = expansionRules.size(); i < max; i++) {
			ExpansionRule rule = expansionRules.get(i);
			if (rule.min <= textLen && textLen <= rule.max) {
				String forcedSuffix = forcedSuffixCharacters;
				if (isNoMatch && StringUtils.isNotEmpty(nomatchSuffixCharacters)) {
					forcedSuffix = nomatchSuffixCharacters;
				} else if (isFuzzyMatch && StringUtils.isNotEmpty(fuzzySuffixCharacters)) {
					forcedSuffix = fuzzySuffixCharacters;
				}

				if (rule.expansionPercentage > 0) {
					int expansion = (int) ((double) textLen * ((double) rule.expansionPercentage / (double) 100));
					String suffix = this.expandableSuffixCharacters;
					return suffix.substring(0, Math.min(suffix.length(), (expansion + 1) / 2)) + forcedSuffix;
				} else if (rule.expansionCount > 0) {
					int expansion = rule.expansionCount;
					String suffix = this.expandableSuffixCharacters;
					return suffix.substring(0, Math.min(suffix.length(), expansion)) + forcedSuffix;
				}
				return "";
			}
		}
		return "";
	}

	public String getForcedPrefixCharacters() {
		// These four getters turn null into an empty string; the fuzzy and no-match getters below
		// return the field as it is.
		return StringUtils.defaultString(forcedPrefixCharacters, "");
	}

	public String getExpandablePrefixCharacters() {
		return StringUtils.defaultString(expandablePrefixCharacters, "");
	}

	public String getForcedSuffixCharacters() {
		return StringUtils.defaultString(forcedSuffixCharacters, "");
	}

	public String getExpandableSuffixCharacters() {
		return StringUtils.defaultString(expandableSuffixCharacters, "");
	}

	public List<ExpansionRule> getExpansionRules() {
		// Returns the live list, so changes to it affect later expansion lookups.
		return expansionRules;
	}

	public void setForcedPrefixCharacters(String forcedPrefixCharacters) {
		this.forcedPrefixCharacters = forcedPrefixCharacters;
	}

	public void setExpandablePrefixCharacters(String expandablePrefixCharacters) {
		this.expandablePrefixCharacters = expandablePrefixCharacters;
	}

	public void setForcedSuffixCharacters(String forcedSuffixCharacters) {
		this.forcedSuffixCharacters = forcedSuffixCharacters;
	}

	public void setExpandableSuffixCharacters(String expandableSuffixCharacters) {
		this.expandableSuffixCharacters = expandableSuffixCharacters;
	}

	public void setExpansionRules(List<ExpansionRule> rules) {
		if (rules == null) {
			throw new InvalidArgumentException("Expansion rules cannot be null");
		}
		// An empty list is accepted; with it, both expansion methods always return an empty
		// string.
		this.expansionRules = rules;
	}

	public String getFuzzyPrefixCharacters() {
		return fuzzyPrefixCharacters;
	}

	public void setFuzzyPrefixCharacters(String fuzzyPrefixCharacters) {
		this.fuzzyPrefixCharacters = fuzzyPrefixCharacters;
	}

	public String getFuzzySuffixCharacters() {
		return fuzzySuffixCharacters;
	}

	public void setFuzzySuffixCharacters(String fuzzySuffixCharacters) {
		this.fuzzySuffixCharacters = fuzzySuffixCharacters;
	}

	public String getNomatchPrefixCharacters() {
		return nomatchPrefixCharacters;
	}

	public void setNomatchPrefixCharacters(String nomatchPrefixCharacters) {
		this.nomatchPrefixCharacters = nomatchPrefixCharacters;
	}

	public String getNomatchSuffixCharacters() {
		return nomatchSuffixCharacters;
	}

	public void setNomatchSuffixCharacters(String nomatchSuffixCharacters) {
		this.nomatchSuffixCharacters = nomatchSuffixCharacters;
	}

	// Exact Matches
	public boolean isExcludeExactMatches() {
		return excludeExactMatches;
	}

	public void setExcludeExactMatches(boolean flag) {
		this.excludeExactMatches = flag;
	}

	// Add count
	public boolean isAddSegmentCount() {
		return addSegmentCount;
	}

	public void setAddSegmentCount(boolean flag) {
		this.addSegmentCount = flag;
	}

}
