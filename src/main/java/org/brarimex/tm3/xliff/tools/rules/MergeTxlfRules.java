package org.brarimex.tm3.xliff.tools.rules;

/**
 * The set of rules for establishing the directory for merged XLIFF documents.
 */
public class MergeTxlfRules extends Rules {

	/**
	 * If not {@code null} then it specifies a custom merged document
	 * directory.
	 */
	private final String _customLocation;

	/**
	 * Name of the subfolder for merged documents.
	 */
	private final String _subfolderName;

	/**
	 * Read from the create-new-merged key. It is false in the converter defaults.
	 */
	private final boolean _createNewMerged;

	/**
	 * Master files directory.
	 */
	private final String _masterFilesDirectory;

	/**
	 * Any of the strings may be null, and the converter defaults all three to null.
	 */
	public MergeTxlfRules(String customLocation, String subfolderName, boolean createNewMerged, String masterFilesDirectory) {
		_customLocation = customLocation;
		_subfolderName = subfolderName;
		_createNewMerged = createNewMerged;
		_masterFilesDirectory = masterFilesDirectory;
	}

	public String getCustomLocation() {
		return _customLocation;
	}

	public String getMasterFilesDirectory() {
		return _masterFilesDirectory;
	}

	public String getSubfolderName() {
		return _subfolderName;
	}

	public boolean isCreateNewMerged() {
		return _createNewMerged;
	}
}
