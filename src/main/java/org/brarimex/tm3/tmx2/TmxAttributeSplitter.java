/*
 * Splits one TMX file into two, putting each tu that carries an MD5 checksum prop in one output
 * and every other tu in the second. Parsing streams through dom4j's SAXReader with three path
 * handlers. The /tmx handler records the version. The /tmx/header handler builds the TmxHeader and
 * opens both writers. Each /tmx/body/tu end routes the unit to a writer and then detaches it.
 * Writers can only be opened after the header is parsed, because startFile needs m_header and
 * m_version; closeFiles runs from finally and writes the closing tags.
 */
package org.brarimex.tm3.tmx2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.tm3.tmx.common.TmxDtdResolver;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.common.Tu;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
    1. Go through all entries.
    2. Write all with checksums in one file.
    3. Write all without checksums in another file.
*/

public class TmxAttributeSplitter {
    static Logger logger = LoggerFactory.getLogger(TmxAttributeSplitter.class);

    /**
     * Incremented at each tu start tag, while the two split counters move at end tags, so after a
     * mid-unit parse failure the total can exceed their sum.
     */
    private int m_entryCount = 0;
    private int m_withChecksumCount = 0;
    private int m_withoutChecksumCount = 0;

    /**
     * m_writer1 receives tus with checksum props and m_writer2 the rest; both stay null until the
     * header has been read and are null again after closeFiles.
     */
    private PrintWriter m_writer1;
    private PrintWriter m_writer2;

    /**
     * Set from the root element's version attribute before any writer opens, then copied into each
     * output's header and root tag.
     */
    private String m_version = "";
    private TmxHeader m_header = null;

    /**
     * Derived in startFiles and exposed by the two getters; null until the header has been parsed.
     */
    private String m_fileWithChecksum = null;
    private String m_fileWithoutChecksum = null;

    public static void main(String argv[]) {
        System.exit(main2(argv));
    }

    public static int main2(String argv[]) {
        try {

            // Parse the command line.
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] { "Usage: TmxAttributeSplitter file.tmx", "",
                    "Splits a FILE into two files, one containing TUs with checksums",
                    "and another containing TUs without checksums.", "",
                    "Output files are named FILE-chk.tmx and FILE-nochk.tmx.", "", "Options:",
                    "\t-h: show this help.", "" });
            getopt.parseArgumentTokens(argv, new char[] { 'c' });
            int c;
            while ((c = getopt.getArguments()) != -1) {
                switch (c) {
                    // The -c option is accepted and has no effect.
                    case 'c':
                        break;
                    case 'h':
                    default:
                        // Both -h and an unknown letter print usage and return -1; only the
                        // unknown letter also gets an error line.
                        if (c != 'h')
                            System.err.println("Unrecognized option -" + (char) c + ".\n");
                        getopt.printUsage();
                        return -1;
                }
            }

            // Exactly one existing file is required; no name, several names or a missing file each
            // print usage and return -1.
            List<String> fileNames = getopt.getAllFiles();
            if (fileNames.size() == 0) {
                System.err.println("No filename specified.\n");
                getopt.printUsage();
                return -1;
            }
            if (fileNames.size() > 1) {
                System.err.println("More than one filename specified.\n");
                getopt.printUsage();
                return -1;
            }

            String fileName = fileNames.get(0);
            if (!(new File(fileName)).exists()) {
                System.err.println("File `" + fileName + "' does not exist.\n");
                getopt.printUsage();
                return -1;
            }

