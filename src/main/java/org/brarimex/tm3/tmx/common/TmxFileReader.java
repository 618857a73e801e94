/*
 * Streams a TMX file through a validating dom4j SAX reader and hands its pieces to a callback as
 * they finish parsing. The root handler records the version attribute first. The header handler
 * then builds a TmxHeader stamped with that version. Each body TU is wrapped in a Tu and offered
 * to the callback, and a rejected one is passed back as raw XML. Every finished header and TU is
 * detached so the in-memory tree stays small. After readFile returns, the header, version and file
 * name stay readable through the getters.
 */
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

public class TmxFileReader implements TmxConstants
{
    /**
     * May be null; every handler checks it and then only parses, so header and version are still
     * captured.
     */
    private TmxReaderCallback  m_callback;
    private TmxHeader          m_header;
    /**
     * Set by the "/tmx" start handler, which fires before the header ends, so the header can be
     * stamped with it; null when the attribute is absent.
     */
    private String             m_tmxVersion;
    private String             m_fileName;

    /*
     * A progress listener for feedback
     */
    private ProcessStatusListener _listener;

    public TmxFileReader(TmxReaderCallback p_callback)
    {
        m_callback = p_callback;
        _listener = null;
    }

    public TmxFileReader(TmxReaderCallback p_callback, ProcessStatusListener p_listener)
    {
        m_callback = p_callback;
        _listener = p_listener;
    }

    public void readFile(String p_fileName) throws Exception
    {
        m_fileName = p_fileName;

        SAXReader reader = new SAXReader();
        // External entities are switched off, and the DTD is resolved through TmxDtdResolver, so
        // validation does not depend on fetching files named in the document.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setEntityResolver(new TmxDtdResolver());
        reader.setValidation(true);
        try
        {
            // A parser that rejects this feature throws SAXException; it is swallowed and the file
            // is read with plain validation.
            reader.setFeature("http://apache.org/xml/features/validation/dynamic", true);
        }
        catch (SAXException ex)
        {
            // ignore
        }
        // The monitoring stream's counter and total drive the percentage reported to the listener
        // while parsing.
        MonitoringFileInputStream stream = new MonitoringFileInputStream(p_fileName);
        InputSource src = new InputSource(stream);
        parseFile(reader, src, stream);
    }

    private void parseFile(SAXReader p_reader, InputSource p_input, final MonitoringFileInputStream p_stream)
            throws DocumentException
    {

        SAXReader reader = p_reader;
        final MonitoringFileInputStream stream = p_stream;

        reader.addHandler("/tmx", new ElementHandler() {
            public final void onStart(ElementPath path)
            {
                Element element = path.getCurrent();
                m_tmxVersion = element.attributeValue("version");
            }

            public final void onEnd(ElementPath path)
            {
            }
        });

        reader.addHandler("/tmx/header", new ElementHandler() {
            public final void onStart(ElementPath path)
            {
            }

            public final void onEnd(ElementPath path)
            {
                Element element = path.getCurrent();
                m_header = new TmxHeader(element);
                m_header.setTmxVersion(m_tmxVersion);
                if (m_callback != null)
                {
                    m_callback.handle(m_header);
                }
                // Pruning the processed element keeps the built document from growing with the
                // file; the callback must copy whatever it needs before this point.
                element.detach();
            }
        });

        reader.addHandler("/tmx/body/tu", new ElementHandler() {
            // One counter per reader; it only advances while a listener is attached, so it equals
            // the number of TUs reported.
            int tuCount = 0;

            public final void onStart(ElementPath path)
            {
            }

            public final void onEnd(ElementPath path)
            {
                shout();

                Element element = path.getCurrent();
                // A false return from handle(Tu) marks the TU as invalid, and the callback then
                // receives its serialized XML through invalidTu.
                if (m_callback != null && !m_callback.handle(new Tu(element)))
                {
                    m_callback.invalidTu(element.asXML());
                }
                element.detach();
            }

            private final void shout()
            {
                if (_listener == null)
                {
                    return;
                }
                else
                {
                    tuCount++;
                }

                // Multiplying by 100L forces long arithmetic before the division; for example, a
                // counter of 512 with a total of 2048 gives 25.
                int prec = (int) (stream.getCounter() * 100L / stream.getTotal());
                try
                {
                    _listener.listen(tuCount, prec, null);
                }
                catch (IOException ex)
                {
                    // ElementHandler methods cannot throw checked exceptions, so the listener's
                    // IOException is wrapped in an unchecked one that escapes reader.read.
                    throw new TmxImporterReaderListenerException(ex);
                }
            }
        });

        reader.read(p_input);
    }

    public TmxHeader getHeader()
    {
        return m_header;
    }

    public String getTmxVersion()
    {
        return m_tmxVersion;
    }

    public String getFileName()
    {
        return m_fileName;
    }

    /**
     * Receives the header once when it closes, then each TU in document order.
     */
    public interface TmxReaderCallback
    {
        void handle(TmxHeader header);

        // Return true if the TU element is valid, false otherwise.
        boolean handle(Tu tu);

        // Invoked when TU is not valid.
        void invalidTu(String xml);
    }

    public class TmxImporterReaderListenerException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        public TmxImporterReaderListenerException(Throwable cause)
        {
            super(cause);
        }
    }
}
