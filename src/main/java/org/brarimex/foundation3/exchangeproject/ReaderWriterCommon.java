/*
 * Base for exchanged-project readers and writers. Each instance holds its compress and encryption
 * types. All instances share one XStream held in a static field, which is built lazily on first
 * use with security defaults, an allow-list for the foundation's own packages, per-type mappings
 * and lenient converters. Its mapper turns element names that resolve to no class into
 * NonSupportedType, which the converter registered for that type then handles, so stray content
 * does not abort a read. Because the instance is shared, callers that change its settings for one
 * call must synchronize on it and restore those settings afterwards.
 */
package org.brarimex.foundation3.exchangeproject;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.MXParserDriver;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.exchangeproject.converter.ErrorlessEnumConverter;
import org.brarimex.foundation3.exchangeproject.converter.ErrorlessJavaClassConverter;
import org.brarimex.foundation3.exchangeproject.converter.LocaleConverter;
import org.brarimex.foundation3.exchangeproject.converter.NonSupportedType;
import org.brarimex.foundation3.exchangeproject.converter.NonSupportedTypeConverter;
import org.brarimex.foundation3.exchangeproject.impl.XConfigImpl;
import org.brarimex.foundation3.exchangeproject.xconfig.BlacklistDescriptionXConfig;
import org.brarimex.foundation3.exchangeproject.xconfig.BlacklistExchangableItemXConfig;
import org.brarimex.foundation3.exchangeproject.xconfig.CustomExchangeableItemXConfig;
import org.brarimex.foundation3.exchangeproject.xconfig.CustomExchengeableItemContainerXConfig;
import org.brarimex.foundation3.exchangeproject.xconfig.EditorOptionsExchangeableItemXConfig;
import org.brarimex.foundation3.exchangeproject.xconfig.ExchangedBlProjectXConfig;
import org.brarimex.foundation3.exchangeproject.xconfig.ExchangedProjectXConfig;
import org.brarimex.foundation3.exchangeproject.xconfig.ExternalExchangeableItemContainerXConfig;
import org.brarimex.foundation3.exchangeproject.xconfig.MiscItemXConfig;
import org.brarimex.foundation3.exchangeproject.xconfig.MtExchangeableItemXConfig;
import org.brarimex.foundation3.exchangeproject.xconfig.PenalizerExchangeableItemXConfig;
import org.brarimex.foundation3.exchangeproject.xconfig.ReferenceFileDescriptionXConfig;
import org.brarimex.foundation3.exchangeproject.xconfig.ReferenceFilesExchangeableItemXConfig;
import org.brarimex.foundation3.exchangeproject.xconfig.SourceFileDescriptionXConfig;
import org.brarimex.foundation3.exchangeproject.xconfig.SourceFilesExchangeableItemXConfig;
import org.brarimex.foundation3.exchangeproject.xconfig.StorableFileXConfig;
import org.brarimex.foundation3.exchangeproject.xconfig.TerminologyDescriptionXConfig;
import org.brarimex.foundation3.exchangeproject.xconfig.TerminologyExchangableItemXConfig;
import org.brarimex.foundation3.exchangeproject.xconfig.TmDescriptionXConfig;
import org.brarimex.foundation3.exchangeproject.xconfig.TmExchangableItemXConfig;
import org.brarimex.foundation3.exchangeproject.xconfig.XliffFilesDescriptionXConfig;
import org.brarimex.foundation3.exchangeproject.xconfig.XliffFilesExchangeableItemXConfig;

public abstract class ReaderWriterCommon
{

	/**
	 * An XStream whose class lookup logs a warning instead of failing when an element name cannot
	 * be resolved.
	 */
	private static final class ErrorlessXstream extends XStream
	{

		private ErrorlessXstream(HierarchicalStreamDriver hierarchicalStreamDriver)
		{
			super(hierarchicalStreamDriver);
		}

		@Override
		@SuppressWarnings("rawtypes")
		protected MapperWrapper wrapMapper(MapperWrapper mapper)
		{
			return new MapperWrapper(mapper)
			{
				// If resolving the name throws, the mapper returns the NonSupportedType
				// placeholder rather than propagating the error.
				public Class realClass(String elementName)
				{
					try
					{
						return super.realClass(elementName);
					}
					catch (Exception e)
					{
						if (LOG.isWarnEnabled())
						{
							LOG.warn(e);
						}
						return NonSupportedType.class;
					}
				}
			};
		}
	}

