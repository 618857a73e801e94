/*
 * Reads a project zip. dearchive walks every entry once and writes each entry that findDestination
 * maps to a file, creating folders for folder entries. readContentFile returns the root
 * content.xml decoded as UTF-8. Each call opens and closes the zip itself, and an IOException
 * becomes ProjectArchiverException.
 */
package org.brarimex.foundation3.exchangeproject.archive.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.brarimex.foundation3.exchangeproject.archive.ProjectArchiverException;
import org.brarimex.foundation3.exchangeproject.archive.ProjectDearchiver;

/**
 * Reads a project zip as ZipArchiver writes it.
 */
public class ZipDearchiver implements ProjectDearchiver
{
	/**
	 * Package-private so NoneDearchiver looks up the same name.
	 */
	static final String CONTENT_FILE = "content.xml"; //$NON-NLS-1$

	private final File _archiveFile;

	public ZipDearchiver(File archiveFile)
	{
		_archiveFile = archiveFile;
	}

	/**
	 * Entries below a folder path of the map go to the same relative place under its destination.
	 */
	@Override
	public void dearchive(Map<String, File> destinations) throws ProjectArchiverException
	{
		try (ZipFile zip = ZipFile.builder().setFile(_archiveFile).get())
		{
			Enumeration<ZipArchiveEntry> entries = zip.getEntries();
			while (entries.hasMoreElements())
			{
				ZipArchiveEntry entry = entries.nextElement();
				// Entries that match no key of the map get null here and are not extracted.
				File target = findDestination(entry.getName(), destinations);
				if (target == null)
				{
					continue;
				}
				if (entry.isDirectory())
				{
					// Folder entries, including empty ones, become folders; they carry no bytes to
					// copy.
					FileUtils.forceMkdir(target);
					continue;
				}
				try (InputStream in = zip.getInputStream(entry))
				{
					// copyInputStreamToFile creates missing parent folders and overwrites an
					// existing file at the target.
					FileUtils.copyInputStreamToFile(in, target);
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
		try (ZipFile zip = ZipFile.builder().setFile(_archiveFile).get())
		{
			ZipArchiveEntry entry = zip.getEntry(CONTENT_FILE);
			// A zip without a root content.xml is reported with the localized message instead of
			// returning null.
			if (entry == null)
			{
				throw new ProjectArchiverException(Messages.getString("ZipDearchiver.0")); //$NON-NLS-1$
			}
			try (InputStream in = zip.getInputStream(entry))
			{
				return IOUtils.toString(in, StandardCharsets.UTF_8);
			}
		}
		catch (IOException e)
		{
			throw new ProjectArchiverException(e);
		}
	}

	private static File findDestination(String entryName, Map<String, File> destinations)
	{
		// A trailing slash is dropped from folder entries, so entry "files/" compares equal to key
		// "files".
		String name = entryName.endsWith("/") ? entryName.substring(0, entryName.length() - 1) : entryName; //$NON-NLS-1$
		for (Map.Entry<String, File> destination : destinations.entrySet())
		{
			String path = destination.getKey();
			if (name.equals(path))
			{
				return destination.getValue();
			}
			// The added "/" stops key "files" from matching entry "files2/a.txt".
			if (name.startsWith(path + "/")) //$NON-NLS-1$
			{
				// Example: key "files" mapped to /out and entry "files/sub/a.txt" give
				// /out/sub/a.txt.
				File child = new File(destination.getValue(), name.substring(path.length() + 1));
				Path base = destination.getValue().toPath().toAbsolutePath().normalize();
				// A name such as "files/../../x" normalizes to a path outside the destination, so
				// it yields null and the entry is skipped.
				return child.toPath().toAbsolutePath().normalize().startsWith(base) ? child : null;
			}
		}
		// If keys overlap, the first matching key in the map's iteration order decides the
		// destination.
		return null;
	}
}
