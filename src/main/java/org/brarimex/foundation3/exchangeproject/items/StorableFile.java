package org.brarimex.foundation3.exchangeproject.items;

import java.io.File;

/**
 * A file or folder stored under a '/'-separated archive path, a recursive folder with its content.
 */
public class StorableFile
{
	private final String _archivePath;

	private final File _file;

	private final boolean _recursive;

	public StorableFile(File file, String archivePath, boolean recursive)
	{
		_file = file;
		_archivePath = archivePath;
		_recursive = recursive;
	}

	public String getArchivePath()
	{
		return _archivePath;
	}

	public File getFile()
	{
		return _file;
	}

	public boolean isRecursive()
	{
		return _recursive;
	}
}
