package org.brarimex.foundation3.solr.analyzer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.lucene.util.Version;
import org.apache.solr.core.SolrResourceLoader;
import org.apache.solr.schema.IndexSchema;
import org.brarimex.foundation3.solr.model.SolrAnalyzerException;
import org.xml.sax.InputSource;

/**
 * IndexSchema read from a class loader resource or from a schema file.
 *
 */
class ExtendedIndexSchema extends IndexSchema
{
	/**
	 * Creates a new instance of {@link ExtendedIndexSchema} from external classloader.
	 *
	 * @param loader
	 *            ClassLoader.
	 * @param path
	 *            name of the resource.
	 * @return a new instance of {@link ExtendedIndexSchema}.
	 */
	public static ExtendedIndexSchema newInstance(ClassLoader loader,
	        String path)
	{
		return new ExtendedIndexSchema(loader, path);
	}

	/**
	 * Creates a new instance of {@link ExtendedIndexSchema} from a schema file.
	 *
	 * @param file
	 *            schema file.
	 * @return a new instance of {@link ExtendedIndexSchema}.
	 */
	public static ExtendedIndexSchema newInstance(File file)
	{
		return new ExtendedIndexSchema(file);
	}

	ExtendedIndexSchema(ClassLoader loader, String path)
	{
		// The cast to Path selects that SolrResourceLoader constructor overload.
		super(null,
		        new SolrResourceLoader((Path) null, loader));
		// resourceName is set before readSchema runs.
		this.resourceName = path;
		InputSource inputSource =
		        new InputSource(loader.getResourceAsStream(path));
		readSchema(inputSource);
	}

	ExtendedIndexSchema(File file)
	{
		// The resource loader is rooted at the schema file's directory. The absolute path is
		// used so a bare file name still has a parent; this line runs outside the try.
		super(null, new SolrResourceLoader(Paths.get(file.getAbsoluteFile().getParent())));
		FileInputStream fs = null;
		try
		{
			this.resourceName = file.getCanonicalPath();
			fs = new FileInputStream(file);
			InputSource inputSource = new InputSource(fs);
			readSchema(inputSource);
		}
		catch (Exception e)
		{
			// Any I/O or parse failure is wrapped in SolrAnalyzerException.
			throw new SolrAnalyzerException(Messages.getString("ExtendedIndexSchema.0"), e); //$NON-NLS-1$
		}
		finally
		{
			if (fs != null)
			{
				try
				{
					// Errors on close are ignored so they do not replace the result or the
					// original exception.
					fs.close();
				}
				catch (IOException ignore)
				{
					// ignore
				}
			}
		}
	}

	@Override
	public Version getDefaultLuceneMatchVersion()
	{
		// Always the running Lucene's latest version.
		return Version.LATEST;
	}
}
