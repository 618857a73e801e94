package org.brarimex.tm3.tmx.convertprocessor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.tm3.tmx.common.EmptyDtdResolver;
import org.brarimex.tm3.tmx.common.TmxDtdResolver;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared base for TMX converters. It loads a file as a dom4j Document, either with DTD validation
 * or without it, writes documents back out, and reports one-line progress messages. It also
 * decides whether a TU is usable. A subclass sets the source and target locales and bumps
 * m_entryCount before it calls preProcessTu. That call records the tuid and runs validateTu, which
 * drops any TU that is not a clean bilingual pair: it detaches the TU, counts it in m_errorCount
 * and reports it.
 */
public abstract class AbstractXmlConvertProcessor implements TmxConvertProcessor
{
    static Logger logger = LoggerFactory.getLogger(AbstractXmlConvertProcessor.class);

    //
    // listener: optional, if not null it will be used to provide information
    // to the user. Called with a bit of one-liner feedback.
    //
    private ProcessStatusListener m_listener;

    public void setListener(ProcessStatusListener p_listener)
    {
        m_listener = p_listener;
    }

    public ProcessStatusListener getListener()
    {
        return m_listener;
    }

    // -------------------------------------------------------------------------
    // data members
    // -------------------------------------------------------------------------

    protected TmxHeader m_header = null;
    /**
     * Must be non-null before validateTu runs, because getTuv calls equalsIgnoreCase on the locale
     * passed in.
     */
    protected String m_sourceLocale;
    protected String m_targetLocale;
    /**
     * Maintained by subclasses and used here only to number TUs in drop messages.
     */
    protected int m_entryCount = 0;
    /**
     * Incremented once for each TU that validateTu drops.
     */
    protected int m_errorCount = 0;
    /**
     * The tuid of the TU being validated; null when that attribute is missing, and then printed as
     * "null" in messages.
     */
    protected String m_tuId = "";

    protected boolean m_indent = false;
    protected String m_tmxFileName = null;

    // -------------------------------------------------------------------------
    // ctor
    // -------------------------------------------------------------------------

    public AbstractXmlConvertProcessor()
    {
        super();
    }

    // -------------------------------------------------------------------------
    // utilities
    // -------------------------------------------------------------------------
    public void setIndent()
    {
        // Once set, every later speak message is prefixed with a tab.
        m_indent = true;
    }

    public void speak(final String p_text)
    {
        if (m_listener != null)
        {
            try
            {
                // Progress numbers are passed as 0 because only the text matters here; listener
                // IOExceptions are ignored so reporting never stops a conversion.
                m_listener.listen(0, 0, (m_indent ? "\t" : "") + p_text);
            }
            catch (IOException ex)
            {
                // OK, ignore
            }
        }
    }

    /**
     * Parses with Xerces and DTD validation. Any failure, including a missing file or an invalid
     * document, is reported through speak and the log, and null is returned instead of throwing.
     */
    public Document validateDocument(String p_fileName)
    {
        Document doc = null;
        try
        {
            SAXReader reader = new SAXReader();
            reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setEntityResolver(new TmxDtdResolver());
            reader.setValidation(true);
            doc = reader.read(new File(p_fileName));
        }
        catch (Throwable ex)
        {
            speak("File `" + p_fileName + "' not found or not valid XML, ignoring (" + ex.getMessage() + ")");
            logger.warn("File not found or invalid XML, ignoring exception : " + p_fileName, ex);
        }
        return doc;
    }

    /**
     * Reads without validation and resolves the DTD through EmptyDtdResolver. As in
     * validateDocument, any failure is reported and the method returns null.
     */
    public Document getDocument(String p_fileName)
    {
        try
        {
            SAXReader reader = new SAXReader();
            reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setEntityResolver(new EmptyDtdResolver());
            reader.setValidation(false);
            return reader.read(new File(p_fileName));
        }
        catch (Throwable ex)
        {
            speak("File `" + p_fileName + "' not found or not valid XML, ignoring (" + ex.getMessage() + ")");
            logger.warn("File not found or invalid XML, ignoring exception : " + p_fileName, ex);
        }
        return null;
    }

    public Document getDocument(InputStream p_stream)
    {

        // first place the input stream to a temporary file
        File tempFile = null;

        try
        {

            tempFile = File.createTempFile("dump-of-inmemory-inputstream", ".tmp");
            // it gets deleted anyway when the JVM terminates normally
            tempFile.deleteOnExit();

            OutputStream os = new FileOutputStream(tempFile);
            try
            {
                IOUtils.copy(p_stream, os);
            }
            finally
            {
                os.close();
            }

        }
        catch (Throwable ex)
        {
            speak("InputStream does not contain valid XML, ignoring (" + ex.getMessage() + ")");
            logger.warn("InputStream does not contain valid XML, ignoring  exception", ex);
            try
            {
                tempFile.delete();
            }
            catch (Throwable t)
            {
                // do nothing here
            }
        }

        return null;
    }

