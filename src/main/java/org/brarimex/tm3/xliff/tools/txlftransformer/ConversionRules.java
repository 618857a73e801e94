/*
 * Reads transformation settings from an Apache Commons Configuration into flags, strings and
 * lookup maps, which the rest of the tool reads through the getters. Call setConfiguration before
 * using any getter: until then the maps are empty and the string fields are null. The maps are
 * final and never cleared, so a second call to setConfiguration adds its entries to those already
 * loaded instead of replacing them.
 */
package org.brarimex.tm3.xliff.tools.txlftransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;

public class ConversionRules {

	/**
	 * Key prefix. The part of each key after the prefix and its dot is the value to replace, and
	 * the property value is its replacement.
	 */
	private static final String STATE_VALUE_REMAP = "stateValueRemapping";

	private static final String STATE_QUALIFIER_VALUE_REMAP = "stateQualifierValueRemapping";

	private static final String STATE_VALUE_REMAP_MT = "mapStateValueToMT";

	private static final String DO_NOT_TRANSLATE = "setTranslateNo";

	/**
	 * Each property under this prefix holds a "qualifier:state" pair. It is read only when
	 * DO_NOT_TRANSLATE is enabled.
	 */
	private static final String DO_NOT_TRANSLATE_MAPPING = "setTranslateNo.stateQualifierAndStateValues";

	private static final String TRANSLATION_LOCKED = "setLockedAsTranslateNo";

	private static final String INCLUDE_SCORE_VALUE = "setScoreValueInTransUnit";

	private static final String CONTEXT_SCORE = "setContextScore";

	private static final String SCORE_ATTRIBUTE = "setScoreAttribute";

	// Attribute extraction config (notes and context)
	private static final String EXTRACT_ATTRIBUTES_AS_NOTES = "setAttributeAsNotes";
	private static final String EXTRACT_NOTES_FROM_FILE = EXTRACT_ATTRIBUTES_AS_NOTES + ".attributesFromFile";
	private static final String EXTRACT_NOTES_FROM_GROUP_USER_ATTRIBUTES = EXTRACT_ATTRIBUTES_AS_NOTES
			+ ".attributesFromGroupUserAttributes";
	private static final String EXTRACT_NOTES_FROM_GROUP = EXTRACT_ATTRIBUTES_AS_NOTES + ".attributesFromGroup";
	private static final String EXTRACT_NOTES_FROM_TRANS_UNIT = EXTRACT_ATTRIBUTES_AS_NOTES
			+ ".attributesFromTransUnit";
	private static final String EXTRACT_NOTES_FROM_TARGET = EXTRACT_ATTRIBUTES_AS_NOTES + ".attributesFromTarget";

	private static final String EXTRACT_ATTRIBUTES_AS_CONTEXT = "setAttributeAsContext";
	private static final String EXTRACT_CONTEXT_FROM_FILE = EXTRACT_ATTRIBUTES_AS_CONTEXT + ".attributesFromFile";
	private static final String EXTRACT_CONTEXT_FROM_GROUP_USER_ATTRIBUTES = EXTRACT_ATTRIBUTES_AS_CONTEXT
			+ ".attributesFromGroupUserAttributes";
	private static final String EXTRACT_CONTEXT_FROM_GROUP = EXTRACT_ATTRIBUTES_AS_CONTEXT + ".attributesFromGroup";
	private static final String EXTRACT_CONTEXT_FROM_TRANS_UNIT = EXTRACT_ATTRIBUTES_AS_CONTEXT
			+ ".attributesFromTransUnit";
	private static final String EXTRACT_CONTEXT_FROM_TARGET = EXTRACT_ATTRIBUTES_AS_CONTEXT
			+ ".attributesFromTarget";
	private static final String LOCALE_RECODE = "localeRecode";

	private static final String XLIFF_IDENTIFIER = "xlfIdentifier";