	private static final Log LOG = LogFactory.getLog(ReaderWriterCommon.class);
	/**
	 * The field is volatile so the double-checked initialization publishes a fully configured
	 * instance to every thread.
	 */
	private static volatile XStream xstream;
	/**
	 * A private lock object, so outside code cannot hold the lock that guards initialization.
	 */
	private static final Object xstreamLock = new Object();
	private CompressType _compressType;
	private EncryptionType _encryptionType;
	
	public ReaderWriterCommon(CompressType compressType, EncryptionType encryptionType)
	{
		setCompressType(compressType);
		setEncryptionType(encryptionType);
	}

	private XStream createAndInitXStreamInternal()
	{
		// The MXParser driver reads XML with XStream's bundled pull parser.
		XStream xstream = new ErrorlessXstream(new MXParserDriver());
		// only standard value types and the foundation's own types may be instantiated
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { "org.brarimex.**" });
		// XML elements with no matching field are skipped, so content written with extra fields
		// still loads.
		xstream.ignoreUnknownElements();
		// Without references, a repeated object is written in full each time, and object graphs
		// with cycles cannot be handled.
		xstream.setMode(XStream.NO_REFERENCES);
		// each exchanged type registers its own mapping
		XConfig config = new XConfigImpl(xstream);
		StorableFileXConfig.configure(config);
		ExchangedProjectXConfig.configure(config);
		ExchangedBlProjectXConfig.configure(config);
		CustomExchengeableItemContainerXConfig.configure(config);
		CustomExchangeableItemXConfig.configure(config);
		ExternalExchangeableItemContainerXConfig.configure(config);
		SourceFilesExchangeableItemXConfig.configure(config);
		SourceFileDescriptionXConfig.configure(config);
		ReferenceFilesExchangeableItemXConfig.configure(config);
		ReferenceFileDescriptionXConfig.configure(config);
		TmExchangableItemXConfig.configure(config);
		TmDescriptionXConfig.configure(config);
		MtExchangeableItemXConfig.configure(config);
		XliffFilesExchangeableItemXConfig.configure(config);
		XliffFilesDescriptionXConfig.configure(config);
		TerminologyExchangableItemXConfig.configure(config);
		TerminologyDescriptionXConfig.configure(config);
		BlacklistExchangableItemXConfig.configure(config);
		BlacklistDescriptionXConfig.configure(config);
		PenalizerExchangeableItemXConfig.configure(config);
		EditorOptionsExchangeableItemXConfig.configure(config);
		MiscItemXConfig.configure(config);
		// Registered at the default priority.
		xstream.registerConverter(new LocaleConverter());
		// Priority 10000 puts these converters ahead of XStream's built-in class and enum
		// handling, so unknown class names or enum constants do not fail the whole read.
		xstream.registerConverter(new ErrorlessJavaClassConverter(xstream.getClassLoaderReference()), 10000);
		xstream.registerConverter(new ErrorlessEnumConverter(), 10000);
		// Priority 0 is the lowest of the priorities set here, and this converter handles only the
		// placeholder type produced by the mapper.
		xstream.registerConverter(new NonSupportedTypeConverter(), 0);
		return xstream;
	}

	private void setCompressType(CompressType compressType)
	{
		this._compressType = compressType;
	}

	private void setEncryptionType(EncryptionType encryptionType)
	{
		this._encryptionType = encryptionType;
	}

	/**
	 * Double-checked locking: the unlocked check avoids taking the lock once the instance exists,
	 * and the check inside the lock stops two threads that raced past the first check from each
	 * building an instance.
	 */
	protected XStream createAndInitXStream()
	{
		if (xstream == null)
		{
			synchronized (xstreamLock)
			{
				if (xstream == null)
				{
					xstream = createAndInitXStreamInternal();
				}
			}
		}
		return xstream;
	}

	/**
	 * Subclasses use this to choose how the archive is packed or unpacked.
	 */
	protected CompressType getCompressType()
	{
		return _compressType;
	}
	
	/**
	 * Returns the encryption type that was passed to the constructor.
	 */
	protected EncryptionType getEncryptionType()
	{
		return _encryptionType;
	}
}
