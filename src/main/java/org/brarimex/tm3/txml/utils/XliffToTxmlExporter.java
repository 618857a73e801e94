package org.brarimex.tm3.txml.utils;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.xliff.common.XliffHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports a XLIFF/TXLF into TXML format. Strips XLIFF from TXML and stores it into the skeletons.
 * Tags in XLIFF are stored into the TXML segments as &lt;ut> elements, plain text is stored as plain
 * text (segment = source).
 */
public class XliffToTxmlExporter {

    private static Logger m_logger = LoggerFactory.getLogger(XliffToTxmlExporter.class);

    private static transient String EOL = "\n";
    public static final String s_TOOL = "TDC TxlfToTxml";
    public static final String s_TOOLVERSION = "1.01";
    private ProcessStatusListener listener;

    private boolean expandTags = false;
    private boolean debug;

    // the file to write to
    private String m_filename;
    private PrintWriter m_writer;

    private XliffHeader xliffHeader;

    private String targetLocale;

    // The effective source locale, taken from the source locale of the TXLF header.
    private String effectiveSourceLocale;

    // The effective target locale, taken from the TXLF header or else from the caller-set
    // targetLocale.
    private String effectiveTargetLocale;

    /**
     * Reset to 1 by each convert and increased once per trans-unit, so blocks are numbered 1, 2, 3
     * in document order. Conversion state lives in fields, so one instance runs one conversion at
     * a time.
     */
    private int blockId;

    public void setConfiguration(Configuration p_properties) {
    }

    /**
     * Logs the specified message to the system logger at DEBUG level.
     *
     * @param p_message
     *            the message to log.
     */
    public void debug(String p_message) {
        if (!debug) {
            return;
        }
        if (m_logger != null) {
            if (m_logger.isDebugEnabled()) {
                m_logger.debug(p_message);
            }
        } else {
            System.err.println("debug: " + p_message);
        }
    }

    /**
     * Logs the specified message to the system logger at INFO level.
     *
     * @param p_message
     *            the message to log.
     */
    public void info(String p_message) {
        if (m_logger != null) {
            m_logger.info(p_message);
        } else {
            System.err.println("info: " + p_message);
        }
    }

    /**
     * Logs the specified message to the system logger at ERROR level.
     *
     * @param p_message
     *            the message to log.
     */
    public void error(String p_message) {
        if (m_logger != null) {
            m_logger.error(p_message);
        } else {
            System.err.println("error: " + p_message);
        }
    }

