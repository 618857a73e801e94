/*
 * Holds segmentation settings as a mutable bean in which each field has a plain getter and setter,
 * with no validation, locking or derived values, so callers are responsible for keeping fields
 * consistent with one another. The three map fields start as empty HashMaps and the string and
 * array fields start as null. Every boolean starts false except the first numbered rule flag,
 * which starts true. Getters return the stored references and setters keep the arguments they are
 * given, so a map or array passed in or handed out stays shared with the caller.
 */
package org.brarimex.tm3.api.configuration.segmenter;

import java.util.HashMap;
import java.util.Map;

public class SegmenterConfiguration {

	/**
	 * Maps a string to an array of strings. Like the other two maps, it starts empty and is
	 * returned by reference, so edits made through the getter change this configuration.
	 */
	private Map<String, String[]> _abbreviations;

	private boolean _alwaysBrakeOnColon = false;

	/**
	 * Null means unset, and the same holds for every string field, so readers must handle null.
	 */
	private String _breakIteratorSentenceStrategy = null;

	private String _breakIteratorSentenceStrategySrxRules = null;

	private String _breakIteratorWordStrategy = null;

	private Map<String, String[]> _breakingFollowers;

	private boolean _defaultBrSegmenter = false;

	private String _defaultSimplifier = null;

	private String _defaultStrategy = null;

	private boolean _firstSegmentOnly = false;

	private Map<String, String[]> _followers;

	private boolean _forceResegmentation = false;

	private boolean _normalizeWhitespace = false;

	/**
	 * Stays null until set, so code that iterates it must check for null first; an empty array and
	 * null are different states here.
	 */
	private String[] _normalizeWhitespaceExceptions = null;

	private boolean _paragraphSegmenter = false;

	private boolean _prohibitAutomaticConfiguration = false;

	private boolean _simplifyNoesp = false;

	private boolean _simplifyStrict = false;

	private boolean _tradosIteratorDebug = false;

	private String[] _tradosIteratorEsps = null;

	/**
	 * The only boolean that defaults to true. Rules 2 and 3 start false, so a fresh instance
	 * reports rule 1 enabled and the other two disabled.
	 */
	private boolean _tradosRule1Enabled = true;

	private boolean _tradosRule2Enabled = false;

	private boolean _tradosRule3Enabled = false;

	/**
	 * Creating the three maps here means the map getters never return null on a new instance; only
	 * a setter that later stores null can make them do so.
	 */
	public SegmenterConfiguration() {
		_followers = new HashMap<String, String[]>();
		_breakingFollowers = new HashMap<String, String[]>();
		_abbreviations = new HashMap<String, String[]>();
	}

	/**
	 * Returns the live map, not a copy, so adding or removing entries through it changes what
	 * later callers see.
	 */
	public Map<String, String[]> getAbbreviations() {
		return _abbreviations;
	}

	public String getBreakIteratorSentenceStrategy() {
		return _breakIteratorSentenceStrategy;
	}

	public String getBreakIteratorSentenceStrategySrxRules() {
		return _breakIteratorSentenceStrategySrxRules;
	}

	public String getBreakIteratorWordStrategy() {
		return _breakIteratorWordStrategy;
	}

	public Map<String, String[]> getBreakingFollowers() {
		return _breakingFollowers;
	}

	public String getDefaultSimplifier() {
		return _defaultSimplifier;
	}

	public String getDefaultStrategy() {
		return _defaultStrategy;
	}

	public Map<String, String[]> getFollowers() {
		return _followers;
	}

	/**
	 * Returns the stored array itself, so writing to its elements changes this configuration.
	 */
	public String[] getNormalizeWhitespaceExceptions() {
		return _normalizeWhitespaceExceptions;
	}

	public String[] getTradosIteratorEsps() {
		return _tradosIteratorEsps;
	}

	public boolean isAlwaysBrakeOnColon() {
		return _alwaysBrakeOnColon;
	}

	public boolean isDefaultBrSegmenter() {
		return _defaultBrSegmenter;
	}

	public boolean isFirstSegmentOnly() {
		return _firstSegmentOnly;
	}

	public boolean isForceResegmentation() {
		return _forceResegmentation;
	}

	public boolean isNormalizeWhitespace() {
		return _normalizeWhitespace;
	}