            TmxAttributeSplitter splitter = new TmxAttributeSplitter();
            splitter.process(fileName);
        } catch (Throwable ex) {
            ex.printStackTrace();
            return -1;
        }
        return 0;
    }

    public TmxAttributeSplitter() {
    }

    public String getTmxWithChecksumFilename() {
        return m_fileWithChecksum;
    }

    public String getTmxWithoutChecksumFilename() {
        return m_fileWithoutChecksum;
    }

    /**
     * Everything before the last dot, e.g. "data/mem.tmx" gives "data/mem"; a name with no dot
     * makes lastIndexOf return -1 and substring throw StringIndexOutOfBoundsException.
     */
    public String getBaseName(String p_name) {
        return p_name.substring(0, p_name.lastIndexOf("."));
    }

    /**
     * Everything after the last dot, e.g. "mem.tmx" gives "tmx"; with no dot, lastIndexOf gives -1
     * and the whole name is returned.
     */
    public String getExtension(String p_name) {
        return p_name.substring(p_name.lastIndexOf(".") + 1);
    }

    // ----------------------------------------------------------------
    // Utility methods
    // ----------------------------------------------------------------
    public void log(String p_message) {
        System.out.println(p_message);
    }

    public void startFiles(String p_base, String p_extension) {
        try {
            // Base "mem" and extension "tmx" give mem-chk.tmx and mem-nochk.tmx.
            m_fileWithChecksum = p_base + "-chk." + p_extension;
            m_fileWithoutChecksum = p_base + "-nochk." + p_extension;
            m_writer1 = startFile(m_fileWithChecksum);
            m_writer2 = startFile(m_fileWithoutChecksum);
        } catch (IOException ex) {
            ex.printStackTrace();
            // Rethrown unchecked because this runs inside ElementHandler.onEnd, which cannot throw
            // checked exceptions.
            throw new RuntimeException(ex);
        }
    }

    public PrintWriter startFile(String p_filename) throws IOException {
        // Output is encoded as UTF-8, matching the XML declaration written next.
        PrintWriter p_writer = new PrintWriter(new OutputStreamWriter(
                new BufferedOutputStream(new FileOutputStream(p_filename)), "UTF8"));

        p_writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        // The header takes the source's version before its declaration is printed; this needs
        // m_header and m_version set, which happens only once /tmx and /tmx/header have been
        // parsed.
        m_header.setTmxVersion(m_version);
        p_writer.println(m_header.getTmxDeclaration());
        p_writer.println("<tmx version=\"" + m_version + "\">");

        // output header
        p_writer.println(m_header.getHeaderXml());

        // The body is left open for the tus; closeFiles writes the matching closing tags.
        p_writer.println("<body>");
        return p_writer;
    }

    /**
     * The null checks let this run from finally even when the header was never reached; nulling
     * the writers makes a second call do nothing.
     */
    public void closeFiles() {
        if (m_writer1 != null) {
            m_writer1.println("</body>");
            m_writer1.println("</tmx>");
            m_writer1.close();
            m_writer1 = null;
        }
        if (m_writer2 != null) {
            m_writer2.println("</body>");
            m_writer2.println("</tmx>");
            m_writer2.close();
            m_writer2 = null;
        }
    }

    public void writeWithChecksumEntry(Element p_element) {
        Tu tu = new Tu(p_element);
        // The element is re-serialized through Tu, passing the header's usesXmlLang flag.
        m_writer1.println(tu.getXml(m_header.usesXmlLang()));
    }

    public void writeWithoutChecksumEntry(Element p_element) {
        Tu tu = new Tu(p_element);
        m_writer2.println(tu.getXml(m_header.usesXmlLang()));
    }

    /**
     * A tu counts as having checksums if any direct prop child has type nextMd5Checksum or
     * previousMd5Checksum; either one is enough.
     */
    public boolean hasChecksums(Element p_tu) {
        List<Element> props = p_tu
                .selectNodes("prop[@type='nextMd5Checksum' or @type='previousMd5Checksum']");

        return (props.size() > 0);
    }

    // =================================================================
    // Processing
    // =================================================================
    public void process(String p_url) {
        String baseName = getBaseName(p_url);
        String extension = getExtension(p_url);

        // Only the total is reset here; the split counters keep accumulating across repeated
        // process calls on the same instance.
        m_entryCount = 0;
        Throwable failure = null;

        try {
            SAXReader reader = new SAXReader();
            // The Xerces parser is chosen by class name, so it must be on the classpath at run
            // time.
            reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
            // Entity lookups such as the DTD go to TmxDtdResolver, and validation is off.
            reader.setEntityResolver(new TmxDtdResolver());
            reader.setValidation(false);

            // The /tmx onStart fires before any child is parsed, so m_version is set before the
            // header handler opens the files.
            reader.addHandler("/tmx", new ElementHandler() {
                public void onStart(ElementPath p_elementPath) {
                    Element element = p_elementPath.getCurrent();
                    m_version = element.attributeValue("version");
                }

                public void onEnd(ElementPath p_elementPath) {
                }
            });

            reader.addHandler("/tmx/header", new ElementHandler() {
                public void onStart(ElementPath p_elementPath) {
                }

                // Handled at onEnd, when the header's whole subtree exists; the files are opened
                // here because startFile needs both the header and the version.
                public void onEnd(ElementPath p_elementPath) {
                    Element element = p_elementPath.getCurrent();
                    m_header = new TmxHeader(element);
                    startFiles(baseName, extension);
                    element.detach();
                    element = null;
                }
            });

            // onStart counts each tu; onEnd routes it once its prop children have been parsed.
            reader.addHandler("/tmx/body/tu", new ElementHandler() {
                public void onStart(ElementPath p_elementPath) {
                    m_entryCount++;
                }

                public void onEnd(ElementPath p_elementPath) {
                    Element element = p_elementPath.getCurrent();
                    if (hasChecksums(element)) {
                        writeWithChecksumEntry(element);
                        m_withChecksumCount++;
                    } else {
                        writeWithoutChecksumEntry(element);
                        m_withoutChecksumCount++;
                    }
                    // Detaching each finished tu keeps the dom4j tree from growing with the input,
                    // so large files stream without being held in memory.
                    element.detach();
                    element = null;
                }
            });

            reader.read(new File(p_url));
        } catch (Throwable ex) {
            // Errors are printed here and rethrown after the summary, so main2 returns -1 after a
            // failed parse.
            ex.printStackTrace();
            failure = ex;
        } finally {
            // Both files get closed even on failure, so any output already opened still ends with
            // its closing tags.
            closeFiles();
        }

        // The summary is printed even after a failure, with the counts reached so far.
        log("Processed " + m_entryCount + " TUs, " + m_withChecksumCount + " TUs with checksum, "
                + m_withoutChecksumCount + " without.");
        if (failure != null) {
            throw new RuntimeException(failure);
        }
    }

}
