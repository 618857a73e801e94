package org.brarimex.tm3.tmx.utils.attributes;

import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.common.Tu;

/**
 * Callback interface to handle TMX attributes.<br>
 */
public interface TmxReaderCallback {

	/**
	 * Returns the source language of the last handled tu
	 * 
	 * @return
	 */
	String getSourceLanguage();

	/**
	 * Returns the target language of the last handled tu
	 * 
	 * @return
	 */
	String getTargetLanguage();

	/**
	 * Handles the TMX header.
	 * 
	 * @param header
	 */
	void handle(TmxHeader header);

	/**
	 * Handles a TU, make sure to return TRUE to indicate that the entry
	 * is to be written to the output file.
	 * 
	 * @param tu
	 * @return TRUE if to write the TU to the output file FALSE
	 *         otherwise
	 */
	boolean handle(Tu tu);

	/**
	 * Set the AttributeOption which define how to add, remove, replace the
	 * attributes.
	 * 
	 * @param attributeOption
	 */
	void setAttributeOption(AttributeOption attributeOption);
}
