package org.brarimex.tm3.xmx.common;

import java.io.IOException;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.tm3.tmimportexport.MonitoringFileInputStream;
import org.xml.sax.InputSource;

/**
 * Streams an XMX file with dom4j path handlers. Each header and tu is passed to the callback and
 * then detached, so the finished parts of the body are not kept in memory.
 */
public class XmxFileReader
implements XmxConstants
{
    /**
     * XMX reader interface. The callback object should be an instantiation of this class 
     * if the file reader should hang on SAX events.
     */
    public interface XmxReaderCallback 
    {
        void handle(XmxHeader xmxHeader);

        /**
         * Returning false marks the TU as rejected. The reader then passes the tu's XML to
         * invalidSegment.
         */
        boolean handle(XmxTu xmxTu);
        
        void invalidSegment(String tuXml);
    }

    /**
     * Unchecked wrapper so that an IOException from progress reporting can leave an
     * ElementHandler, which cannot throw checked exceptions.
     */
    public class XmxImporterReaderListenerException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        public XmxImporterReaderListenerException(Throwable cause)
        {
            super(cause);
        }
    }


    /**
     * Custom reader callback. It hangs on reader events and handles them.
     */
    private XmxReaderCallback m_callback;
    private XmxHeader m_header;
    private String m_xmxVersion;
    private String m_fileName;
    private ProcessStatusListener m_listener;

    /**
     * Performs DTD validation.
     */
    private boolean m_validate = true;


    /**
     * Constructor
     * 
     * @param p_callback - custom reader callback.
     */
    public XmxFileReader(XmxReaderCallback p_callback)
    {
        m_callback = p_callback;
        m_listener = null;
    }
    

    public XmxFileReader(XmxReaderCallback p_callback,
            ProcessStatusListener p_listener)
    {
        m_callback = p_callback;
        m_listener = p_listener;
    }


    /**
     * Runs XmxFileReader on specified input TRADOS XMX file.
     * 
     * @param p_fileName - name of the readable input file.
     * 
     * @throws Exception
     */
    public void readFile(String p_fileName)
    throws Exception
    {
        m_fileName = p_fileName;

        SAXReader reader = new SAXReader();
        // The parser must not fetch external general or parameter entities.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        reader.setFeature("http://xml.org/sax/features/namespaces", true);

        // DTD references are resolved through XmxDtdResolver.
        XmxDtdResolver entityResolver = new XmxDtdResolver();
        reader.setEntityResolver(entityResolver);
        
        // Read only here, so setValidate has to be called before readFile.
        reader.setValidation(m_validate);

        // This stream is also used for the byte counts behind the progress percentage.
        final MonitoringFileInputStream stream = new MonitoringFileInputStream(p_fileName);
        InputSource src = new InputSource(stream);
        
        try
        {
            parseFile(reader, src, stream);
        }
        finally
        {
            stream.close();
        }
    }

    private void parseFile(SAXReader p_reader, InputSource p_input, final MonitoringFileInputStream p_stream)
    throws DocumentException
    {
        // The version is captured when the root starts, so it is already set when the header
        // handler builds XmxHeader.
        p_reader.addHandler("/xmx",
            new ElementHandler() 
            {                
                public final void onStart(ElementPath p_elpath) 
                {
                    Element root = p_elpath.getCurrent();
                    m_xmxVersion = root.attributeValue(VERSION);
                }

                public final void onEnd(ElementPath p_elpath) 
                {
                }
            });

        p_reader.addHandler("/xmx/header",
            new ElementHandler() 
            {                
                public final void onStart(ElementPath p_elpath) 
                {
                }

                public final void onEnd(ElementPath p_elpath) 
                {
                    Element root = p_elpath.getCurrent();

                    // Built on end, when all header children are present. getHeader stays null
                    // until this point.
                    m_header = new XmxHeader(root);
                    m_header.setXmxVersion(m_xmxVersion);

                    if (m_callback != null)
                    {
                        m_callback.handle(m_header);
                    }

                    // prune events
                    root.detach();                    
                }
            });


        p_reader.addHandler("/xmx/body/tu",
            new ElementHandler() 
            {
                // Belongs to this handler instance and is only advanced when a listener is set.
                int tuCount = 0;
                
                public final void onStart(ElementPath p_elpath) 
                {
                }

                public final void onEnd(ElementPath p_elpath) 
                {
                    // Progress is reported before the callback, so the count includes the TU being
                    // handled.
                    shout();

                    Element tu = p_elpath.getCurrent();
                    if (m_callback != null)
                    {
                        boolean ok = m_callback.handle(new XmxTu(tu));
                        if (!ok)
                        {
                            // Serialized before the detach below, while the tu still holds its
                            // full content.
                            m_callback.invalidSegment(tu.asXML());
                        }
                    }

                    // prune events
                    tu.detach();
                }
                
                /**
                 * Reports progress (TU count and percentage of file read) to the listener.
                 */
                private final void shout() 
                {
                    if (m_listener == null) 
                    {
                        return;
                    }
                    tuCount += 1;
                    try 
                    {
                        long total = p_stream.getTotal();
                        long read = p_stream.getCounter();
                        // Percentage of bytes read, for example 512 of 2048 gives 25. A total of
                        // zero would throw ArithmeticException.
                        int prec = (int)(read * 100 / total);
                        m_listener.listen(tuCount, prec, null);
                    } 
                    catch (IOException e) 
                    {
                        // Propagates out of p_reader.read and readFile.
                        throw new XmxImporterReaderListenerException(e);
                    }
                }
            });

    // Runs all handlers synchronously and returns after the last element has been processed.
    p_reader.read(p_input);
}
    

    /**
     * Returns properly initialized instance of XmxHeader object.
     * 
     * @return instance of XmxHeader object
     */
    public XmxHeader getHeader()
    {
        return m_header;
    }


    /**
     * Returns XMX version as it is described in XMX document.
     * 
     * @return version of XMX as it is described in XMX document 
     */
    public String getXmxVersion()
    {
        // Null before parsing, and null if the root has no version attribute.
        return m_xmxVersion;
    }


    /**
     * Returns name of XMX file which is being processed.
     * 
     * @return name of XMX file which is being processed.
     */
    public String getFileName()
    {
        return m_fileName;
    }


    /**
     * Sets/resets DTD validation.
     * 
     * @param p_validate - true to perform DTD validation.
     */
    public void setValidate(boolean p_validate)
    {
        // Takes effect on the next readFile only.
        m_validate = p_validate;
    }
}
