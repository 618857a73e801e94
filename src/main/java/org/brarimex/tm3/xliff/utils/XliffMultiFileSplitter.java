/*
 * Splits an XLIFF document whose root holds several file elements into one output document per
 * file element, each written to the current working directory. main2 parses options, expands the
 * arguments into files with the chosen extension and hands each to split on one shared instance,
 * whose listener and EMC flag are set first. split checks the root, gathers the nodes before the
 * first file as a shared header, then writes each file wrapped in copies of the root start and end
 * tags, after optionally copying segment-metadata sid values onto trans-units.
 */
package org.brarimex.tm3.xliff.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffTag;
import org.brarimex.foundation3.xml.XmlParser;

public class XliffMultiFileSplitter
{
    private static final String ROOT            = XliffTag.ROOT.tag();
    private static final String FILE            = XliffTag.FILE.tag();
    private static final String BODY            = XliffTag.BODY.tag();
    private static final String TRANSUNIT       = XliffTag.SEGMENT.tag();
    private static final String ORIGINAL        = XliffAttribute.ORIGINAL_FILE.attribute();

    private ProcessStatusListener listener;
    /**
     * Off by default; when set, split copies sid values into each file before writing it.
     */
    private boolean performEMCSidConversion = false;
    
    public static void main(String[] argv)
    {
        System.exit (main2(argv));
    }
    
    /**
     * Returns -1 after help, an unknown option or when no file is found, 0 after all files are
     * split, and 1 when anything is thrown, printing its stack trace first.
     */
    public static int main2(String[] argv)
    {
         boolean performEMCSidConversion = false;
        try
        {
            String extension = "xlf";
            
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] {
                "Usage: XliffMultiFileSplitter FILE.XLF [FILE.XLF...]",
                "",
                "Splits XLIFF files with multiple < file> elements into individual files.",
                "",
                "Options:",
                "\t-e: perform special conversion for EMC files.",
                "\t-x ext: use the given file extension (default='" + extension + "').",
                "\t-h: show this help.",
                ""});
            
            // Only 'x' is listed here, and it is the one option whose value is read with
            // getStringParameter.
            getopt.parseArgumentTokens(argv, new char[] { 'x' });
            int c = 0;
            while ( (c = getopt.getArguments ()) != -1)
            {
                switch (c)
                {
                    case 'e':
                        performEMCSidConversion = true;
                        break;
                    case 'x':
                        extension = getopt.getStringParameter();
                        break;
                    // -h falls through to default, so it also prints usage and returns -1, but
                    // without the "Unrecognized" line.
                    case 'h':
                    default:
                    if ('h' != c) System.err.println ("Unrecognized option -" + (char)c + ".\n");
                    getopt.printUsage();
                    return -1;
                }
            }

