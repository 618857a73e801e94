package org.brarimex.tm3.xliff.tools.rules;

/**
 * The set of rules for establishing the directory for split XLIFF documents.
 */
public class SplitTxlfRules extends Rules {

	/**
	 * Null unless the split custom-location key is set.
	 */
	private final String _customLocation;

	/**
	 * Name of the subfolder for split documents.
	 */
	private final String _subfolderName;

	/**
	 * Maximum number of TUs allowed in each TXLF split document.
	 */
	private final int _maxEntries;

	/**
	 * maxEntries is stored as given, with no check that it is positive.
	 */
	public SplitTxlfRules(String customLocation, String subfolderName, int maxEntries) {
		_customLocation = customLocation;
		_subfolderName = subfolderName;
		_maxEntries = maxEntries;
	}

	public String getCustomLocation() {
		return _customLocation;
	}

	public int getMaxEntries() {
		return _maxEntries;
	}

	public String getSubfolderName() {
		return _subfolderName;
	}
}
