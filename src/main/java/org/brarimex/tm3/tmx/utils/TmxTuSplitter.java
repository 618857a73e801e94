package org.brarimex.tm3.tmx.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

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

/**
 * Splits one TMX file into one output file per TU datatype while streaming it with dom4j handlers.
 * Counts, writers and filenames are kept per instance and are not reset between calls to process.
 */
public class TmxTuSplitter {
    // Debug Logger
    static Logger logger = LoggerFactory.getLogger(TmxTuSplitter.class);

    private int m_entryCount = 0;
    private int m_fileCount = 0;
    private String m_version = "";
    private TmxHeader m_tmxHeader = null;
    /**
     * One writer per datatype key, opened the first time that datatype is seen and closed only in
     * closeFiles.
     */
    private Hashtable<String, PrintWriter> m_writers = new Hashtable<String, PrintWriter>();

    // Fully qualified output filename per datatype
    private Hashtable<String, String> m_filenames = new Hashtable<String, String>();

    /**
     * Incremented for every TU written, even when no writer exists for its datatype.
     */
    private Hashtable<String, Long> m_tuTotalCnts = new Hashtable<String, Long>();

    private SplitInfo m_splitInfo = null;

    public final static String m_subDir = "byLevelAndType";
    private String m_outputDirectory = null;

    // The name of the file to read from (without the extension or the path
    // to it)
    private String m_fname = null;

    // The extension of the file read from.
    private String m_ext = null;

    /**
     * Splits a TMX file by the translation unit's datatype into separate
     * files. The resulting files will be written as
     * filename-DATATYPE.ext; TUs using the datatype of the TMX header go to
     * filename-Default-DATATYPE.ext.
     *
     * The output files are written to the "byLevelAndType" subdirectory of
     * the input file's directory.
     */
    public static void main(String[] argv) {
        System.exit(main2(argv));
    }

