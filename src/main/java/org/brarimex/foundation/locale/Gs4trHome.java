/*
 * Locates a folder inside the directory named by a system property and creates the folder on
 * demand. The folder name and the property name are static fields shared by all callers, so the
 * setters change what every later getGs4trPath call resolves.
 */
package org.brarimex.foundation.locale;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class Gs4trHome {

	public static final String GS4TR_HOME_FOLDER_NAME = ".gs4tr";
	public static final String USER_HOME_SYSTEM_PROPERTY_NAME = "user.home";

	private static String _gs4trHomeFolderName = GS4TR_HOME_FOLDER_NAME;
	private static String _userHomeSystemPropertyName = USER_HOME_SYSTEM_PROPERTY_NAME;

    public static File getGs4trPath() throws IOException {

		// If the property is unset, getProperty returns null and the File constructor throws
		// NullPointerException.
		File userHome = new File(System.getProperty(_userHomeSystemPropertyName));

		File gs4trHomeFolder = new File(userHome, _gs4trHomeFolderName);

		if (!gs4trHomeFolder.exists()) {
			// forceMkdir also creates missing parent directories and throws IOException if the
			// folder cannot be created.
			FileUtils.forceMkdir(gs4trHomeFolder);
		}

		return gs4trHomeFolder;
	}

	public static void setGs4trHomeFolderName(String folderName) {
		_gs4trHomeFolderName = folderName;
	}

	public static void setUserHomeSystemPropertyName(String propertyName) {
		_userHomeSystemPropertyName = propertyName;
	}
}