	/**
	 * Set from DO_NOT_TRANSLATE, which defaults to true. When it is disabled, translationLocked
	 * stays false and doNotTranslateMap stays empty.
	 */
	private boolean doNotTranslate;
	private boolean setScoreInTransUnit;
	private boolean translationLocked;
	private String contextScore;
	private String scoreAttribute;
	/**
	 * Boxed, but setConfiguration always assigns it, with a default of false.
	 */
	private Boolean mtStateValue;
	private String xlfIdentifier;

	private final Map<String, String> stateValueMap = new HashMap<>();
	private final Map<String, String> stateQualifierMap = new HashMap<>();
	private final Map<String, String> localeRecodeMap = new HashMap<>();
	private final Map<String, List<String>> doNotTranslateMap = new HashMap<>();

	private final Map<String, List<String>> noteAttributesMap = new HashMap<>();
	private final Map<String, List<String>> contextAttributesMap = new HashMap<>();

	public void setConfiguration(Configuration config) {

		Configuration cfg = config;
		// A null configuration becomes an empty one, so every option takes its default below.
		if (config == null) {
			cfg = new PropertiesConfiguration();
		}

		Iterator<String> keys = cfg.getKeys(STATE_VALUE_REMAP);
		while (keys.hasNext()) {
			String key = keys.next();
			// The +1 skips the dot after the prefix. For example, "stateValueRemapping.new=final"
			// maps "new" to "final". If a later key has the same suffix, it overwrites the earlier
			// one.
			String currentValue = key.substring(STATE_VALUE_REMAP.length() + 1);
			String newValue = cfg.getString(key);
			stateValueMap.put(currentValue, newValue);
		}

		keys = cfg.getKeys(STATE_QUALIFIER_VALUE_REMAP);
		while (keys.hasNext()) {
			String key = keys.next();
			String currentValue = key.substring(STATE_QUALIFIER_VALUE_REMAP.length() + 1);
			String newValue = cfg.getString(key);
			stateQualifierMap.put(currentValue, newValue);
		}

		mtStateValue = cfg.getBoolean(STATE_VALUE_REMAP_MT, false);

		doNotTranslate = cfg.getBoolean(DO_NOT_TRANSLATE, true);
		if (doNotTranslate) {
			translationLocked = cfg.getBoolean(TRANSLATION_LOCKED, true);
			keys = cfg.getKeys(DO_NOT_TRANSLATE_MAPPING);
			while (keys.hasNext()) {
				String key = keys.next();
				String value = cfg.getString(key);
				// The value is split at its first colon. For example, "exact-match:final" gives
				// qualifier "exact-match" and state "final". Any further colons stay in the state
				// part, and the value must contain a colon.
				int separator = value.indexOf(":");
				String stateQualifier = value.substring(0, separator);
				String stateValue = value.substring(separator + 1);
				// A repeated qualifier collects every state value under it, in key order. The list
				// is wrapped in an ArrayList because List.of returns an immutable list that could
				// not accept later additions.
				if (doNotTranslateMap.containsKey(stateQualifier)) {
					doNotTranslateMap.get(stateQualifier).add(stateValue);
				} else {
					doNotTranslateMap.put(stateQualifier, new ArrayList<>(List.of(stateValue)));
				}
			}
		}

		keys = cfg.getKeys(LOCALE_RECODE);
		while (keys.hasNext()) {
			String key = keys.next();
			String value = cfg.getString(key);
			// Uses the same first-colon split as the do-not-translate pairs. For example,
			// "en-GB:en" recodes "en-GB" to "en", and a later pair for the same old code
			// overwrites the earlier one.
			int separator = value.indexOf(":");
			String oldLocaleCode = value.substring(0, separator);
			String newLocaleCode = value.substring(separator + 1);
			localeRecodeMap.put(oldLocaleCode, newLocaleCode);
		}

		setScoreInTransUnit = cfg.getBoolean(INCLUDE_SCORE_VALUE, false);
		// contextScore and scoreAttribute remain null unless score output is enabled. When it is
		// enabled, they default to "100" and "x-score".
		if (setScoreInTransUnit) {
			contextScore = cfg.getString(CONTEXT_SCORE, "100");
			scoreAttribute = cfg.getString(SCORE_ATTRIBUTE, "x-score");
		}

		// Each of the five element levels gets its own list under a fixed location key, such as
		// "trans-unit". Note and context extraction are switched on independently.
		if (cfg.getBoolean(EXTRACT_ATTRIBUTES_AS_NOTES, false)) {
			addAttributeExtraction(noteAttributesMap, cfg, "file", EXTRACT_NOTES_FROM_FILE);
			addAttributeExtraction(noteAttributesMap, cfg, "group-user-attributes", EXTRACT_NOTES_FROM_GROUP_USER_ATTRIBUTES);
			addAttributeExtraction(noteAttributesMap, cfg, "group", EXTRACT_NOTES_FROM_GROUP);
			addAttributeExtraction(noteAttributesMap, cfg, "trans-unit", EXTRACT_NOTES_FROM_TRANS_UNIT);
			addAttributeExtraction(noteAttributesMap, cfg, "target", EXTRACT_NOTES_FROM_TARGET);
		}

		if (cfg.getBoolean(EXTRACT_ATTRIBUTES_AS_CONTEXT, false)) {
			addAttributeExtraction(contextAttributesMap, cfg, "file", EXTRACT_CONTEXT_FROM_FILE);
			addAttributeExtraction(contextAttributesMap, cfg, "group-user-attributes", EXTRACT_CONTEXT_FROM_GROUP_USER_ATTRIBUTES);
			addAttributeExtraction(contextAttributesMap, cfg, "group", EXTRACT_CONTEXT_FROM_GROUP);
			addAttributeExtraction(contextAttributesMap, cfg, "trans-unit", EXTRACT_CONTEXT_FROM_TRANS_UNIT);
			addAttributeExtraction(contextAttributesMap, cfg, "target", EXTRACT_CONTEXT_FROM_TARGET);
		}

		// Read on every call, with a default of "generic".
		xlfIdentifier = cfg.getString(XLIFF_IDENTIFIER, "generic");
	}