    /** Writes out the XML to an UTF-8 file. */
    public void writeDocument(Document p_doc, String p_fileName) throws IOException
    {
        // UTF-8 is set explicitly rather than left to the platform default, and the writer is
        // closed in finally even if serialization fails.
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(p_fileName), "UTF-8"));
        try
        {
            p_doc.write(writer);
        }
        finally
        {
            writer.close();
        }
    }

    /**
     * The caller owns the writer; it is not closed here.
     */
    public void writeDocument(Document p_doc, Writer p_writer) throws IOException
    {
        p_doc.write(p_writer);
    }

    public void setTargetLocale(String p_trgLocale)
    {
        m_targetLocale = p_trgLocale;
    }

    /**
     * Returns the first tuv whose "lang" attribute matches the locale ignoring case, so "en-US"
     * matches "EN-us". A tuv without the attribute never matches, and the result is null when no
     * tuv matches.
     */
    protected Element getTuv(Element p_tu, String p_locale)
    {
        List<Element> elements = p_tu.elements("tuv");
        for (Element tuv : elements)
        {
            String locale = tuv.attributeValue("lang");
            if (p_locale.equalsIgnoreCase(locale))
            {
                return tuv;
            }
        }
        return null;
    }

    protected String getTuProp(Element p_tu, String p_propName)
    {
        // A missing attribute yields "" so callers need no null check.
        return (p_tu.attributeValue(p_propName) == null ? "" : p_tu.attributeValue(p_propName));
    }

    /**
     * This method pre-process a TU by determining whether it needs to be
     * filtered, filling out the necessary fields and returning a flag saying
     * whether to process it any further.
     */
    protected boolean preProcessTu(Element p_tu)
    {
        // first, get ID (and log it)
        m_tuId = p_tu.attributeValue("tuid");

        // Next, get & check default locales
        if (validateTu(p_tu))
        {
            // True means the TU was already reported, detached and counted, so the caller must
            // skip it.
            return true;
        }

        // Next, normalize text for easier processing 'downstream'
        p_tu.normalize();
        // Only valid TUs are normalized; dom4j merges adjacent text nodes and drops empty ones.
        // Returning false tells the caller to keep processing.
        return false;
    }

    /**
     * Checks run in a fixed order: exactly two tuvs, then a source tuv, then a target tuv, then
     * non-blank source and target seg text. The first failure reports, detaches, counts and
     * returns true. For example, a TU with three tuvs logs "...doesn't have 2 tuvs (has 3)."
     */
    protected boolean validateTu(Element p_tu)
    {
        StringBuffer sb = null;
        List<Element> children = p_tu.elements("tuv");
        if (children.size() != 2)
        {
            sb = new StringBuffer("Dropped TU: Expecting bilingual input. TU doesn't have 2 tuvs (has ");
            sb.append(Integer.toString(children.size()));
            sb.append(").");
            sb.append(" TU ");
            sb.append(Integer.toString(m_entryCount));
            sb.append(" (id ");
            sb.append(m_tuId);
            sb.append(")");
            speak(sb.toString());
            logger.info(sb.toString());
            // Detaching removes the TU from its body, so a document written afterwards no longer
            // contains it.
            p_tu.detach();
            m_errorCount++;
            // To be handled by either regurgitation or elimination
            // on a per-converter basis
            return true;
        }

        // look up the source tuv by the source locale
        Element sourceTuv = getTuv(p_tu, m_sourceLocale);
        if (sourceTuv == null)
        {
            sb = new StringBuffer("Dropped TU: Source tuv not found.");
            sb.append(" TU ");
            sb.append(Integer.toString(m_entryCount));
            sb.append(" (id ");
            sb.append(m_tuId);
            sb.append(")");
            speak(sb.toString());
            logger.info(sb.toString());
            p_tu.detach();
            m_errorCount++;
            // To be handled by either regurgitation or elimination
            // on a per-converter basis
            return true;
        }

        Element targetTuv = getTuv(p_tu, m_targetLocale);
        if (targetTuv == null)
        {
            sb = new StringBuffer("Dropped TU: Target tuv not found.");
            sb.append(" TU ");
            sb.append(Integer.toString(m_entryCount));
            sb.append(" (id ");
            sb.append(m_tuId);
            sb.append(")");
            speak(sb.toString());
            logger.info(sb.toString());
            p_tu.detach();
            m_errorCount++;
            // To be handled by either regurgitation or elimination
            // on a per-converter basis
            return true;
        }

        Element sourceSeg = sourceTuv.element("seg");
        Element targetSeg = targetTuv.element("seg");

        // getText reads only the seg's own text nodes, so a seg holding only whitespace, or only
        // child tags, counts as blank and is dropped.
        if (StringUtils.isBlank(sourceSeg.getText()))
        {
            sb = new StringBuffer("Dropped TU: Empty source.");
            sb.append(" TU ");
            sb.append(Integer.toString(m_entryCount));
            sb.append(" (id ");
            sb.append(m_tuId);
            sb.append(")");
            speak(sb.toString());
            logger.info(sb.toString());
            p_tu.detach();
            m_errorCount++;
            // To be handled by either regurgitation or elimination
            // on a per-converter basis
            return true;
        }

        if (StringUtils.isBlank(targetSeg.getText()))
        {
            sb = new StringBuffer("Dropped TU: Empty Target.");
            sb.append(" TU ");
            sb.append(Integer.toString(m_entryCount));
            sb.append(" (id ");
            sb.append(m_tuId);
            sb.append(")");
            speak(sb.toString());
            logger.info(sb.toString());
            p_tu.detach();
            m_errorCount++;
            // To be handled by either regurgitation or elimination
            // on a per-converter basis
            return true;
        }
        // All five checks passed, so both tuvs exist and both segs have text.
        return false;
    }
}
