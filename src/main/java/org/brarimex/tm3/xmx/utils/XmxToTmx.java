/*
 * Converts XMX translation-memory files to TMX 1.4, writing one output file per input whose name
 * is the input path with ".tmx" appended. convert stores the target name and passes this object to
 * an XmxFileReader as its callback. The reader's header callback opens the writer and prints the
 * TMX prolog, header and opening body tag, each TU callback converts and prints one TU, and
 * closeFile ends the document. The writer, file name and header are instance fields shared across
 * these calls, so one instance handles one file at a time. Each TUV segment is copied and its
 * XLIFF-style inline tags are rewritten as TMX inline tags.
 */
package org.brarimex.tm3.xmx.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.tmimportexport.Constants;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.tmx.common.Tuv;
import org.brarimex.tm3.xmx.common.XmxFileReader;
import org.brarimex.tm3.xmx.common.XmxHeader;
import org.brarimex.tm3.xmx.common.XmxTu;
import org.brarimex.tm3.xmx.common.XmxTuv;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This program converts an XMX file to TMX.
 * 
 */
public class XmxToTmx implements XmxFileReader.XmxReaderCallback
{
    static Logger logger = LoggerFactory.getLogger(XmxToTmx.class);

    /**
     * Number of TUs written for the current file; reset at the start of each convert and returned
     * at its end.
     */
    private int m_tuCount = 0;
    private String filename;
    /**
     * Kept from the header callback so startFile can copy its source language and segmentation
     * type into the TMX header.
     */
    private XmxHeader xmxHeader;
    /**
     * Null until the header callback runs; handle(XmxTu) and closeFile print to it, so they depend
     * on the header having been handled first.
     */
    private PrintWriter writer;

    public static void main(String[] argv)
    {
        System.exit(main2(argv));
    }

    /**
     * Returns -1 for -h, an unknown option or no file names, and 0 otherwise, even when some files
     * are missing or fail to convert; those files are only reported on stderr.
     */
    public static int main2(String[] argv)
    {
        // Parse the command line options
        Arguments getopt = new Arguments();
        boolean verbose = false;

        getopt.setUsage(new String[]
        { "Usage: XmxToTmx file.xmx [files...]", "", "Converts an XMX file to TMX.", "", "Options:", "\t-v: verbose mode", "\t-h: show this help.", "" });

        // An empty array is passed as the second argument, and only the flags -v and -h are
        // handled by the switch below.
        getopt.parseArgumentTokens(argv, new char[0]);

        int c;

        while ((c = getopt.getArguments()) != -1)
        {
            switch (c)
            {
                case 'v':
                    verbose = true;

                    break;

                case 'h':
                default:

                    if (c != 'h')
                    {
                        System.err.println("Unrecognized option -" + (char) c + ".\n");
                    }

                    getopt.printUsage();

                    return -1;
            }
        }

        List<String> fileNames = getopt.getAllFiles();

        if (fileNames.size() == 0)
        {
            System.err.println("No filename specified.\n");
            getopt.printUsage();

            return -1;
        }

        // One instance is reused for every file; convert resets its count and file name on each
        // call.
        XmxToTmx analyzer = new XmxToTmx();

        for (String fileName : fileNames)
        {
            // A missing file is reported and skipped, so the remaining files are still converted.
            if (!new File(fileName).exists())
            {
                System.err.println("File `" + fileName + "' does not exist.");
                continue;
            }

            try
            {
                int tuCount = analyzer.convert(fileName);

                System.out.println(fileName + ": " + tuCount + " TUs converted to TMX successfully.");
            }
            catch (Throwable ex)
            {
                // The stack trace is printed only with -v; otherwise just the exception message is
                // shown.
                if (verbose)
                    ex.printStackTrace();

                System.err.println(fileName + ": error: " + ex.getMessage());
            }
        }

        return 0;
    }