	public boolean isParagraphSegmenter() {
		return _paragraphSegmenter;
	}

	public boolean isProhibitAutomaticConfiguration() {
		return _prohibitAutomaticConfiguration;
	}

	public boolean isSimplifyNoesp() {
		return _simplifyNoesp;
	}

	public boolean isSimplifyStrict() {
		return _simplifyStrict;
	}

	public boolean isTradosIteratorDebug() {
		return _tradosIteratorDebug;
	}

	public boolean isTradosRule1Enabled() {
		return _tradosRule1Enabled;
	}

	public boolean isTradosRule2Enabled() {
		return _tradosRule2Enabled;
	}

	public boolean isTradosRule3Enabled() {
		return _tradosRule3Enabled;
	}

	/**
	 * Replaces the map reference outright: earlier entries are dropped, the caller's map is kept
	 * without copying, and null is accepted, after which getAbbreviations returns null.
	 */
	public void setAbbreviations(Map<String, String[]> abbreviations) {
		_abbreviations = abbreviations;
	}

	public void setAlwaysBrakeOnColon(boolean alwaysBrakeOnColon) {
		_alwaysBrakeOnColon = alwaysBrakeOnColon;
	}

	public void setBreakIteratorSentenceStrategy(String breakIteratorSentenceStrategy) {
		_breakIteratorSentenceStrategy = breakIteratorSentenceStrategy;
	}

	public void setBreakIteratorSentenceStrategySrxRules(String breakIteratorSentenceStrategySrxRules) {
		_breakIteratorSentenceStrategySrxRules = breakIteratorSentenceStrategySrxRules;
	}

	public void setBreakIteratorWordStrategy(String breakIteratorWordStrategy) {
		_breakIteratorWordStrategy = breakIteratorWordStrategy;
	}

	public void setBreakingFollowers(Map<String, String[]> breakingFollowers) {
		_breakingFollowers = breakingFollowers;
	}

	public void setDefaultBrSegmenter(boolean defaultBrSegmenter) {
		_defaultBrSegmenter = defaultBrSegmenter;
	}

	public void setDefaultSimplifier(String defaultSimplifier) {
		_defaultSimplifier = defaultSimplifier;
	}

	public void setDefaultStrategy(String defaultStrategy) {
		_defaultStrategy = defaultStrategy;
	}

	public void setFirstSegmentOnly(boolean firstSegmentOnly) {
		_firstSegmentOnly = firstSegmentOnly;
	}

	public void setFollowers(Map<String, String[]> followers) {
		_followers = followers;
	}

	public void setForceResegmentation(boolean forceResegmentation) {
		_forceResegmentation = forceResegmentation;
	}

	public void setNormalizeWhitespace(boolean normalizeWhitespace) {
		_normalizeWhitespace = normalizeWhitespace;
	}

	public void setNormalizeWhitespaceExceptions(String[] normalizeWhitespaceExceptions) {
		_normalizeWhitespaceExceptions = normalizeWhitespaceExceptions;
	}

	public void setParagraphSegmenter(boolean paragraphSegmenter) {
		_paragraphSegmenter = paragraphSegmenter;
	}

	public void setProhibitAutomaticConfiguration(boolean prohibitAutomaticConfiguration) {
		_prohibitAutomaticConfiguration = prohibitAutomaticConfiguration;
	}

	public void setSimplifyNoesp(boolean simplifyNoesp) {
		_simplifyNoesp = simplifyNoesp;
	}

	public void setSimplifyStrict(boolean simplifyStrict) {
		_simplifyStrict = simplifyStrict;
	}

	public void setTradosIteratorDebug(boolean tradosIteratorDebug) {
		_tradosIteratorDebug = tradosIteratorDebug;
	}

	public void setTradosIteratorEsps(String[] tradosIteratorEsps) {
		_tradosIteratorEsps = tradosIteratorEsps;
	}

	public void setTradosRule1Enabled(boolean tradosRule1Enabled) {
		_tradosRule1Enabled = tradosRule1Enabled;
	}

	public void setTradosRule2Enabled(boolean tradosRule2Enabled) {
		_tradosRule2Enabled = tradosRule2Enabled;
	}

	public void setTradosRule3Enabled(boolean tradosRule3Enabled) {
		_tradosRule3Enabled = tradosRule3Enabled;
	}

}