    public static int main2(String[] argv) {
        TmxTuSplitter splitter = new TmxTuSplitter();
        Arguments getopt = new Arguments();
        int errCode = 0;
        try {
            getopt.setUsage(new String[] {
                    "Usage: TmxTuSplitter file.tmx",
                    "",
                    "Splits a TMX file <FILE> by the translation unit's datatype into separate files.",
                    "Output files are named FILE-[tuDataType].tmx.",
                    "TUs whose type is defined by the TMX header are sent to FILE-Default-[tuDataType].tmx.",
                    "To determine the number of TUs, use TmxAnalyzer.",
                    "",
                    "Options:",
                    "\t-h: show this help.", "" });

            // -c is accepted but has no effect; every other option, including -h, ends in the
            // usage text and -1.
            getopt.parseArgumentTokens(argv, new char[] { 'c' });

            int option;
            while ((option = getopt.getArguments()) != -1) {
                switch (option) {
                case 'c':
                    break;

                default:
                    if (option != 'h')
                        System.err.println("Unrecognized option -" + (char) option + ".\n");

                    getopt.printUsage();
                    return -1;
                }
            }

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

            File f = new File(fileName);
            if (!f.exists()) {
                System.err.println("File `" + fileName + "' does not exist.\n");
                getopt.printUsage();
                return -1;
            }

            // process returns true on failure, so true maps to the -1 exit code.
            if (splitter.process(fileName)) {
                errCode = -1;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            errCode = -1;
        }
        return errCode;
    }

    /**
     * Takes in the full path to the input file, and stores various filename parts. So if p_inputFname was <code>c:\MyDirectory\foobar.tmx</code>, you have:
     * <code>m_outputDirectory = c:\MyDirectory\byLevelAndType</code>, <code>m_fname = foobar</code>, and <code>m_ext = tmx</code>.
     *
     * @param p_inputFname -
     *            e.g. <code>c:\MyDirectory\foobar.tmx</code>
     */
    private void setInputFile(String p_inputFname) {
        File f = new File(p_inputFname);
        // A bare filename has no parent; use the current directory then
        String parent = f.getParent() == null ? "." : f.getParent();
        m_outputDirectory = parent + File.separator + m_subDir;
        // The file name must contain a dot, or substring(0, -1) throws. For example, a.b.tmx gives
        // m_fname "a.b" and m_ext "tmx".
        m_fname = f.getName().substring(0, f.getName().lastIndexOf("."));

        m_ext = p_inputFname.substring(p_inputFname.lastIndexOf(".") + 1);
    }

    public String getCurOutputDirectory() {
        return m_outputDirectory;
    }

    public Hashtable<String, String> getFilenames() {
        return m_filenames;
    }

    public Hashtable<String, Long> getTotalCnts() {
        return m_tuTotalCnts;
    }

    public void log(String p_message) {
        if (m_splitInfo == null)
            System.out.println(p_message);
        else
            m_splitInfo.logSplitMsg(p_message);
    }

    public void logCriticalErr(String p_message, Throwable e) {
        if (m_splitInfo == null)
            System.out.println(p_message);
        else
            m_splitInfo.logSplitMsgCritical(p_message, e);
    }

    public void setSplitInfo(SplitInfo p_splitInfo) {
        m_splitInfo = p_splitInfo;
    }

    /**
     * Opens a PrintWriter and starts the file with the appropriate tags
     * for the prolog, the TMX start and version, and the body.
     *
     * @param p_dataType tu's datatype or tmx header datatype if tu datatype missing
     * @param isDefaultType is this the TMX header's datatype
     * @throws FatalProcessingError if the file cannot be created
     */
    public void startFile(String p_dataType, boolean isDefaultType) {
        String filename = "";
        try {
            // Only the first call for a datatype creates a file; later calls do nothing.
            if (!(m_writers.get(p_dataType) != null)) {
                filename = m_outputDirectory + File.separator + m_fname + ( isDefaultType ? "-Default-" : "-" ) + p_dataType + "." + m_ext;

                // The datatype comes from the document, so a value such as ../x could resolve
                // outside the output directory. The canonical paths are compared with a trailing
                // separator so that a sibling such as byLevelAndTypeX does not pass the prefix
                // test.
                String baseDir = new File(m_outputDirectory).getCanonicalPath();
                String outPath = new File(filename).getCanonicalPath();
                if (!outPath.startsWith(baseDir + File.separator)) {
                    throw new IOException("Output file for datatype `" + p_dataType + "' is outside of " + baseDir);
                }

                // Store the fully qualified output filenames
                m_filenames.put(p_dataType, filename);

                // The filename is recorded before the stream opens. If opening fails, the datatype
                // has a name but no writer, and closeFiles reports that as an error.
                PrintWriter aWriter = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(filename)), "UTF8"));

                m_writers.put(p_dataType, aWriter);
                m_fileCount++;

                // Write necessary beginning tags
                aWriter.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
                // m_tmxHeader must already be set. Both callers run after the /tmx/header element
                // has ended.
                aWriter.println(m_tmxHeader.getTmxDeclaration());
                aWriter.println("<tmx version=\"" + m_version + "\">");
                aWriter.println(m_tmxHeader.getHeaderXml());
                aWriter.println("<body>");
            }
        } catch (Exception ex) {
            logCriticalErr("Fatal error.", ex);
            logger.error("Fatal error.", ex);
            // Thrown from inside a parser handler, this aborts reader.read and is caught in
            // process.
            throw new FatalProcessingError(ex);
        }
    }

    /**
     * Walks m_filenames rather than m_writers, so a datatype whose file failed to open is still
     * reported. All datatypes are examined before one combined error is thrown.
     */
    public void closeFiles() {
        try {
            StringBuffer madeMsg = null;
            StringBuffer errorMsg = null;
            StringBuffer failures = null;
            boolean unableToMakeOneOrMoreFiles = false;

            // Loop through and end each file.
            Set<String> dataTypes = m_filenames.keySet();
            Iterator<String> iter = dataTypes.iterator();
            while (iter.hasNext()) {
                String dataType = iter.next();
                PrintWriter pw = m_writers.get(dataType);

                // If the printwriter exists for the datatype, then write
                // necessary end tags and close it.
                if (pw != null) {
                    pw.println("</body>");
                    pw.println("</tmx>");
                    pw.close();
                    madeMsg = new StringBuffer("\t\tMade document [");
                    madeMsg.append(dataType);
                    madeMsg.append(":NumTus=");
                    // "??" appears for a file that received no TUs, such as the header-datatype
                    // file when every TU has its own datatype.
                    madeMsg.append(m_tuTotalCnts.get(dataType) == null ? "??" : m_tuTotalCnts.get(dataType));
                    madeMsg.append("]  '");
                    madeMsg.append(m_filenames.get(dataType));
                    log(madeMsg.toString());
                    logger.debug(madeMsg.toString());
                } else {
                    // PrintWriter does not exist for datatype. This is an error!
                    errorMsg = new StringBuffer();
                    errorMsg.append("\tERROR!: Unable to make document [");
                    errorMsg.append(dataType);
                    errorMsg.append(":NumTus=");
                    errorMsg.append(m_tuTotalCnts.get(dataType) == null ? "??" : m_tuTotalCnts.get(dataType));
                    errorMsg.append("]  '");
                    errorMsg.append(m_filenames.get(dataType));
                    logCriticalErr(errorMsg.toString(), null);
                    logger.debug(errorMsg.toString());
                    if (failures == null)
                        failures = new StringBuffer();
                    failures.append(errorMsg.toString());
                    failures.append("\n");
                    // analyze all datatypes before halting
                    unableToMakeOneOrMoreFiles = true;
                }

            }

            log("\t\tProcessed " + m_entryCount + " Tus, split by type into " + m_fileCount + " file(s).");
            log("\t\tTypes discovered : " + m_filenames.keySet().toString());

            String msg = "Processed " + m_entryCount + " Tus, split by type into " + m_fileCount + " file(s)." + "\n\t\tTypes discovered : "
                    + m_filenames.keySet().toString();
            logger.debug(msg);
            if (unableToMakeOneOrMoreFiles) {
                logCriticalErr(failures.toString(), null);
                logger.error(failures.toString());
                throw new FatalProcessingError(failures.toString());
            }
        } catch (Exception ex) {
            logCriticalErr("Fatal error.", ex);
            logger.error("Fatal error.", ex);
            // This also catches the FatalProcessingError thrown just above and wraps it once more.
            throw new FatalProcessingError(ex);
        }
    }

    // Write the entry to the appropriate file (based on the type).
    public void writeEntry(Tu p_tu) {
        // This is the same fallback as in the TU onStart handler, so the lookup finds the writer
        // opened there.
        String datatype = p_tu.getDataType() == null ? m_tmxHeader.getDatatype() : p_tu.getDataType();
        PrintWriter pw = null;

        pw = getWriter(datatype);
        // With no writer the TU is dropped from output but still counted below.
        if (pw != null)
            pw.println(p_tu.getXml(m_tmxHeader.usesXmlLang()));

        // update the TU count kept per datatype
        Long cnt = 0L;
        cnt = m_tuTotalCnts.get(datatype);
        if (cnt == null)
            cnt = 0L;
        m_tuTotalCnts.put(datatype, cnt + 1L);
    }

    // Gets the PrintWriter for the given datatype, or null if none is open
    public PrintWriter getWriter(String p_DataType) {
        return p_DataType != null ? m_writers.get(p_DataType) : null;
    }

    /**
     * Returns true on failure and false on success. closeFiles runs in finally even after a
     * failure; if it throws, that exception replaces the return value.
     */
    public boolean process(String p_url) {
        // initialize all fields
        setInputFile(p_url);
        File f = new File(m_outputDirectory);
        if (!f.exists()) {
            // mkdir creates only the last level; the parent is the input file's own directory.
            if (!f.mkdir()) {
                logCriticalErr("Cannot create directory: " + f.toString(), null);
                logger.error("Cannot create directory: " + f.toString());
                return true;
            }
        }

        m_entryCount = 0;
        // Now perform the split
        try {
            // Read the source into a DOM
            SAXReader reader = new SAXReader();
            // The Xerces parser class must be on the classpath for read to work.
            reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
            reader.setEntityResolver(new TmxDtdResolver());
            reader.setValidation(false);

            // Process the document.
            log("\t\tSplitting document `" + p_url + "'");
            logger.debug("\t\tSplitting document `" + p_url + "'");

            // Handlers
            reader.addHandler("/tmx", new ElementHandler() {
                @Override
                public void onStart(ElementPath path) {
                    Element element = path.getCurrent();
                    m_version = element.attributeValue("version");
                }

                @Override
                public void onEnd(ElementPath path) {
                    // do nothing.
                }
            });

            reader.addHandler("/tmx/header", new ElementHandler() {
                @Override
                public void onStart(ElementPath path) {
                    // do nothing.
                }

                @Override
                public void onEnd(ElementPath path) {
                    Element element = path.getCurrent();

                    m_tmxHeader = new TmxHeader(element);
                    m_tmxHeader.setTmxVersion(m_version);

                    // Setup the file for the datatype defined in the Header.
                    startFile(m_tmxHeader.getDatatype(), true);

                    // Prune out this node
                    element.detach();
                    element = null;
                }
            });

            reader.addHandler("/tmx/body/tu", new ElementHandler() {
                @Override
                public void onStart(ElementPath path) {
                    m_entryCount++;
                    Element element = path.getCurrent();

                    Tu tu = new Tu(element);
                    String dataType = tu.getDataType() == null ? m_tmxHeader.getDatatype() : tu.getDataType();

                    // Setup a new PrintWriter per each TU's DataType in the TMX
                    if (!(getWriter(dataType) != null)) {
                        startFile(dataType, false);
                    }
                }

                @Override
                public void onEnd(ElementPath path) {
                    // Write out this entry.
                    Element element = path.getCurrent();
                    writeEntry(new Tu(element));

                    // Prune out this node
                    element.detach();
                    element = null;
                }
            });

            reader.read(new File(p_url));
        } catch (Throwable ex) {
            logCriticalErr("Tu split by data type failed!", ex);
            logger.error("Tu split by data type failed!", ex);
            return true;
        } finally {
            closeFiles();
        }

        return false;
    }
}
