/*
 * Reads a project stored as a plain folder. dearchive copies each mapped path out of that folder
 * to its destination, and readContentFile loads content.xml from the folder root as UTF-8. Both
 * turn an IOException into ProjectArchiverException.
 */
package org.brarimex.foundation3.exchangeproject.archive.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.brarimex.foundation3.exchangeproject.archive.ProjectArchiverException;
import org.brarimex.foundation3.exchangeproject.archive.ProjectDearchiver;

/**
 * Reads an uncompressed project: a folder holding content.xml and the files.
 */
public class NoneDearchiver implements ProjectDearchiver
{
	private final File _folder;

	public NoneDearchiver(File folder)
	{
		_folder = folder;
	}

	@Override
	public void dearchive(Map<String, File> destinations) throws ProjectArchiverException
	{
		try
		{
			for (Map.Entry<String, File> entry : destinations.entrySet())
			{
				// Keys are resolved against the project folder, so key "files/a.txt" under folder
				// /p reads /p/files/a.txt.
				File source = new File(_folder, entry.getKey());
				// A folder is copied with its whole content. A path that neither is a folder nor
				// exists falls through both checks and is skipped.
				if (source.isDirectory())
				{
					FileUtils.copyDirectory(source, entry.getValue());
				}
				else if (source.exists())
				{
					FileUtils.copyFile(source, entry.getValue());
				}
			}
		}
		catch (IOException e)
		{
			throw new ProjectArchiverException(e);
		}
	}

	@Override
	public String readContentFile() throws ProjectArchiverException
	{
		// The file name is shared with ZipDearchiver, so both layouts expect the same name.
		File content = new File(_folder, ZipDearchiver.CONTENT_FILE);
		// The isFile check also rejects a folder named content.xml.
		if (!content.isFile())
		{
			throw new ProjectArchiverException(Messages.getString("NoneDearchiver.0")); //$NON-NLS-1$
		}
		try
		{
			return FileUtils.readFileToString(content, StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new ProjectArchiverException(e);
		}
	}
}
