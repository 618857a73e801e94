/*
 * Reads an exchanged project from an archive file. The compress type given at construction selects
 * the dearchiver, the dearchiver supplies the content XML, and the XStream instance shared through
 * the base class turns that XML into an ExchangedProject. extractFiles goes through a dearchiver
 * in the same way and copies the files enclosed in the archive to caller-given destinations. A
 * custom class loader set before read() is used for that deserialization only.
 */
package org.brarimex.foundation3.exchangeproject;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.exchangeproject.archive.ProjectArchiverException;
import org.brarimex.foundation3.exchangeproject.archive.ProjectDearchiver;
import org.brarimex.foundation3.exchangeproject.archive.impl.NoneDearchiver;
import org.brarimex.foundation3.exchangeproject.archive.impl.ZipDearchiver;

public class ExchangedProjectReader extends ReaderWriterCommon
{
	private static final Log LOG = LogFactory.getLog(ExchangedProjectReader.class);
	private File _archive;
	private ClassLoader _customClassLoader;

	public ExchangedProjectReader(File archive, CompressType compressType, EncryptionType encryptionType)
	{
		super(compressType, encryptionType);
		// The archive must already exist on disk, so a missing file fails here rather than on the
		// first read or extract.
		if (archive == null || !archive.exists())
		{
			throw new ExchangeProjectException(Messages.getString("ExchangedProjectReader.0"));
		}
		setArchive(archive);
	}

	/**
	 * Extracts files enclosed to exchanged project.
	 * 
	 * @param destinations
	 *            - map of destinations for extracted files.
	 * @throws ExchangeProjectException
	 */
	public void extractFiles(Map<String, File> destinations) throws ExchangeProjectException
	{
		// Each call builds a new dearchiver over the same archive file, so extractFiles and read
		// do not share dearchiver state.
		ProjectDearchiver dearchiver = provideDearchiver();
		try
		{
			dearchiver.dearchive(destinations);
		}
		catch (ProjectArchiverException e)
		{
			// Archiver failures are rethrown as the module's own exception, so callers catch one
			// type.
			throw new ExchangeProjectException(e);
		}
	}

	/**
	 * Reads exchanged project from archive.
	 * 
	 * @return exchanged project
	 * @throws ExchangeProjectException
	 */
	public ExchangedProject read() throws ExchangeProjectException
	{
		try
		{
			XStream xstream = createAndInitXStream();
			if (LOG.isDebugEnabled())
			{
				LOG.debug(Messages.getString("ExchangedProjectReader.1"));
			}
			ProjectDearchiver dearchiver = provideDearchiver();
			if (LOG.isDebugEnabled())
			{
				LOG.debug(Messages.getString("ExchangedProjectReader.2"));
			}
			String contentXml;
			try
			{
				// The whole content file is read into one string before parsing, so its size is
				// bounded by memory.
				contentXml = dearchiver.readContentFile();
			}
			catch (ProjectArchiverException e)
			{
				throw new ExchangeProjectException(e);
			}
			if (LOG.isDebugEnabled())
			{
				LOG.debug(Messages.getString("ExchangedProjectReader.3"));
			}
			Object object;
			// The XStream instance is shared by all readers and writers, so the custom loader is
			// set only for this deserialization and the previous one is restored afterwards.
			synchronized (xstream)
			{
				ClassLoader previousClassLoader = xstream.getClassLoader();
				// With no custom loader set, the shared instance keeps whatever loader it already
				// had.
				if (getCustomClassLoader() != null)
				{
					xstream.setClassLoader(getCustomClassLoader());
				}
				try
				{
					// Because the shared mapper falls back to a placeholder type for element names
					// it cannot resolve, unknown classes here do not abort parsing.
					object = xstream.fromXML(contentXml);
				}
				finally
				{
					xstream.setClassLoader(previousClassLoader);
				}
			}
			// The XML root may deserialize to any allowed type, so anything that is not a project
			// is rejected instead of causing a class cast failure in the caller.
			if (!(object instanceof ExchangedProject))
			{
				throw new ExchangeProjectException(Messages.getString("ExchangedProjectReader.4"));
			}
			ExchangedProject exchangedProject = (ExchangedProject) object;
			if (LOG.isDebugEnabled())
			{
				LOG.debug(Messages.getString("ExchangedProjectReader.5") + exchangedProject.getProjectName());
			}
			return exchangedProject;
		}
		catch (ProjectArchiverException e)
		{
			// Archiver and XStream failures from any step both surface as
			// ExchangeProjectException.
			throw new ExchangeProjectException(e);
		}
		catch (XStreamException e)
		{
			throw new ExchangeProjectException(e);
		}
	}

	/**
	 * sets {@link ClassLoader} to be used in deserialization.
	 *  
	 * @param customClassLoader - custom {@link ClassLoader} to be used in deserialization.
	 *  
	 */
	public void setCustomClassLoader(ClassLoader customClassLoader)
	{
		_customClassLoader = customClassLoader;
	}

	
	private File getArchive()
	{
		return _archive;
	}

	private ClassLoader getCustomClassLoader()
	{
		return _customClassLoader;
	}

	/**
	 * Maps the compress type to its dearchiver: NONE gives a NoneDearchiver and ZIP gives a
	 * ZipDearchiver. A compress type with no case here leaves the result null.
	 */
	private ProjectDearchiver provideDearchiver()
	{
		ProjectDearchiver dearchiver = null;
		File archive = getArchive();
		switch (getCompressType())
		{
			case NONE :
				dearchiver = new NoneDearchiver(archive);
				break;
			case ZIP :
				dearchiver = new ZipDearchiver(archive);
				break;
		}
		return dearchiver;
	}

	private void setArchive(File archive)
	{
		_archive = archive;
	}
}
