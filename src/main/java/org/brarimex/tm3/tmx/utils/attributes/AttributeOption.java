/*
 * Holds the settings for one attribute operation on a TMX file and turns them into the flags that
 * the TU callback reads. Callers fill the raw strings and booleans through setters, then call
 * validateOptionAndSetValue, which checks the strings the chosen action needs and switches on the
 * matching flag. For the add action it also loads name,value pairs from a UTF-8 comma-separated
 * file into newAttributes. The flags are only meaningful after that validation call, so it must
 * run before the object is handed to TmxReaderCallbackImpl.
 */
package org.brarimex.tm3.tmx.utils.attributes;

import static org.brarimex.tm3.tmx.utils.attributes.StringConstants.ADD;
import static org.brarimex.tm3.tmx.utils.attributes.StringConstants.COMMA;
import static org.brarimex.tm3.tmx.utils.attributes.StringConstants.CONTEXT;
import static org.brarimex.tm3.tmx.utils.attributes.StringConstants.MOVE;
import static org.brarimex.tm3.tmx.utils.attributes.StringConstants.REMOVE;
import static org.brarimex.tm3.tmx.utils.attributes.StringConstants.REMOVE_ALL;
import static org.brarimex.tm3.tmx.utils.attributes.StringConstants.REPLACE;
import static org.brarimex.tm3.tmx.utils.attributes.StringConstants.TU;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class AttributeOption {
	private String action;

	private String attributeFilePath;

	private String locale;

	private String removedAttributeName;

	private String removedAttributeLocation;

	private String updatedOldAttributeName;

	private String updatedNewAttributeName;

	private boolean removeAttribute;

	private boolean insertNewAttribute;

	private boolean moveTuvAttributeToTu;

	private boolean updateAttributeValue;

	private boolean insertChecksum;

	/**
	 * Insertion-ordered so props are added in file order; a name repeated in the file keeps its
	 * first position but takes the last value.
	 */
	private Map<String, String> newAttributes = new LinkedHashMap<>();

	public void setAction(String action) {
		this.action = action;
	}

	public void setAttributeFilePath(String attributeFilePath) {
		this.attributeFilePath = attributeFilePath;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getLocale() {
		return locale;
	}

	public void setRemovedAttributeName(String removedAttributeName) {
		this.removedAttributeName = removedAttributeName;
	}

	public void setRemovedAttributeLocation(String removedAttributeLocation) {
		this.removedAttributeLocation = removedAttributeLocation;
	}

	public void setUpdatedOldAttributeName(String updatedOldAttributeName) {
		this.updatedOldAttributeName = updatedOldAttributeName;
	}

	public void setUpdatedNewAttributeName(String updatedNewAttributeName) {
		this.updatedNewAttributeName = updatedNewAttributeName;
	}

	public String getUpdatedOldAttributeName() {
		return updatedOldAttributeName;
	}

	public String getUpdatedNewAttributeName() {
		return updatedNewAttributeName;
	}

	public void setRemoveAttribute(boolean removeAttribute) {
		this.removeAttribute = removeAttribute;
	}

	public void setInsertNewAttribute(boolean insertNewAttribute) {
		this.insertNewAttribute = insertNewAttribute;
	}

	public void setMoveTuvAttributeToTu(boolean moveTuvAttributeToTu) {
		this.moveTuvAttributeToTu = moveTuvAttributeToTu;
	}

	public void setUpdateAttributeValue(boolean updateAttributeValue) {
		this.updateAttributeValue = updateAttributeValue;
	}

	public String getRemovedAttributeName() {
		return removedAttributeName;
	}

	public void setNewAttributes(Map<String, String> newAttributes) {
		this.newAttributes = newAttributes;
	}

	public boolean isRemoveAttribute() {
		return removeAttribute;
	}

	public boolean isInsertNewAttribute() {
		return insertNewAttribute;
	}

	public boolean isMoveTuvAttributeToTu() {
		return moveTuvAttributeToTu;
	}

	public boolean isUpdateAttributeValue() {
		return updateAttributeValue;
	}

	public Map<String, String> getNewAttributes() {
		return newAttributes;
	}

	/**
	 * A removed name of "*" means every prop at the chosen location; the comparison is
	 * case-insensitive and false when the name is null.
	 */
	public boolean isRemoveAllAttributes() {
		return StringUtils.equalsIgnoreCase(removedAttributeName, REMOVE_ALL);
	}

	/**
	 * A location of "tu" in any case selects TU-level props; any other value, null included, makes
	 * removal work on both TUVs.
	 */
	public boolean isRemoveTUAttributes() {
		return StringUtils.equalsIgnoreCase(removedAttributeLocation, TU);
	}

	public void setInsertChecksum(boolean insertChecksum) {
		this.insertChecksum = insertChecksum;
	}

	public boolean isInsertChecksum() {
		return insertChecksum;
	}

	/**
	 * Each recognised action sets exactly one flag and returns true; a missing required string
	 * prints an error and returns false without setting a flag. The switch is case-sensitive and
	 * needs a non-null action, and an unmatched action sets no flag yet still returns true.
	 * Example: action "remove", name "*", location "tuv" sets removeAttribute, and the callback
	 * then clears the props of both TUVs.
	 */
	public boolean validateOptionAndSetValue() {
		switch (action) {
		case ADD:
			if (StringUtils.isEmpty(attributeFilePath)) {
				System.err.println(Messages.getString("TmxTuAttributeUpdater.11"));
				return false;
			}
			// The flag is set only after a successful read, so a failed read leaves
			// insertNewAttribute false.
			if (!readCSVFile()) {
				return false;
			}
			insertNewAttribute = true;
			break;
		case REMOVE:
			if (StringUtils.isEmpty(removedAttributeName) || StringUtils.isEmpty(removedAttributeLocation)) {
				System.err.println(Messages.getString("TmxTuAttributeUpdater.12"));
				return false;
			}
			removeAttribute = true;
			break;
		case REPLACE:
			if (StringUtils.isEmpty(updatedOldAttributeName) || StringUtils.isEmpty(updatedNewAttributeName)) {
				System.err.println(Messages.getString("TmxTuAttributeUpdater.13"));
				return false;
			}
			updateAttributeValue = true;
			break;
		case MOVE:
			if (StringUtils.isEmpty(locale)) {
				System.err.println(Messages.getString("TmxTuAttributeUpdater.14"));
				return false;
			}
			moveTuvAttributeToTu = true;
			break;
		case CONTEXT:
			// The context action needs no extra value; checksums come from props already present
			// in each TU.
			insertChecksum = true;
			break;
		}
		return true;
	}

	/**
	 * Each line is split on commas, and only lines with exactly two fields are kept. Examples:
	 * "origin,web" stores origin to web; "a,b,c" is skipped; "a," splits to one field because
	 * trailing empty strings are dropped and is skipped; ",b" stores an empty name, which
	 * addAllAttributeToTu later ignores. Any IOException, including a missing file, returns false.
	 */
	private boolean readCSVFile() {
		BufferedReader br = null;

		InputStreamReader ir = null;

		try {
			ir = new InputStreamReader(new FileInputStream(attributeFilePath), StandardCharsets.UTF_8);
			br = new BufferedReader(ir);

			String line;

			while ((line = br.readLine()) != null) {
				String[] info = line.split(COMMA);
				if (info.length != 2) {
					continue;
				}

				String key = info[0];
				String value = info[1];
				newAttributes.put(key, value);
			}
		} catch (IOException ex) {
			return false;
		} finally {
			// Both readers are closed quietly, which also covers the case where construction
			// failed and they are still null.
			IOUtils.closeQuietly(br);
			IOUtils.closeQuietly(ir);
		}

		return true;
	}

}
