package org.brarimex.foundation3.tbx.io;

import java.io.InputStream;
import java.util.Map;

import org.brarimex.foundation3.callback.AbstractValidationCallback;
import org.brarimex.foundation3.callback.ImportCallback;

/**
 * Reads the term entries of a TBX input, or validates the input against the TBX schema.
 */
public interface TbxTermEntryReader {

	String getEncoding();

	/**
	 * Hands every entry to the callback until the input ends or the callback cancels.
	 */
	void readTermEntries(ImportCallback callback);

	void validate(AbstractValidationCallback info);

	/**
	 * additionalCatalog maps namespaces to schemas; a non-null dtd replaces the bundled one.
	 */
	void validate(AbstractValidationCallback info, Map<String, InputStream> additionalCatalog, InputStream dtd);
}