    private PrintWriter startFile(String p_filename) throws IOException
    {
        // Output is encoded as UTF-8 to match the XML declaration printed next; an existing file
        // with the same name is overwritten.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(p_filename)), "UTF8"));
        writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");

        // Initialize the TMX header
        TmxHeader tmxHeader = new TmxHeader();
        tmxHeader.setTmxVersion("1.4");
        // xmxHeader must already be set when this runs, which handle(XmxHeader) does just before
        // calling startFile.
        tmxHeader.setOriginalFormat(xmxHeader.getOriginalFormat());
        tmxHeader.setCreationDate(new Date());
        // The creation id is the operating-system user running the conversion, read from the
        // user.name system property.
        tmxHeader.setCreationId(System.getProperty("user.name"));
        tmxHeader.setCreationTool("AP4");
        tmxHeader.setCreationToolVersion(Constants.AP_CREATIONTOOL_VERSION);
        tmxHeader.setSegmentationType(xmxHeader.getSegtype());
        tmxHeader.setOriginalFormat("TMS TM");
        tmxHeader.setAdminLang("EN-US");
        tmxHeader.setSourceLang(xmxHeader.getSourceLang());
        tmxHeader.setDatatype("unknown");
        tmxHeader.setOriginalEncoding("UTF-8");

        // The declaration, root element and header are printed in this order and the body is then
        // opened; closeFile supplies the matching closing tags.
        writer.println(tmxHeader.getTmxDeclaration());
        writer.println(tmxHeader.getTmxXml());
        writer.println(tmxHeader.getHeaderXml());
        writer.println("<body>");

        return writer;
    }

    /**
     * PrintWriter does not throw on write failures, so checking checkError after close is how a
     * failed write is detected; it is turned into an IOException naming the .tmx file.
     */
    private void closeFile() throws IOException
    {
        writer.println("</body>");
        writer.println("</tmx>");

        writer.close();

        if (writer.checkError())
        {
            throw new IOException("Error writing file " + filename + ".tmx");
        }
    }

    /*
     * Parses an XMX file and converts it to TMX.
     */
    public int convert(String filename) throws Exception
    {
        // Reset on every call because the same instance may convert several files in turn.
        m_tuCount = 0;

        this.filename = filename;

        try
        {
            XmxFileReader reader = new XmxFileReader(this);
            reader.setValidate(false);
            // readFile drives the callbacks below: the header callback opens the output, and each
            // TU is then written as soon as it is read.
            reader.readFile(filename);
            closeFile();
        }
        catch (Throwable ex)
        {
            // If any errors occur, delete the TMX file
            FileUtils.deleteQuietly(new File(filename + ".tmx"));

            throw ex;
        }
        finally
        {
            // Closes the writer on the error path, where closeFile was not reached; closing an
            // already closed PrintWriter has no effect.
            IOUtils.closeQuietly(writer);
        }

        return m_tuCount;
    }

