package org.brarimex.foundation3.callback;

import org.brarimex.foundation3.tbx.TbxTermEntry;

/**
 * Receives the term entries of a termbase import, one by one, with the progress in percent.
 */
public interface ImportCallback {

	/**
	 * The number of entries expected, used to compute the percentage.
	 */
	int getTotalTerms();

	void handlePercentage(int percentage);

	void handleTermEntry(TbxTermEntry termEntry);

	/**
	 * True once the user asked to stop; no further entry is handed over.
	 */
	boolean isImportCanceled();
}
