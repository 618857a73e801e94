/*
 * Has one method for each pairing of add, remove or update with description, language, term or
 * note, twelve in all. Marker ids name the element touched, and added descriptions, terms and
 * notes also get their parent's or language's id.
 */
package org.brarimex.foundation3.tbx;

/**
 * Told of each edit TbxTermEntry.update applied, with the command's arguments.
 */
public interface TbxTermEntryCallback {

	void addDescription(String parentID, String markerID, String tbxDescriptionType, String value);

	void addLanguage(String markerID, String language);

	void addTerm(String languageID, String markerID, String value, String comment);

	void addTermNote(String languageID, String markerID, String type, String value);

	void removeDescription(String markerID);

	void removeLanguage(String markerID);

	void removeTerm(String markerID);

	void removeTermNote(String markerID);

	/**
	 * Note the argument order: the new value comes before the description type, unlike
	 * addDescription.
	 */
	void updateDescription(String markerID, String newValue, String tbxDescriptionType);

	void updateLanguage(String markerID, String newValue);

	void updateNote(String markerID, String newValue);

	void updateTerm(String markerID, String newValue, String comment);
}
