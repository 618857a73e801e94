package org.brarimex.tm3.tmx.common;

import java.io.IOException;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.tm3.tmimportexport.MonitoringFileInputStream;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A DOM4j reader of TMX file.
 */
public class TmxFileReader implements TmxConstants
{

    ////////////////////////////////////////////////////////////////////////
    // Inner Classes
    ////////////////////////////////////////////////////////////////////////

    /**
     * Callbacks for reader events.
     */
    public static interface TmxReaderCallback
    {
        /**
         * Notifies header element was read.
         * On every file, one header is read at the beginning of the file.
         * @param p_header The header to be handled.
         */
        void handle(TmxHeader p_header);
        /**
         * Notifies translation unit element (TU) was read.
         * The TU is detached from the document after this call in any case.
         * Return false if the TU could not be handled; the reader then
         * reports it through <code>invalidTu()</code>.
         * @param p_tu The translation unit to be handled.
         * @return true if the TU handler has handled the TU, false if the
         * TU is invalid.
         */
        boolean handle(Tu p_tu);
        /**
         * Notifies that Translation Unit (TU) is invalid
         */
        void invalidTu(String xml);
    }

    /**
     * Thrown when the progress listener fails.
     */
    public class TmxImporterReaderListenerException extends RuntimeException {

		/**
		 * Needed because RuntimeException is Serializable.
		 */
		private static final long serialVersionUID = 1L;

		public TmxImporterReaderListenerException(Throwable ex) {
			super(ex);
		}
		
	}
    ////////////////////////////////////////////////////////////////////////
    // Variables
    ////////////////////////////////////////////////////////////////////////

    /** The reader callback. */
    private TmxReaderCallback m_callback;

    /** The header. */
    private TmxHeader m_header;

    /** TMX version as in attribute of root tag 'tmx'. Null if not known yet. */
    private String m_tmxVersion;
    
    private String m_fileName;
    
    private ProcessStatusListener _listener;
    
    ////////////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new reader.
     * @param p_callback the callback to notify during read.
     */
    public TmxFileReader(TmxReaderCallback p_callback)
    {
        m_callback = p_callback;
        // A null listener turns progress reporting off; see shout().
        this._listener = null;
    }
    
    public TmxFileReader(TmxReaderCallback p_callback, ProcessStatusListener listener)
    {
        m_callback = p_callback;
        this._listener = listener;
    }
    
    ////////////////////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////////////////////

    /**
     * Reads a TMX document from the specified file and
     * notifies callbacks. Progress is reported to the listener, if any.
     * @param p_fileName The file to read.
     */
    public void readFile(String p_fileName)
        throws Exception
    {
        m_fileName = p_fileName;
        SAXReader sax = new SAXReader();
        // External entities are never fetched; DTD lookups go through TmxDtdResolver instead.
        sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        sax.setEntityResolver(new TmxDtdResolver());
        sax.setValidation(true);
        try
        {
            // This feature is specific to Xerces: it validates only when the document declares a
            // grammar. Parsers without it throw SAXException, which is ignored so that the plain
            // validation set above still applies.
            sax.setFeature("http://apache.org/xml/features/validation/dynamic", true);
        }
        catch (SAXException e)
        {
        }
        // Tracks the bytes read so far, which the TU handler turns into a progress percentage.
        MonitoringFileInputStream stream = new MonitoringFileInputStream(p_fileName);
        InputSource src = new InputSource(stream);
        parseFile(sax, src, stream);
    }
    
    /**
     * Registers streaming handlers for the root, the header and each TU, then parses. Each handled
     * element is detached, so memory stays bounded whatever the file size.
     */
    private void parseFile(final SAXReader p_reader,
                           final InputSource p_input, final MonitoringFileInputStream p_stream)
        throws DocumentException
    {
        final SAXReader reader = p_reader;
        final MonitoringFileInputStream stream = p_stream;
       
        reader.addHandler("/tmx", new ElementHandler()
        {
            public final void onStart(ElementPath e)
            {
                Element root = e.getCurrent();
                // The root's onStart fires before any child ends, so the header handler below
                // always sees the version (null if the attribute is absent).
                m_tmxVersion = root.attributeValue("version");
            }

            public final void onEnd(ElementPath e)
            {
            }
        });

        reader.addHandler("/tmx/header", new ElementHandler()
        {
            public final void onStart(ElementPath e)
            {
            }

            public final void onEnd(ElementPath e)
            {
                Element header = e.getCurrent();
                m_header = new TmxHeader(header);
                m_header.setTmxVersion(m_tmxVersion);
                // Without a callback, elements are still parsed and detached.
                if (m_callback != null)
                {
                    m_callback.handle(m_header);
                }
                // Detached after the callback so the callback sees the complete element.
                header.detach();
            }
        });

        reader.addHandler("/tmx/body/tu", new ElementHandler()
        {
        	int i =0;
            public final void onStart(ElementPath e)
            {
            }

            public final void onEnd(ElementPath e)
            {
            	// Reported before the TU is handled, so the first TU reports count 1.
            	shout();
                Element tu = e.getCurrent();
                if (m_callback != null)
                {
                    if (!m_callback.handle(new Tu(tu)))
                    {
                    	// Serialized before detach below; the TU is detached whether or not it was
                    	// valid.
                    	m_callback.invalidTu(tu.asXML());
                    }
                }
                tu.detach();
            }
            
            private final void shout() {
            	if (TmxFileReader.this._listener == null) {
            		return;
            	}
            	
            	// Counts TUs only while a listener is present.
            	i++;
            	
            	// The 100L forces long arithmetic so large byte counts do not overflow int.
            	// Example: 30,000,000 of 60,000,000 bytes gives 50.
            	int dec = (int) (stream.getCounter() * 100L / stream.getTotal());
            	
            	try {
            		_listener.listen(i, dec, null);
            	} catch (IOException e) {
            		// onEnd cannot throw checked exceptions, so the IOException is wrapped; it
            		// leaves reader.read and stops parsing.
            		throw new TmxImporterReaderListenerException(e);
            	}
            }
        });

        reader.read(p_input);
    }

    /**
     * Returns the header read from file. May return null if header
     * has not been read yet (e.g. parser has not yet encountered header
     * element).
     *
     * @return the header read from file.
     */
    public TmxHeader getHeader()
    {
        return m_header;
    }

    /**
     * Returns the TMX version of read file or null if no version info
     * found or root element has not been read yet.
     * <p>
     * The method may be invoked from within TmxReaderCallback instance. This
     * method may be used when translation unit is found.
     *
     * @return the tmx version of read file or null if no version info.
     */
    public String getTmxVersion()
    {
        return m_tmxVersion;
    }

	public String getFileName() {
		return m_fileName;
	}
}
