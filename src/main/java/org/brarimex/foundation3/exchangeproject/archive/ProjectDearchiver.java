package org.brarimex.foundation3.exchangeproject.archive;

import java.io.File;
import java.util.Map;

/**
 * Reads a project archive: its content.xml and the files stored in it.
 */
public interface ProjectDearchiver
{
	/**
	 * Extracts each archive path (file or folder) to its destination; missing paths are skipped.
	 */
	void dearchive(Map<String, File> destinations) throws ProjectArchiverException;

	String readContentFile() throws ProjectArchiverException;
}