	/**
	 * Fills one location entry from a list option. Each element is cast to String and empty
	 * strings are dropped. If nothing remains, the location is left out of the map, so callers can
	 * treat a missing key as "extract nothing here".
	 */
	private void addAttributeExtraction(Map<String, List<String>> attributeMap, Configuration config, String location,
			String configOption) {
		List<Object> attributes = config.getList(configOption);
		List<String> attributeList = new ArrayList<>();
		for (Object attribute : attributes) {
			if(!((String)attribute).isEmpty()){
				attributeList.add((String) attribute);
			}
		}
		if (!attributeList.isEmpty()) {
			attributeMap.put(location, attributeList);
		}
	}

	/**
	 * False unless do-not-translate handling is on and the locked option is not disabled.
	 */
	public boolean getTranslationLocked() {
		return translationLocked;
	}

	public boolean getDoNotTranslate() {
		return doNotTranslate;
	}

	public boolean getScoreInTransUnit() {
		return this.setScoreInTransUnit;
	}

	public boolean getStateValueRemapMt() {
		return this.mtStateValue;
	}

	public String getContextScore() {
		return this.contextScore;
	}

	public String getScoreAttribute() {
		return this.scoreAttribute;
	}

	public String getXliffIdentifier() {
		return this.xlfIdentifier;
	}

	/**
	 * Returns the live internal map, so any change a caller makes is seen by every other reader of
	 * these rules. The other map getters do the same.
	 */
	public Map<String, String> getStateValueMap() {
		return this.stateValueMap;
	}
	
	public Map<String, String> getLocaleRecodeMap() {
		return this.localeRecodeMap;
	}

	public Map<String, String> getStateQualifierMap() {
		return stateQualifierMap;
	}

	public Map<String, List<String>> getDoNotTranslateMap() {
		return doNotTranslateMap;
	}

	public Map<String, List<String>> getNoteAttributesMap() {
		return noteAttributesMap;
	}

	public Map<String, List<String>> getContextAttributesMap() {
		return contextAttributesMap;
	}
}
