package org.brarimex.tm3.tmx.utils.preprocessor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.tm3.tmx.common.TmxDtdResolver;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.utils.SplitInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The purpose of this class is to fix some TMX syntax issues that cause problems when parsing
 * the file later on.
 */
@SuppressWarnings("unchecked")
public class TmxSyntaxFixer {

    static Logger logger = LoggerFactory.getLogger(TmxSyntaxFixer.class);
    private PrintWriter  m_writer;
    private TmxHeader    m_tmx;
    private String       m_tmxVersion = "";
    private SplitInfo    splitInfo = null;

    //--- PRIVATE METHODS ------------------------------------------------------------------------

    /**
     * Start the output file (by writing TMX header and root element).
     */
    private void startFile(String filename) throws IOException {
        // Output goes to a sibling ".tmp" file, so the original stays untouched until the whole
        // input has been read. This runs from the header handler, so no TU can be written before
        // the header.
        m_writer = new PrintWriter(new OutputStreamWriter(
                    new BufferedOutputStream(
                    new FileOutputStream(filename + ".tmp")), "UTF8"));
        m_writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        m_writer.println(m_tmx.getTmxDeclaration());
        // m_tmxVersion already holds the corrected value here, because the tmx handler fires
        // before the header ends.
        m_writer.println("<tmx version=\"" + m_tmxVersion + "\">");
        m_writer.println(m_tmx.getHeaderXml());
        m_writer.println("<body>");
    }

    /**
     * Close the output file.
     */
    private void closeFile()
        throws IOException
    {
        m_writer.println("</body>");
        m_writer.println("</tmx>");

        m_writer.flush();
        m_writer.close();
    }

    private void renameFile(String filename)
            throws IOException {
        // The original is deleted first because FileUtils.moveFile refuses to overwrite an
        // existing destination.
        new File(filename).delete();
        FileUtils.moveFile(new File(filename + ".tmp"), new File(filename));
    }

    /**
     * Write a single entry to the output file.
     */
    public void writeEntry(String entry)
    {
        m_writer.println(entry);
        // Flushing after every TU keeps the temp file current for each entry written.
        m_writer.flush();
    }

    /**
     *  Parse the tmx document using SAXReader handlers
     */
    public void process(SplitInfo splitInfo) {
        this.splitInfo = splitInfo;
        // Keeping splitInfo means every correction and failure is also recorded in its analysis
        // log.
        process(splitInfo.getTMXInputWorkFile());
    }

    /**
     *  Parse the tmx document using SAXReader handlers
     */
    public void process(File p_url)
    {
        process(p_url.getAbsolutePath());
    }

