/*
 * Loads the catalog of predefined description types once, at class initialization, from a
 * classpath properties file, then answers lookups from static maps keyed by type name. The
 * attributes key lists the types. For each type T, the keys T.values, T.level, T.datatype,
 * T.targetType, T.datcatId and T.multipleValues each fill one map. The maps are filled only in the
 * static block and are only read afterwards.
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

public class TbxDescriptionTypes {
	private final static String PICKLIST = "picklist";
	private static final String DATA_CAT_ID = "datcatId";
	private static final String DATATYPE = "datatype";
	private static final String TARGET_TYPE = "targetType";

	private static final String FILE_PATH = "/properties/tbx/descriptionTypes.properties";
	private static final String ATTRIBUTES = "attributes";
	private static final String MULTIPLE_VALUES = "multipleValues";
	private static final String LEVEL = "level";
	private static final String VALUES = "values";
	private static final String DOT = ".";

	/**
	 * TreeSet keeps the type names sorted and drops a type listed twice; the maps then simply
	 * store the same values again.
	 */
	private static Set<String> _predefinedAttributeTypes = new TreeSet<String>();
	private static Map<String, List<String>> _descriptionValuesMap = new HashMap<String, List<String>>();
	private static Map<String, String> _descriptionLevelMap = new HashMap<String, String>();
	private static Map<String, Boolean> _isMultipleValuesMap = new HashMap<String, Boolean>();
	private static Map<String, String> _dataTypeMap = new HashMap<String, String>();
	private static Map<String, String> _targetTypeMap = new HashMap<String, String>();
	private static Map<String, String> _dataCatIdMap = new HashMap<String, String>();

	static {
		PropertiesConfiguration configuration = null;
		try {
			configuration = new PropertiesConfiguration();
			// Both load failures are rethrown unchecked from the static initializer, so the class
			// fails to initialize and no lookup is possible.
			try (InputStream in = TbxDescriptionTypes.class.getResourceAsStream(FILE_PATH)) {
				configuration.load(in);
			}
		} catch (ConfigurationException e) {
			throw new RuntimeException(Messages.getString("TbxDescriptionTypes.5"), e);
		} catch (IOException e) {
			throw new RuntimeException(Messages.getString("TbxDescriptionTypes.5"), e);
		}
		// Each listed type is processed in file order; a type missing from this list is never
		// read, even if the file has keys for it.
		List<String> predefinedAttributeTypes = configuration.getList(ATTRIBUTES);
		for (String type : predefinedAttributeTypes) {
			_predefinedAttributeTypes.add(type);
			List<String> allAttributes = getValuesForAttribute(configuration, type);
			_descriptionValuesMap.put(type, allAttributes);
			_descriptionLevelMap.put(type, getLevelForAttribute(configuration, type));
			Boolean hasMultipleValues = hasMultipleValues(configuration, type);
			_isMultipleValuesMap.put(type, hasMultipleValues);
			_dataTypeMap.put(type, getDataTypeForAttribute(configuration, type));
			_targetTypeMap.put(type, getTargetTypeForAttribute(configuration, type));
			_dataCatIdMap.put(type, getDataCatId(configuration, type));
		}
	}

	/**
	 * Returns the internal set itself, so a caller that changes it changes the catalog for every
	 * user.
	 */
	public static Set<String> getAttributeTypes() {
		return _predefinedAttributeTypes;
	}

	/**
	 * Like the other lookups, gives null for a type not in the catalog or one with no such key.
	 */
	public static String getDataCatId(String attribute) {
		return _dataCatIdMap.get(attribute);
	}

	public static String getDataType(String attribute) {
		return _dataTypeMap.get(attribute);
	}

	public static String getLevelForAttribute(String attribute) {
		return _descriptionLevelMap.get(attribute);
	}

	public static List<String> getPredefinedValuesForAttribute(String attributeType) {
		return _descriptionValuesMap.get(attributeType);
	}

	public static String getTargetType(String attribute) {
		return _targetTypeMap.get(attribute);
	}

	/**
	 * Missing keys default to false during loading, but an unknown type gives null, which fails if
	 * unboxed.
	 */
	public static Boolean hasMultipleValues(String type) {
		return _isMultipleValuesMap.get(type);
	}

	/**
	 * True only when the type's datatype is exactly picklist; an unknown type or a missing
	 * datatype gives false.
	 */
	public static Boolean isPickList(String name) {
		String dataType = getDataType(name);
		if (dataType != null)
			return dataType.equals(PICKLIST);

		return false;
	}

	public static Boolean isPreDefinedAttribute(String attribute) {
		return _predefinedAttributeTypes.contains(attribute);
	}

	private static String getDataCatId(PropertiesConfiguration configuration, String type) {
		return configuration.getString(getPropertyName(type, DATA_CAT_ID));
	}

	private static String getDataTypeForAttribute(PropertiesConfiguration configuration, String type) {
		return configuration.getString(getPropertyName(type, DATATYPE));
	}

	private static String getLevelForAttribute(PropertiesConfiguration configuration, String type) {
		return configuration.getString(getPropertyName(type, LEVEL));
	}

	/**
	 * Builds the per-type key: type subjectField and name level give subjectField.level.
	 */
	private static String getPropertyName(String type, String name) {
		return type.concat(DOT).concat(name);
	}

	private static String getTargetTypeForAttribute(PropertiesConfiguration configuration, String type) {
		return configuration.getString(getPropertyName(type, TARGET_TYPE));
	}

	private static List<String> getValuesForAttribute(PropertiesConfiguration configuration, String type) {
		return configuration.getList(getPropertyName(type, VALUES));
	}

	private static Boolean hasMultipleValues(PropertiesConfiguration configuration, String type) {
		return configuration.getBoolean(getPropertyName(type, MULTIPLE_VALUES), false);
	}
}