    /**
     * Creates the output file based on the given TXML base file name.
     */
    private void createOutputFile(String p_base, OutputStream stream) throws IOException {
        // With a stream, output goes there and m_filename is left unchanged. Otherwise p_base plus
        // ".txml" is used, e.g. "doc.txlf" becomes "doc.txlf.txml", which the importer turns back
        // into "doc.txlf".
        if (stream != null) {
            m_writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(
                    stream), "UTF8"));
        } else {
            m_filename = p_base + ".txml";
            debug("Writing to file " + m_filename);
            m_writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(
                    new FileOutputStream(m_filename)), "UTF8"));
        }
    }

    /**
     * Gets the last child of the txml element if it is a skeleton block. If not, creates a new
     * skeleton block.
     *
     * @param txml
     *            The TXML document as XML tree.
     * @return Last child of the TXML as skeleton, or new skeleton block if no skeleton yet.
     */
    private Element getLastOrNewSkeleton(Element txml) {
        // Consecutive fragments merge into one skeleton element. A new one starts only after a
        // translatable block, so skeletons and translatables alternate in document order.
        if (txml.hasContent()) {
            Node lastNode = (Node) txml.content().get(txml.content().size() - 1);

            if (lastNode.getNodeType() == Node.ELEMENT_NODE &&
                    "skeleton".equals(lastNode.getName()))
            {
                return (Element) lastNode;
            }

        }
        return txml.addElement("skeleton");
    }

    /**
     * Appends the given skeleton text to the TXML's skeleton element, or create a new skeleton
     * element if needed.
     *
     * @param txml
     *            The TXML document
     * @param skeleton
     *            The skeleton fragment to add.
     */
    private void addSkeleton(Element txml, String skeleton) {
        Element skel = getLastOrNewSkeleton(txml);
        skel.setText(skel.getText() + skeleton);
    }

    /**
     * Converts the given internal tag in XLIFF into a &lt;ut> element in TXML.
     *
     * @param segment
     *            the TXML element to add the &lt;ut> element to
     * @param tag
     *            the XLIFF internal tag element
     */
    private void convertInternalTag(Element segment, Element tag) {
        // Maps id, rid and ctype onto x, i and type. The text is the whole tag serialized without
        // namespaces, and the importer writes it back verbatim.
        Element ut = segment.addElement("ut");
        ut.addAttribute("x", tag.attributeValue("id"));
        ut.addAttribute("i", tag.attributeValue("rid"));
        ut.addAttribute("type", tag.attributeValue("ctype"));
        ut.setText(XmlUtils.asXmlNoNamespace(tag));
    }

    /**
     * A null TXLF element leaves the TXML tuv empty. Each element child becomes one ut with its
     * nested content kept inside the serialized text. Text is copied as is.
     */
    private void convertTuv(Element tuv, Element txmlTuv) {
        if (txmlTuv == null) return;
        List<Node> content = txmlTuv.content();

        for (Node node : content) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                convertInternalTag(tuv, (Element) node);
            } else if (node.getNodeType() == Node.TEXT_NODE) {
                tuv.addText(node.getText());
            }
        }
    }

    /**
     * Converts the given TXLF segment into a TXML segment.
     *
     * @param transunit
     *            the enclosing <trans-unit>
     * @param source
     *            the TXLF <source> element
     * @param target
     *            the TXLF <target> element.
     * @return the <translatable><segment> to append to txml.
     */
    private Element convertSegment(Element transunit, Element source, Element target) {

        // add the translatable stuff
        Element translatable = DocumentFactory.getInstance().createElement("translatable");
        translatable.addAttribute("blockId", String.valueOf(blockId++));
        translatable.addAttribute("datatype", transunit.attributeValue("datatype")); // copy from
                                                                                     // trans-unit
        translatable.addAttribute("canmerge", "false");
        translatable.addText(EOL);

        // add the segment
        Element segment = translatable.addElement("segment");
        // Each translatable holds exactly one segment, so its id is always "1".
        segment.addAttribute("segmentId", "1");
        segment.addText(EOL);
        translatable.addText(EOL);

        // set GS4TR score and add (empty) source/target
        String score = ((target != null) && StringUtils.isNotBlank(target
                .attributeValue("gs4tr:score")))
                        ? target.attributeValue("gs4tr:score") : "0";
        // The score comes from gs4tr:score on the target, or "0" when the target is null or the
        // value is blank.
        segment.addAttribute("score", score);
        Element sourceTuv = segment.addElement("source");
        segment.addText(EOL);
        Element targetTuv = segment.addElement("target");
        segment.addText(EOL);

        // convert source and target
        convertTuv(sourceTuv, source);
        convertTuv(targetTuv, target);

        return translatable;
    }

    private void convertTransUnit(Element txml, Element transunit) {

        // The trans-unit's start tag goes to the skeleton first. The matching end tag is added
        // after all children.
        addSkeleton(txml, XmlUtils.elementToStringNoNamespace(transunit));

        Element source = transunit.element("source");
        Element target = transunit.element("target");

        // A missing target is inserted right after source, so the importer has a place to write
        // the translation. Without a source, indexOf gives -1 and the target goes to index 0.
        if (null == target) {
            target = DocumentFactory.getInstance().createElement("target");
            transunit.content().add((transunit.content().indexOf(source)) + 1, target);
        }

        List<Node> children = transunit.content();
        for (Node node : children) {
            if (node.getNodeType() == Node.TEXT_NODE) {
                // output text in trans-unit as skeleton
                addSkeleton(txml, node.getText());
            } else if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                // Only the target's start tag, the segment and its end tag are emitted here. The
                // target's old content lives only in the segment, and the importer writes it back
                // between the two tags.
                if (element.getName().equals("target")) {
                    addSkeleton(txml, XmlUtils.elementToStringNoNamespace(element));
                    txml.add(convertSegment(transunit, source, target));
                    addSkeleton(txml, "</" + element.getName() + ">");
                } else {
                    addSkeleton(txml, XmlUtils.asXmlNoNamespace(element));
                }
            }
        }

        addSkeleton(txml, "</" + transunit.getName() + ">");
    }

    /**
     * Recurses through the tree, so trans-units at any depth become segments. All other markup and
     * text is copied to the skeleton.
     */
    private void convertAnyElement(Element txml, Element element) throws IOException {
        if (element.getName().equals("trans-unit")) {
            convertTransUnit(txml, element);
        } else {
            // Elements without content are serialized whole. Others are split into start tag,
            // children and end tag, so nested trans-units can be reached.
            if (!element.hasContent()) {
                addSkeleton(txml, XmlUtils.asXmlNoNamespace(element));
            } else {
                addSkeleton(txml, XmlUtils.elementToStringNoNamespace(element));
                List<Node> children = element.content();
                for (Node node : children) {
                    if (node.getNodeType() == Node.TEXT_NODE) {
                        addSkeleton(txml, node.getText());
                    } else if (node.getNodeType() == Node.ELEMENT_NODE) {
                        convertAnyElement(txml, (Element) node);
                    }
                }
                addSkeleton(txml, "</" + element.getName() + ">");
            }
        }
    }

    private void convertInternal(Document txlfDoc, String p_url) throws IOException {
        // get the XLIFF/file element
        Element root = txlfDoc.getRootElement();
        Element file = root.element("file");

        try {
            // create XLIFF header and set locales
            xliffHeader = new XliffHeader(file);

            setEffectiveSourceLocale(xliffHeader);
            setEffectiveTargetLocale(xliffHeader);

            // A blank target locale already throws inside setEffectiveTargetLocale. In practice this
            // check catches a missing source locale.
            if (!(haveEffectiveSourceLocale() && haveEffectiveTargetLocale())) {
                throw new RuntimeException("No source/target locales found in XLIFF/TXLF or cmdline (use -t locale)!");
            }

            Document txmlDoc = DocumentFactory.getInstance().createDocument("UTF-8");
            Element txml = txmlDoc.addElement("txml");

            txml.addAttribute("version", "1.0");
            txml.addAttribute("locale", getEffectiveSourceLocale());
            txml.addAttribute("targetlocale", getEffectiveTargetLocale());
            txml.addAttribute("datatype", Constants.DATATYPE);
            txml.addAttribute("segtype", "sentence");
            txml.addText(EOL);

            // start the skeleton with the XML declaration and the root start tag
            addSkeleton(txml, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            // The skeleton rebuilds the XLIFF from its declaration onward. The importer joins
            // skeleton text and targets in document order.
            addSkeleton(txml, XmlUtils.elementToStringWithNamespaces(root));

            // process the root content "front to back", and convert (and preserve)
            // everything found
            List<Node> children = root.content();
            for (Node node : children) {
                if (node.getNodeType() == Node.TEXT_NODE) {
                    addSkeleton(txml, node.getText());
                } else if (node.getNodeType() == Node.ELEMENT_NODE) {
                    convertAnyElement(txml, (Element) node);
                }
            }

            // close up
            addSkeleton(txml, "</xliff>");
            addSkeleton(txml, EOL);

            // write converted XML
            txmlDoc.write(m_writer);
            if (m_writer.checkError()) {
                throw new IOException("Error writing TXML output");
            }

        } finally {
            // and finally close up shop
            IOUtils.closeQuietly(m_writer);
        }
    }

    /**
     * Converts this file from TXLF-to-TXML.
     *
     * @param p_url
     *            the filename of the file to convert
     * @return the converted file
     * @exception IOException
     *                if an I/O error occurred.
     */
    public String convert(String p_url) throws IOException {
        Document document = XmlParser.parseXmlFile(p_url);
        // Adjacent text nodes are merged, so each text run becomes one skeleton fragment or
        // segment text.
        document.normalize();

        blockId = 1;
        createOutputFile(p_url, null);
        convertInternal(document, p_url);
        speak("done");
        return m_filename;
    }

    public void convert(InputStream in, OutputStream out) throws IOException {
        Document document = XmlParser.parseInputStream(in);
        document.normalize();

        blockId = 1;
        createOutputFile(null, out);
        // Unlike the file variant, this sends no "done" message to the listener.
        convertInternal(document, null);
    }

    //
    // Property Accessor Methods
    //

    /**
     * Returns the expand-tags flag.
     */
    public boolean isExpandTags() {
        return expandTags;
    }

    /**
     * Sets the expand-tags flag.
     */
    public void setExpandTags(boolean expandTags) {
        this.expandTags = expandTags;
    }

    /**
     * Return TRUE if debugging messages should be printed.
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * Enable/ disable printing of debugging messages.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /*
     * @param header
     *            TXLF header
     * 
     *            Sets the effective source locale on this exporter object from the source
     *            locale of the TXLF header, if there is one.
     */
    private void setEffectiveSourceLocale(XliffHeader header) {
        if (StringUtils.isNotEmpty(header.getSourceLocale())) {
            // The locale is normalized through Locale.makeLocale. If the header has none, the
            // field is cleared.
            effectiveSourceLocale = Locale.makeLocale(header.getSourceLocale())
                    .toWordFastLocaleFormat();
        } else {
            effectiveSourceLocale = null;
        }
    }

    /*
     * @param header
     *            TXLF header
     * 
     *            Sets the effective target locale on this exporter object. The effective target
     *            locale is the target locale in the TXLF file, or else the caller-set target
     *            locale.
     */
    private void setEffectiveTargetLocale(XliffHeader header) {
        String locale = targetLocale;

        // A target locale in the TXLF header takes precedence over the one set with
        // setTargetLocale.
        if (StringUtils.isNotEmpty(header.getTargetLocale())) {
            locale = header.getTargetLocale();
        }

        if (StringUtils.isBlank(locale)) {
            throw new RuntimeException("Target locale not set, use -p locale.");
        }

        effectiveTargetLocale = Locale.makeLocale(locale).toWordFastLocaleFormat();
    }

    /*
     * Gets the effective source locale.
     * 
     * @return effective source locale
     */
    private String getEffectiveSourceLocale() {
        return effectiveSourceLocale;
    }

    /*
     * Gets the effective target locale.
     * 
     * @return effective target locale
     */
    private String getEffectiveTargetLocale() {
        return effectiveTargetLocale;
    }

    /*
     * @return true if an effective source locale is set; false otherwise.
     */
    private boolean haveEffectiveSourceLocale() {
        return StringUtils.isNotEmpty(effectiveSourceLocale);
    }

    /*
     * @return true if an effective target locale is set; false otherwise.
     */
    private boolean haveEffectiveTargetLocale() {
        return StringUtils.isNotEmpty(effectiveTargetLocale);
    }

    /*
     * Sets the target locale.
     * 
     * @param value
     *            new target locale to use.
     */
    public void setTargetLocale(String value) {
        targetLocale = value;
    }

    public void setListener(ProcessStatusListener value) {
        listener = value;
    }

    /**
     * Does nothing when no listener is set.
     */
    private void speak(String p_message) {
        if (listener != null) {
            try {
                // An IOException from the listener means the process has been cancelled.
                listener.listen(0, 0, p_message);
            } catch (IOException ex) {
                throw new UserAbortException();
            }
        }
    }
}
