/*
 * Holds the predefined term-note types, read once at class initialization from a classpath
 * properties file whose notes key lists the type names. For each listed type, its values,
 * multipleValues, datatype, targetType and datcatId keys are copied into one static map each. The
 * public methods are plain lookups into those maps. Unlike the description catalog, there is no
 * level key.
 */
package org.brarimex.foundation3.tbx;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class TbxNoteTypes {

	private final static String PICKLIST = "picklist";
	private static final String DATA_CAT_ID = "datcatId";
	private static final String DATATYPE = "datatype";
	private static final String TARGET_TYPE = "targetType";
	private static final String FILE_PATH = "/properties/tbx/noteTypes.properties";
	private static final String NOTES = "notes";
	private static final String MULTIPLE_VALUES = "multipleValues";
	private static final String VALUES = "values";
	private static final String DOT = ".";
	/**
	 * Sorted by name; a note type listed twice is kept once.
	 */
	private static Set<String> _predefinedNoteTypes = new TreeSet<String>();
	private static Map<String, List<String>> _noteValuesMap = new HashMap<String, List<String>>();
	private static Map<String, Boolean> _isMultipleValuesMap = new HashMap<String, Boolean>();
	private static Map<String, String> _dataTypeMap = new HashMap<String, String>();
	private static Map<String, String> _targetTypeMap = new HashMap<String, String>();
	private static Map<String, String> _dataCatIdMap = new HashMap<String, String>();

	static {
		PropertiesConfiguration configuration = null;
		try {
			configuration = new PropertiesConfiguration();
			// Any load failure is rethrown unchecked from the static block, leaving the class
			// unusable.
			try (InputStream in = TbxNoteTypes.class.getResourceAsStream(FILE_PATH)) {
				configuration.load(in);
			}
		} catch (ConfigurationException e) {
			throw new RuntimeException(Messages.getString("TbxNoteTypes.0"), e);
		} catch (IOException e) {
			throw new RuntimeException(Messages.getString("TbxNoteTypes.0"), e);
		}
		// Only types named here get entries; keys for other prefixes in the file are ignored.
		List<String> predefinedNoteTypes = configuration.getList(NOTES);
		for (String type : predefinedNoteTypes) {
			_predefinedNoteTypes.add(type);
			List<String> allValues = getValuesForNote(configuration, type);
			_noteValuesMap.put(type, allValues);
			Boolean hasMultipleValues = hasMultipleValues(configuration, type);
			_isMultipleValuesMap.put(type, hasMultipleValues);
			_dataTypeMap.put(type, getDataTypeForNote(configuration, type));
			_targetTypeMap.put(type, getTargetTypeForNote(configuration, type));
			_dataCatIdMap.put(type, getDataCatId(configuration, type));
		}
	}

	public static String getDataCatId(String attribute) {
		return _dataCatIdMap.get(attribute);
	}

	public static String getDataType(String attribute) {
		return _dataTypeMap.get(attribute);
	}

	/**
	 * Returns the live internal set, not a copy.
	 */
	public static Set<String> getNoteTypes() {
		return _predefinedNoteTypes;
	}

	/**
	 * Null when the note type is unknown.
	 */
	public static List<String> getPredefinedValuesForNote(String noteType) {
		return _noteValuesMap.get(noteType);
	}

	public static String getTargetType(String attribute) {
		return _targetTypeMap.get(attribute);
	}

	/**
	 * Null for an unknown type; a listed type that lacks the key was stored as false.
	 */
	public static Boolean hasMultipleValues(String type) {
		return _isMultipleValuesMap.get(type);
	}

	/**
	 * Case-sensitive match against picklist; unknown or untyped notes give false.
	 */
	public static Boolean isPickList(String name) {
		String dataType = getDataType(name);
		if (dataType != null)
			return dataType.equals(PICKLIST);

		return false;
	}

	public static Boolean isPreDefinedNote(String note) {
		return _predefinedNoteTypes.contains(note);
	}

	private static String getDataCatId(PropertiesConfiguration configuration, String type) {
		return configuration.getString(getPropertyName(type, DATA_CAT_ID));
	}

	private static String getDataTypeForNote(PropertiesConfiguration configuration, String type) {
		return configuration.getString(getPropertyName(type, DATATYPE));
	}

	/**
	 * Type termType and name values give the key termType.values.
	 */
	private static String getPropertyName(String type, String name) {
		return type.concat(DOT).concat(name);
	}

	private static String getTargetTypeForNote(PropertiesConfiguration configuration, String type) {
		return configuration.getString(getPropertyName(type, TARGET_TYPE));
	}

	private static List<String> getValuesForNote(PropertiesConfiguration configuration, String type) {
		return configuration.getList(getPropertyName(type, VALUES));
	}

	/**
	 * Defaults to false when the key is missing, so every listed type gets a non-null entry.
	 */
	private static Boolean hasMultipleValues(PropertiesConfiguration configuration, String type) {
		return configuration.getBoolean(getPropertyName(type, MULTIPLE_VALUES), false);
	}
}