            List<String> fileNames = getopt.getAllFiles();
            fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] { extension });
            
            if (fileNames.size() == 0)
            {
                System.err.println ("No files specified.\n");
                getopt.printUsage();
                return -1;
            }
            
            System.err.printf ("Splitting %d XLIFF file%s.%n",
                               fileNames.size(), fileNames.size() == 1 ? "" : "s");
            XliffMultiFileSplitter analyzer = new XliffMultiFileSplitter();
            analyzer.setListener(new CommandLineListener());
            analyzer.setPerformEMCSidConversion(performEMCSidConversion);
            // A failure in one file propagates to the catch below, so later files are not split.
            for (String filename : fileNames)
            {
                analyzer.split(filename);
            }
            
            return 0;
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
        
        return 1;
    }
    

    /**
     * Writes nothing when the root is not the XLIFF root, when getNamespace returns null, or when
     * there are fewer than two file elements; it only reports through speak. Each output gets the
     * root's start tag, the header nodes and one file element, so other nodes after the first file
     * are not copied.
     */
    public void split(String filename)
    {
        Document dom = XmlParser.parseXmlFile(filename);
        Element root = dom.getRootElement();
        
        if (!root.getName().equals(ROOT))
        {
            String message = "File `" + filename + "' is not XLIFF, root element is " +
                root.getName() + "; ignoring."; 
            speak(message);
            return;
        }
        
        Namespace xliffNamespace = root.getNamespace();
        if (xliffNamespace == null)
        {
            String message = "File `" + filename + "' is not XLIFF, doesn't have namespace URI; ignoring.";
            speak(message);
            return;
        }
        
        List<Element> files = root.elements(FILE);
        if (files.size() <= 1)
        {
            String message = "File `" + filename + "' contains only 1 < file>; ignoring."; 
            speak(message);
            return;
        }
        
        /*
         * Get all nodes before the first file element;
         * these will be our 'header' content, which we want to include
         * in each of the new output files.
         */
        ArrayList<Node> header = new ArrayList<Node>();
        List<Node> content = root.content();
        int max = content.size();
        for (int i=0; i<max; i++)
        {
            Node node = content.get(i);
            if (node.getNodeType() == Node.ELEMENT_NODE
                && FILE.equals(node.getName()))
            {
                break;
            }
            
            // Namespace nodes are skipped because printElementStart already writes the root's
            // declared namespaces into the start tag.
            if (node.getNodeType() != Node.NAMESPACE_NODE)
                header.add(node);
        }
        
        // Each output keeps the input file's extension, taken from its name.
        String originalXliffExt = FilenameUtils.getExtension(filename);
        max = files.size();
        for (int i=0; i<max; i++)
        {
            Element file = files.get(i);
            if (performEMCSidConversion)
                processFileForEMC(file);
            
            String original = file.attributeValue(ORIGINAL);
            // Only the base name of the original attribute is used, so output lands in the working
            // directory whatever path original holds.
            String newFilename = FilenameUtils.getName(original);
            File newFile = new File(newFilename + "." + originalXliffExt);
            // Collisions get a counter before the original's extension: for original "docs/a.html"
            // and input "in.xlf", the names tried are a.html.xlf, then a-1.html.xlf, a-2.html.xlf,
            // until one is free.
            if (newFile.exists())
            {
                int cnt = 1;
                while (newFile.exists())
                {
                    String base = FilenameUtils.getBaseName(newFilename);
                    String ext  = FilenameUtils.getExtension(newFilename);
                    newFile = new File(base + "-" + cnt + "." + ext + "." + originalXliffExt);
                    cnt++;
                }
            }
            
            FileWriterWithEncoding writer = null;
            try
            {
                writer = new FileWriterWithEncoding(newFile, "UTF8");
                
                // The declaration names no encoding, which matches the UTF8 writer since XML
                // defaults to UTF-8.
                writer.write("<?xml version='1.0' ?>\n");
                // The root is written as separate start and end tags around chosen children, since
                // serialising it whole would include every file.
                writer.write(printElementStart(root));
                writer.write("\n");
                for(Node headerNode : header)
                {
                    writer.write(headerNode.asXML());
                }
                writer.write(file.asXML());
                writer.write(printElementEnd(root));
                writer.write("\n");
            }
            catch (IOException ex)
            {
                // An IOException stops the whole split as a RuntimeException; outputs already
                // written stay on disk, and the writer is still closed below.
                throw new RuntimeException(ex);
            }
            finally
            {
                IOUtils.closeQuietly(writer);
            }
        }
    }

    /**
     * For each `trans-unit' element that has the <code>iws</code>
     * namespace in scope, copy the sid attribute of its
     * `segment-metadata' child to the `trans-unit' element as
     * <code>iws:sid</code>.
     * 
     * @param file
     */
    private void processFileForEMC(Element file)
    {
        Element body = file.element(BODY);
        List<Element> transUnits = body.elements(TRANSUNIT);
        for (int i=0, max=transUnits.size(); i<max; i++)
        {
            Element transUnit = transUnits.get(i);
            
            Namespace ns = transUnit.getNamespaceForPrefix("iws");
            // The new attribute goes in the iws namespace, so units without that prefix in scope
            // are skipped.
            if (ns == null) continue;

            String sid = null;
            
            Element iwsMetadata = transUnit.element("segment-metadata");
            if (iwsMetadata != null)
            {
                sid = iwsMetadata.attributeValue("sid");
            }
            
            // Missing metadata or a blank sid leaves the unit unchanged.
            if (StringUtils.isNotBlank(sid))
            {
                transUnit.addAttribute(new QName("sid", ns), sid);
            }
        }        
    }

    /**
     * Gives "prefix:" or an empty string, so unprefixed elements are written by bare name.
     */
    private String getPrefix(Element element)
    {
        String prefix = element.getNamespacePrefix();
        return StringUtils.isNotBlank(prefix) ? prefix + ":" : "";
    }
    
    /**
     * Builds only the opening tag: the prefixed name, then each attribute, then each namespace
     * declared on the element itself, with no children and no closing tag.
     */
    private String printElementStart(Element element)
    {
        StringBuffer result = new StringBuffer();
        result.append("<" + getPrefix(element) + element.getName());
        
        List<Attribute> attributes = element.attributes();
        for (int i = 0, max = attributes.size(); i < max; i++)
        {
            Attribute attr = attributes.get(i);
            result.append(" ").append(attr.asXML());
        }
        
        List<Namespace> namespaces = element.declaredNamespaces();
        for (int i = 0, max = namespaces.size(); i < max; i++)
        {
            Namespace ns = namespaces.get(i);
            result.append(" ").append(ns.asXML());
        }
        
        result.append(">");
        
        return result.toString();
    }
    
    /**
     * Uses the same prefix and name as printElementStart so the two tags match.
     */
    private String printElementEnd(Element element)
    {
        return "</" + getPrefix(element) + element.getName() + ">";
    }
    
    /**
     * Messages are dropped when no listener is set; any Throwable from the listener becomes a
     * UserAbortException, which propagates out of split.
     */
    private void speak(String message)
    {
        if (listener == null) return;

        
        try
        {
            listener.listen(0, 0, message);
        }
        catch (Throwable ignore)
        {
            throw new UserAbortException();
        }
    }
    
    public ProcessStatusListener getListener()
    {
        return listener;
    }

    public void setListener(ProcessStatusListener listener)
    {
        this.listener = listener;
    }

    public boolean isPerformEMCSidConversion()
    {
        return performEMCSidConversion;
    }

    public void setPerformEMCSidConversion(boolean performEMCSidConversion)
    {
        this.performEMCSidConversion = performEMCSidConversion;
    }
}
