package org.brarimex.foundation3.exchangeproject.archive;

import java.io.File;
import java.util.Map;

/**
 * Reads a project archive: its content.xml and the files stored in it.
 */
public interface ProjectDearchiver
{
	/**
	 * Extracts each archive path of the map (a file, or a folder with everything below it) to its
	 * destination; paths the archive lacks are skipped.
	 */
	void dearchive(Map<String, File> destinations) throws ProjectArchiverException;

	String readContentFile() throws ProjectArchiverException;
}
