package org.brarimex.foundation3.exchangeproject.archive.impl;

import org.brarimex.foundation3.exchangeproject.archive.ProjectArchiverException;
import org.brarimex.foundation3.exchangeproject.items.StorableFile;

/**
 * Writes a project archive: add files and the content.xml text, then archive.
 */
public abstract class AbstractArchiver
{
	public abstract void addContentFile(String content) throws ProjectArchiverException;

	public abstract void addFile(StorableFile storableFile) throws ProjectArchiverException;

	public abstract void archive() throws ProjectArchiverException;
}