    /**
     * Parse the tmx document using SAXReader handlers
     */
    public void process(String p_url) {
        try {
            final String filename = p_url;

            SAXReader reader = new SAXReader();
            // External entities are disabled and validation is off, so the DTD comes only from
            // TmxDtdResolver and malformed files can still be read.
            reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setEntityResolver(new TmxDtdResolver());
            reader.setValidation(false);


            /*
                <tmx version="1.4">
                  <header
                    creationtool="Win32SDLXLIFFConverter"
                    creationtoolversion="8.0.0"
                    segtype="sentence"
                    o-tmf="xlf"
                    adminlang="en-us"
                    srclang="de"
                    datatype="unknown"
                  >
                    <prop type="x-journaling">
                      <prop type="id-tuid-table">GATT:9999;</prop>
                    </prop>
                  </header>
             */
            /**
             * We need to pick up the TMX version since some TMX files
             * have invalid/missing version attributes in 'tmx' tag
             */
            reader.addHandler("/tmx", new ElementHandler() {
                // Processing after the tmx element
                public void onEnd(ElementPath path) {}

                // Processing of tmx elements
                public void onStart(ElementPath path) {
                    Element element = path.getCurrent();

                    // Read the raw version, write back the corrected one, then re-read it. This
                    // way m_tmxVersion always holds a value fixTmxVersion accepted.
                    m_tmxVersion = element.attributeValue("version");
                    element.addAttribute("version", fixTmxVersion(m_tmxVersion));
                    m_tmxVersion = element.attributeValue("version");

                }
            });

            /*
                  <header
                    creationtool="Win32SDLXLIFFConverter"
                    creationtoolversion="8.0.0"
                    segtype="sentence"
                    o-tmf="xlf"
                    adminlang="en-us"
                    srclang="de"
                    datatype="unknown"
                  >
                    <prop type="x-journaling">
                      <prop type="id-tuid-table">GATT:9999;</prop>
                    </prop>
                  </header>

            Need to make sure adminlang and segtype have valid values.
            This step will also prepare the output file for processing.

            */

            reader.addHandler("/tmx/header", new ElementHandler() {
                // Processing after the header element
                public void onEnd(ElementPath path) {
                    // This handler works on onEnd, so the header's nested prop elements are
                    // already present when TmxHeader is built.
                    Element element = path.getCurrent();

                    /**
                     * Extract the header element information, fix segtype and adminlang,
                     * and write it out to the new TMX file in preparation for pumping the
                     * TUs from the 'tu' handler.
                     */
                    m_tmx = new TmxHeader(element);
                    m_tmx.setTmxVersion(m_tmxVersion);
                    m_tmx.setSegmentationType(fixSegtype(m_tmx.getSegtype()));
                    m_tmx.setAdminLang(fixAdminLang(m_tmx.getAdminLang()));

                    try {
                        startFile(filename);
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }

                    // Detaching stops dom4j from keeping the header in the document tree.
                    element.detach();
                }
                // Processing of header elements
                public void onStart(ElementPath path) {}
            });

            reader.addHandler("/tmx/body/tu", new ElementHandler() {
                // Processing after elements
                public void onEnd(ElementPath path) {
                    Element element = path.getCurrent();

                    /**
                     * Need to make sure all "bpt", "ept" elements have the 'i' attribute, without this attribute
                     * those elements are stray, they are not part of any pair.
                     * In this step we will eliminate elements that have no 'i' attribute.
                     */
                    List<Element> elements = element.selectNodes(".//bpt");
                    // The node list is collected before any detach, so removing elements does not
                    // disturb the loop. A bpt or ept without 'i' is removed together with its
                    // content.
                    final int max = elements.size();
                    for (int i = 0; i < max; i++) {
                        Element bpt = elements.get(i);
                        if (bpt.attribute("i") == null) {
                            bpt.detach();
                        }
                    }

                    elements = element.selectNodes(".//ept");
                    final int max1 = elements.size();
                    for (int i = 0; i < max1; i++) {
                        Element ept = elements.get(i);
                        if (ept.attribute("i") == null) {
                            ept.detach();
                        }
                    }

                    // The TU is written only after stray bpt/ept elements are removed.
                    writeEntry(element.asXML());

                    // Detaching each TU keeps memory bounded to one TU regardless of file size.
                    element.detach();
                }
                // Processing of elements
                public void onStart(ElementPath path) {}
            });

            reader.read(new File(p_url));

            // These steps run only if the read finished. On any failure the original file is kept,
            // and the error is logged but not rethrown.
            closeFile();

            renameFile(p_url);

        } catch (Throwable ex) {
            if (m_writer != null) {
                m_writer.close();
            }
            // The partial temp file is removed only while the original is still in place.
            if (new File(p_url).exists()) {
                new File(p_url + ".tmp").delete();
            }
            logger.error("Failed to fix TMX syntax.", ex);
            if (splitInfo != null) {
                splitInfo.logAnalysisMsg("Failed to fix TMX syntax.");
            }
        }
    }

    private String fixTmxVersion(String tmxVersion) {
        String actualVer = null;
        // Whitespace-separated tokens are checked, so "TMX 1.3" yields "1.3". A null version gives
        // no tokens, and so does "2.0", so both fall back to "1.4".
        String[] split = tmxVersion == null ? new String[0] : tmxVersion.split("\\s");
        for (int i=0; i<split.length; i++) {
            String s = split[i];
            if (s.equals("1.1")) {actualVer = s; break;}
            else if (s.equals("1.2")) {actualVer = s; break;}
            else if (s.equals("1.3")) {actualVer = s; break;}
            else if (s.equals("1.4")) {actualVer = s; break;}
            else if (s.equals("1.5")) {actualVer = s; break;}
        }
        if (actualVer == null) {
            actualVer = "1.4";
        }
        // A warning is logged only when the value actually changed; a missing attribute is
        // reported as 'null'.
        if (!actualVer.equals(tmxVersion)) {
            logger.warn("tmxVersion '" + tmxVersion + "' was corrected to '" + actualVer + "'");
            if (splitInfo != null) {
                splitInfo.logAnalysisMsg("tmxVersion '" + tmxVersion + "' was corrected to '" + actualVer + "'");
            }
        }
        return actualVer;
    }

    private String fixSegtype(String segType) {
        // Null, empty or whitespace-only segtype all fall back to "sentence".
        if (StringUtils.isBlank(segType)) {
            logger.warn("empty or missing segtype, defaulting to 'sentence'");
            if (splitInfo != null) {
                splitInfo.logAnalysisMsg("empty or missing segtype, defaulting to 'sentence'");
            }
            return "sentence";
        }
        return segType;
    }

    private String fixAdminLang(String lang) {
        // Null, empty or whitespace-only adminlang all fall back to "en-us".
        if (StringUtils.isBlank(lang)) {
            logger.warn("empty or missing adminlang, defaulting to 'en-us'");
            if (splitInfo != null) {
                splitInfo.logAnalysisMsg("empty or missing adminlang, defaulting to 'en-us'");
            }
            return "en-us";
        }
        return lang;
    }

}
