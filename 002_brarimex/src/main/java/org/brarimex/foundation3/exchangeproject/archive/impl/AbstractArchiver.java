package org.brarimex.foundation3.exchangeproject.archive.impl;

import org.brarimex.foundation3.exchangeproject.archive.ProjectArchiverException;
import org.brarimex.foundation3.exchangeproject.items.StorableFile;

/**
 * Writes a project archive: files are added under their archive paths, the content.xml text is
 * set, then archive writes everything.
 */
public abstract class AbstractArchiver
{
	public abstract void addContentFile(String content) throws ProjectArchiverException;

	public abstract void addFile(StorableFile storableFile) throws ProjectArchiverException;

	public abstract void archive() throws ProjectArchiverException;
}