    /**
     * IOException is wrapped in RuntimeException because this callback allows no checked
     * exception; it propagates out of readFile into convert, which then deletes the output.
     */
    @Override
    public void handle(XmxHeader header)
    {
        try
        {
            this.xmxHeader = header;
            writer = startFile(filename + ".tmx");
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Always returns true; each TU is counted, converted and printed right away instead of being
     * collected.
     */
    @Override
    public boolean handle(XmxTu tu)
    {
        m_tuCount++;

        Tu tmxTu = convertXmxToTmx(tu);

        writer.println(tmxTu.getXml());

        return true;
    }

    /**
     * Invalid segments reported by the reader are ignored, so they are neither counted nor
     * written.
     */
    @Override
    public void invalidSegment(String segment)
    {
    }

    /**
     * Converts the XMX tu to TMX tu, change the TMX's segment.
     * 
     * @param tu
     * @return converted Tmx TU
     */
    private Tu convertXmxToTmx(XmxTu tu)
    {
        // Copies the TU-level metadata field by field; props are passed on as serialized XML, and
        // every TUV goes through the TUV overload.
        Tu result = new Tu();

        result.setCreationId(tu.getCreationId());
        result.setCreationDate(tu.getCreationDate());
        result.setChangeId(tu.getChangeId());
        result.setChangeDate(tu.getChangeDate());
        result.setDataType(tu.getDataType());
        result.setUsageCount(tu.getUsageCount());
        result.setSrclang(tu.getSrclang());

        ArrayList<Element> props = tu.getProps();

        for (int i = 0, max = props.size(); i < max; i++)
        {
            Element prop = props.get(i);

            result.addProp(prop.asXML());
        }

        ArrayList<XmxTuv> tuvs = tu.getTuvs();

        for (int i = 0, max = tuvs.size(); i < max; i++)
        {
            XmxTuv tuv = tuvs.get(i);

            result.addTuv(convertXmxToTmx(tuv));
        }

        return result;
    }

    /**
     * Converts the XMX tuv to a TMX tuv, mapping the XLIFF inline tags of the segment to TMX ones.
     * 
     * @param tuv
     * @return converted Tmx TUV
     */
    private Tuv convertXmxToTmx(XmxTuv tuv)
    {
        // Only the data type, language, props and segment are carried over to the TMX TUV.
        Tuv result = new Tuv();

        result.setDataType(tuv.getDataType());
        result.setLanguage(tuv.getLanguage());

        ArrayList<Element> props = tuv.getProps();

        for (int i = 0, max = props.size(); i < max; i++)
        {
            Element prop = props.get(i);
            result.addProp(prop.asXML());
        }

        // The segment is deep-copied so the tag rewriting below does not alter the XmxTuv's own
        // element.
        Element segment = (Element) tuv.getSegment().clone();

        // Remove all <mrk> elements, but keep their contents
        XmlUtils.removeElementsPullupContent(segment, "mrk");

        // Only direct children of the segment are converted; elements nested inside an inline tag
        // are stripped later by removeSubs instead.
        List<Node> nodes = segment.content();

        for (Node node : nodes)
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                Element tag = (Element) node;

                // XLIFF id becomes TMX x and rid becomes i; without rid, i is taken from id.
                if (tag.getName().equals("bpt") || tag.getName().equals("bx"))
                {
                    // Example: bx id="3" rid="1" ctype="x-bold" becomes bpt x="3" i="1"
                    // type="bold", and without rid it would get i="3". An id attribute is
                    // required, because its value is read unconditionally.
                    tag.setQName(new QName("bpt", Namespace.NO_NAMESPACE));

                    Attribute idAttr = tag.attribute("id");
                    tag.remove(idAttr);
                    tag.addAttribute("x", idAttr.getValue());

                    Attribute ridAttr = tag.attribute("rid");
                    if (ridAttr != null)
                    {
                        tag.remove(ridAttr);
                        tag.addAttribute("i", ridAttr.getValue());
                    }
                    else
                    {
                        tag.addAttribute("i", idAttr.getValue());
                    }

                    Attribute ctypeAttr = tag.attribute("ctype");

                    if (ctypeAttr != null)
                    {
                        tag.remove(ctypeAttr);
                        tag.addAttribute("type", mapXliffType(ctypeAttr.getValue()));
                    }
                }
                else if (tag.getName().equals("ept") || tag.getName().equals("ex"))
                {
                    // dom4j removes an attribute when addAttribute is given a null value, so id
                    // and ctype are dropped here and ept keeps only i, taken from rid or else from
                    // the old id.
                    tag.setQName(new QName("ept", Namespace.NO_NAMESPACE));
                    String idValue = tag.attributeValue("id");
                    tag.addAttribute("id", null);

                    Attribute ridAttr = tag.attribute("rid");
                    if (ridAttr != null)
                    {
                        tag.remove(ridAttr);
                        tag.addAttribute("i", ridAttr.getValue());
                    }
                    else
                    {
                        tag.addAttribute("i", idValue);
                    }

                    tag.addAttribute("ctype", null);
                }
                else if (tag.getName().equals("ph"))
                {
                    // ph keeps its element name; only id, ctype and assoc are mapped.
                    Attribute idAttr = tag.attribute("id");
                    tag.remove(idAttr);
                    tag.addAttribute("x", idAttr.getValue());

                    Attribute ctypeAttr = tag.attribute("ctype");

                    if (ctypeAttr != null)
                    {
                        tag.remove(ctypeAttr);
                        tag.addAttribute("type", mapXliffType(ctypeAttr.getValue()));
                    }

                    // change the assoc value to single letter
                    Attribute assocAttr = tag.attribute("assoc");

                    if (assocAttr != null)
                    {
                        // An assoc of preceding becomes p, following becomes f, and any other
                        // value becomes b.
                        if ("preceding".equals(assocAttr.getValue()))
                            assocAttr.setText("p");
                        else if ("following".equals(assocAttr.getValue()))
                            assocAttr.setText("f");
                        else
                            assocAttr.setText("b");
                    }
                }
                else if (tag.getName().equals("it"))
                {
                    Attribute idAttr = tag.attribute("id");
                    tag.remove(idAttr);
                    tag.addAttribute("x", idAttr.getValue());

                    // rid is dropped from it tags without producing an i attribute.
                    tag.addAttribute("rid", null);

                    Attribute ctypeAttr = tag.attribute("ctype");

                    if (ctypeAttr != null)
                    {
                        tag.remove(ctypeAttr);
                        tag.addAttribute("type", mapXliffType(ctypeAttr.getValue()));
                    }

                    // Change the pos from open/close to begin/end
                    Attribute posAttr = tag.attribute("pos");

                    // A pos attribute is required; open becomes begin, and every other value,
                    // including close, becomes end.
                    if ("open".equals(posAttr.getValue()))
                        posAttr.setText("begin");
                    else
                        posAttr.setText("end");
                }
                else if (tag.getName().equals("x"))
                {
                    // A standalone x tag is renamed ph, with id mapped to x and ctype to type.
                    tag.setQName(new QName("ph", Namespace.NO_NAMESPACE));

                    Attribute idAttr = tag.attribute("id");
                    tag.remove(idAttr);
                    tag.addAttribute("x", idAttr.getValue());

                    Attribute ctypeAttr = tag.attribute("ctype");

                    if (ctypeAttr != null)
                    {
                        tag.remove(ctypeAttr);
                        tag.addAttribute("type", mapXliffType(ctypeAttr.getValue()));
                    }
                }
                else if (tag.getName().equals("mrk"))
                {
                    // All <mrk> tags within a <seg> will be removed
                }

                // Runs for every inline element, whichever branch matched; a null value removes
                // each of these attributes if it is present.
                tag.addAttribute("ts", null);
                tag.addAttribute("crc", null);
                tag.addAttribute("xid", null);
                tag.addAttribute("equiv-text", null);
                tag.addAttribute("fake", null);

                // Removal goes through the iterator so the attribute list can shrink during the
                // loop; every namespaced attribute is dropped, not only those in the xml
                // namespace.
                Iterator<Attribute> it = tag.attributes().iterator();

                while (it.hasNext())
                {
                    Attribute attr = it.next();

                    if (attr.getNamespace() != Namespace.NO_NAMESPACE)
                    {
                        // Need to remove attributes such as "xml:lang" and "xml:space".
                        it.remove();
                    }
                }

                // Child elements and processing instructions are stripped from each inline tag
                // before its namespace nodes are removed, so its text is kept.
                removeSubs(tag);
                removeNamespace(tag);
            }
        }

        // The root is renamed seg in no namespace whatever its XMX name was, and its own namespace
        // nodes are then cleared.
        segment.setQName(new QName("seg", Namespace.NO_NAMESPACE));

        removeNamespace(segment);

        result.setSegment(segment);

        return result;
    }

    // Remove all namespace nodes from the element's content.
    private void removeNamespace(Element elem)
    {
        // Walks the live content list backwards so that removals do not shift the indices still to
        // be visited.
        List<Node> nodes = elem.content();

        for (int i = nodes.size() - 1; i >= 0; i--)
        {
            Node node = nodes.get(i);

            if (node.getNodeType() == Node.NAMESPACE_NODE)
            {
                node.detach();
                nodes.remove(node);
            }
        }
    }

    // Sub-elements and processing instructions inside inline tags are not supported, so they are removed.
    private void removeSubs(Element tag)
    {
        // Only direct children are detached, iterating from the end so indices stay valid; text
        // nodes stay, so the code text of a tag is kept.
        List<Node> nodes = tag.content();

        for (int i = nodes.size() - 1; i >= 0; i--)
        {
            Node node = nodes.get(i);

            if (node.getNodeType() == Node.ELEMENT_NODE || node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
            {
                node.detach();
            }
        }
    }

    /**
     * Map the value of XLIFF ctype to TMX type.
     * 
     * @param type
     * @return type String
     */
    private String mapXliffType(String type)
    {
        // Known "x-" values lose their prefix, anything else is kept as is
        if (type.equals("x-bold"))
            return "bold";
        else if (type.equals("x-italic"))
            return "italic";
        else if (type.equals("x-ulined"))
            return "ulined";
        else if (type.equals("x-dulined"))
            return "dulined";
        else if (type.equals("x-font"))
            return "font";
        else if (type.equals("x-color"))
            return "color";
        else if (type.equals("x-link"))
            return "link";
        else if (type.equals("x-scap"))
            return "scap";
        else if (type.equals("x-struct"))
            return "struct";
        else if (type.equals("x-image"))
            return "image";
        else if (type.equals("x-pb"))
            return "pb";
        else if (type.equals("x-lb"))
            return "lb";
        else if (type.equals("x-cb"))
            return "cb";
        else if (type.equals("x-inset"))
            return "inset";
        else if (type.equals("x-index"))
            return "index";
        else if (type.equals("x-date"))
            return "date";
        else if (type.equals("x-time"))
            return "time";
        else if (type.equals("x-fnote"))
            return "fnote";
        else if (type.equals("x-enote"))
            return "enote";
        else if (type.equals("x-alt"))
            return "alt";

        // Values without a mapping above, such as x-custom or an already plain value like bold,
        // are returned unchanged; callers pass only ctype values that are present.
        return type;
    }
}
