/*
 * Splits a multilingual TMX file into two bilingual TMX files for one target locale, writing them
 * while dom4j path handlers parse the input. The header handler records the source locale and
 * opens both writers, so the header must be parsed before any tu can be written. For each tu, the
 * tu start handler picks the source locale, and the tuv handler detaches tuvs that are neither
 * source nor target. The tu end handler then passes what is left to writeEntry. Tus left with more
 * than two tuvs are split into source-target pairs in the ambiguous file, and tus left with a
 * single source tuv go unchanged to the empty file.
 */
package org.brarimex.tm3.tmx.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.tm3.tmx.common.TmxDtdResolver;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.tmx.common.Tuv;
import org.brarimex.tm3.tmx.convertprocessor.SdlConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TmxBilingualRemainder
{
    static Logger logger = LoggerFactory.getLogger(SdlConverter.class);

    /**
     * Counts every tu started in the body, including tus that are never written.
     */
    private int m_entryCount = 0;
    /**
     * Number of split source-target tus written to the ambiguous file.
     */
    private int m_writtenCountAmbiguous = 0;
    /**
     * Number of single-tuv tus written to the empty file.
     */
    private int m_writtenCountEmpty = 0;
    /**
     * Counts tus whose srclang differs from the header's, plus each split pair written under such
     * a source.
     */
    private int m_srcLangMisMatchCount = 0;
    /**
     * Null until the header is parsed, and set back to null when opening fails; writeEntry and
     * closeFiles check for null before writing.
     */
    private PrintWriter m_writerAmbiguous;
    private PrintWriter m_writerEmpty;
    private TmxHeader m_tmxHeader;
    /**
     * Taken from the root element's version attribute, then copied into m_tmxHeader and into the
     * tmx tag of both output files.
     */
    private String m_tmxVersion = "";
    private String m_outputFilenameAmbiguous = null;
    private String m_outputFilenameEmpty = null;

    public static void main(String[] argv)
    {
        // The exit status is main2's code: 0 on success, -1 on a usage error or a failure.
        System.exit(main2(argv));
    }

    public static int main2(String[] argv)
    {
        TmxBilingualRemainder bilingualRemainder = new TmxBilingualRemainder();
        String locale = null;
        
        Arguments getopt = new Arguments();
        int errCode = 0;
        try
        {
            getopt.setUsage(new String[] { "Usage: TmxBilingualRemainder -t targetlocale file.tmx", "",
                    "Creates two bilingual TMX files from a multilingual TMX file which contain ambiguous and emtpy tus.",
                    "", "The output files are named file-ambiguous-<targetlocale>.tmx and file-empty-<targetlocale>.tmx.",
                    "The source locale is the one specified in the TMX header.",
                    "To determine target locales, use TmxAnalyzer.", "", "Options:",
                    "\t-t locale: the locale to write out", "\t-h: show this help.", "" });
            getopt.parseArgumentTokens(argv, new char[] { 'c', 't' });
          
            int c;
            // Loops until getArguments reports -1. The -c option is accepted but has no effect,
            // while -h and any unknown option print usage and end with -1.
            while ((c = getopt.getArguments()) != -1)
            {
                switch (c)
                {
                case 't':
                    locale = getopt.getStringParameter();
                    break;

                case 'c':
                    {
                    break;
                    }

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

            // Exactly one existing input file is required; its name is also the base for both
            // output names.
            List<String> fileNames = getopt.getAllFiles();
           
            if (fileNames.size() == 0)
            {
                System.err.println("No filename specified.\n");
                getopt.printUsage();
                return -1;
            }
            else if (fileNames.size() > 1)
            {
                System.err.println("More than one filename specified.\n");
                getopt.printUsage();
                return -1;
            }

            String fileName = fileNames.get(0);

            if (!(new File(fileName)).exists())
            {
                System.err.println("File `" + fileName + "' does not exist.\n");
                getopt.printUsage();
                return -1;
            }

            if (StringUtils.isBlank(locale))
            {
                System.err.println("Locale not set, use -t locale.\n");
                getopt.printUsage();
                return -1;
            }

            // process returns true on failure, so a true result becomes -1. Totals are logged even
            // after a failure and show whatever was counted before it.
            if (bilingualRemainder.process(fileName, fileName, locale))
            {
                errCode = -1;
            }
            bilingualRemainder.log("Total TU = " + bilingualRemainder.m_entryCount + ", Ambiguous = "
                    + bilingualRemainder.m_writtenCountAmbiguous + ", Empty = "
                    + bilingualRemainder.m_writtenCountEmpty);

        }
        catch (Throwable ex)
        {
            // Anything thrown here, such as the exception getBaseName raises for a name without a
            // dot, is reduced to its message and gives -1.
            bilingualRemainder.log(ExceptionUtils.getMessage(ex));
            errCode = -1;
        }

        return errCode;
    }

    public String getOutputFilename()
    {
        // Only the ambiguous file's name is returned; it stays null until a header has been
        // parsed.
        return m_outputFilenameAmbiguous;
    }

    public String getBaseName(String p_name)
    {

        // Keeps everything before the last dot, so "data/mem.tmx" gives "data/mem". For a name
        // without a dot, lastIndexOf returns -1 and substring throws.
        return p_name.substring(0, p_name.lastIndexOf("."));
    }

    public String getExtension(String p_name)
    {
        // Keeps everything after the last dot, so "data/mem.tmx" gives "tmx". Without a dot the
        // whole name is returned, since -1 + 1 is 0.
        return p_name.substring(p_name.lastIndexOf(".") + 1);

    }

    /**
     * Writes a message to stdout.
     * 
     * @param p_message
     *            The message to write
     */
    public void log(String p_message)
    {
        // Null messages are dropped, so callers can pass results such as the error handler's log
        // without checking them.
        if (p_message != null)
        {
            System.out.println(p_message);
        }
    }

    public void startFiles(String p_base, String p_extension, String p_sourceLocale, String p_targetLocale)
    {
        // Runs from the header handler after m_tmxHeader and m_tmxVersion are set, because both
        // files copy the declaration, version and header XML from them.
        startFileAmbiguous(p_base, p_extension, p_sourceLocale, p_targetLocale);
        startFileEmpty(p_base, p_extension, p_sourceLocale, p_targetLocale);
    }
    

    private void startFileAmbiguous(String p_base, String p_extension, String p_sourceLocale, String p_targetLocale)
    {
        try
        {
            // For base "data/mem", target "de-de" and extension "tmx" this gives
            // "data/mem-ambiguousTus-de-de.tmx". The locale arrives already lowercased from
            // process.
            m_outputFilenameAmbiguous = p_base + "-ambiguousTus-" + p_targetLocale + "." + p_extension;
            m_writerAmbiguous = new PrintWriter(new OutputStreamWriter(
                    new BufferedOutputStream(new FileOutputStream(m_outputFilenameAmbiguous)), "UTF8"));

            m_writerAmbiguous.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            m_writerAmbiguous.println(m_tmxHeader.getTmxDeclaration());
            m_writerAmbiguous.println("<tmx version=\"" + m_tmxVersion + "\">");
            // The header's own srclang is written into the copied header; both files set the same
            // value.
            m_tmxHeader.setSourceLang(p_sourceLocale);
            m_writerAmbiguous.println(m_tmxHeader.getHeaderXml());
            m_writerAmbiguous.println("<body>");
        }
        catch (Throwable ex)
        {
            // With the writer cleared, writeEntry writes nothing and closeFiles skips it. The
            // wrapping error leaves the parse and is caught in process.
            m_writerAmbiguous = null;
            StringBuffer sb = new StringBuffer("\tError: Could not open the output file ");
            sb.append(m_outputFilenameAmbiguous);
            if (ex.getMessage() != null)
            {
                sb.append("\n\t");
                sb.append(ex.getMessage());
            }
            throw new FatalProcessingError(ex);
        }

    }


    private void startFileEmpty(String p_base, String p_extension, String p_sourceLocale, String p_targetLocale)
    {
        try
        {
            // Same layout as the ambiguous file but with "-emptyTus-", for example
            // "data/mem-emptyTus-de-de.tmx".
            m_outputFilenameEmpty = p_base + "-emptyTus-" + p_targetLocale + "." + p_extension;
            m_writerEmpty = new PrintWriter(new OutputStreamWriter(
                    new BufferedOutputStream(new FileOutputStream(m_outputFilenameEmpty)), "UTF8"));

            m_writerEmpty.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            m_writerEmpty.println(m_tmxHeader.getTmxDeclaration());
            m_writerEmpty.println("<tmx version=\"" + m_tmxVersion + "\">");
            m_tmxHeader.setSourceLang(p_sourceLocale);
            m_writerEmpty.println(m_tmxHeader.getHeaderXml());
            m_writerEmpty.println("<body>");
        }
        catch (Throwable ex)
        {
            m_writerEmpty = null;
            StringBuffer sb = new StringBuffer("\tError: Could not open the output file ");
            sb.append(m_outputFilenameEmpty);
            if (ex.getMessage() != null)
            {
                sb.append("\n\t");
                sb.append(ex.getMessage());
            }
            throw new FatalProcessingError(ex);
        }
    }
    
    public void closeFiles()
    {
        // Each open writer gets its closing body and tmx tags before close, so a run that stops
        // part way still ends each opened file with these tags.
        if (m_writerAmbiguous != null)
        {
            m_writerAmbiguous.println("</body>");
            m_writerAmbiguous.println("</tmx>");
            m_writerAmbiguous.close();
        }
        if (m_writerEmpty != null)
        {
            m_writerEmpty.println("</body>");
            m_writerEmpty.println("</tmx>");
            m_writerEmpty.close();
        }
    }

    public void writeEntry(String p_sourceLocale, Element p_tuElement)
    {
        // By this point the tu element holds only tuvs in the source or target locale, because the
        // tuv handler has detached the rest (matching ignores case).
        Tu origTu = new Tu(p_tuElement);
        
        // Every tuv whose language differs from the source counts as a target. For a tu with one
        // en tuv and two de tuvs, this gives the two de tuvs.
        ArrayList<Tuv> trgTuvs = this.getTrgTuvs(p_sourceLocale, origTu);
        
        // Writing needs both writers, so nothing is written if either file failed to open.
        if ((m_writerAmbiguous != null && m_writerEmpty != null ))
        {           
            //create separate tus with src tuv first
            if ((origTu != null && origTu.getTuvs().size() > 2))
            {
                // More than two tuvs means a locale occurs more than once, and each target tuv
                // gets its own tu paired with the source tuv. For example, tu id "17" holding en,
                // de and de yields "17.0" and "17.1", each with en first.
                for (int i = 0; i < trgTuvs.size(); i++)
                {
                    // Rebuilt from the original element to keep the tu's attributes, then emptied
                    // so that only the pair is added.
                    Tu newTu = new Tu(p_tuElement);
                    newTu.clearTuvs();
                    if (newTu.getId() != null)
                    {
                        newTu.setId(newTu.getId() + "." + String.valueOf(i));                        
                    }
                    newTu.addTuv(origTu.getTuv(p_sourceLocale));
                    newTu.addTuv(trgTuvs.get(i));                   
                    m_writerAmbiguous.println(newTu.getXml(m_tmxHeader.usesXmlLang()));
                    m_writtenCountAmbiguous++;
                    // Counts each split tu whose source (its own srclang, else the header's) differs
                    // from the header's, so one source tu can add several counts.
                    if (p_sourceLocale.equalsIgnoreCase(m_tmxHeader.getSourceLang()) == false)
                    {
                        m_srcLangMisMatchCount++;
                    }
                }            
            }           
            else if ((origTu != null && origTu.getTuvs().size() == 1))
            {               
                // A single remaining tuv is the source tuv, since the tu end handler only sends
                // such a tu once a source tuv was seen; it is written as is. A tu with exactly two
                // tuvs matches neither branch and is not written.
                m_writerEmpty.println(origTu.getXml(m_tmxHeader.usesXmlLang()));
                m_writtenCountEmpty++;
            }
        }
    }

    private Tuv copySrcTuv(String p_sourceLocale, Tu p_tu)
    {
        // Returns the first tuv whose language equals the source, ignoring case. It returns null
        // when the tu is null or has no such tuv. It scans a copy of the tuv list.
        if (p_tu != null)
        {
            ArrayList<Tuv> tempTuvs = new ArrayList<Tuv>(p_tu.getTuvs());
            for (int i = 0; i < tempTuvs.size(); i++)
            {
                // Null entries are skipped before their language is read.
                if (tempTuvs.get(i) != null)
                {
                    String lang = tempTuvs.get(i).getLanguage();
                    if (lang.equalsIgnoreCase(p_sourceLocale))
                    {
                        return tempTuvs.get(i);
                    }
                }
            }
        }
        return null;
    }

    private ArrayList<Tuv> getTrgTuvs(String p_sourceLocale, Tu p_tu)
    {
        ArrayList<Tuv> resultTuvs = new ArrayList<Tuv>();
        if (p_tu != null)
        {

            // Walks the tu's own list in order, so split ids follow the document order of the
            // target tuvs.
            ArrayList<Tuv> tuvs = p_tu.getTuvs();
            for (int i = 0; i < tuvs.size(); i++)
            {
                if (tuvs.get(i) != null)
                {
                    String lang = tuvs.get(i).getLanguage();
                    
                    if (!lang.equalsIgnoreCase(p_sourceLocale))
                    {                       
                        resultTuvs.add(tuvs.get(i));                        
                    }
                }
            }
        }
        return resultTuvs;
    }
    
    public boolean process(String p_urlIn, final String p_urlOut, String p_targetLocale)
    {
        // Output names come from p_urlOut; main2 passes the input name as both arguments.
        final String baseName = this.getBaseName(p_urlOut);
        final String extension = this.getExtension(p_urlOut);
        // Lowercased with Locale.ROOT so the output names don't depend on the default locale; the
        // locale tests below ignore case anyway.
        final String targetLocale = p_targetLocale.toLowerCase(Locale.ROOT);

        // The anonymous handlers can only capture final locals, so these holders let them update
        // shared per-tu state. The state is the current source locale, whether the mismatch
        // warning was given and whether the current tu has a source tuv.
        final StringHolder sourceLocale = new StringHolder("");
        final BooleanHolder haveWarnedDeclaredSrcMismatch = new BooleanHolder(false);
        final BooleanHolder foundSrcLangInTu = new BooleanHolder(false);

        boolean result = false;

        // These counts restart on each call and are reported by main2 afterwards.
        m_entryCount = 0;
        m_writtenCountAmbiguous = 0;
        m_writtenCountEmpty = 0;
        try
        {
            // read/parse the TMX file
            SAXReader reader = new SAXReader();
            // Uses the Xerces parser, resolves the DTD through TmxDtdResolver and turns validation
            // off. Problems reported to the error handler are logged after a successful read.
            reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
            reader.setEntityResolver(new TmxDtdResolver());
            reader.setValidation(false);
            MyErrorHandler myErrHandler = new MyErrorHandler();
            reader.setErrorHandler(myErrHandler);
            reader.addHandler("/tmx", new ElementHandler()
            {
                public void onStart(ElementPath path)
                {
                    Element element = path.getCurrent();
                    // onStart already has the start tag's attributes, so the version is known
                    // before the header's end handler needs it.
                    m_tmxVersion = element.attributeValue("version");
                }

                public void onEnd(ElementPath path)
                {
                }
            });

            reader.addHandler("/tmx/header", new ElementHandler()
            {
                public void onStart(ElementPath path)
                {
                }

                public void onEnd(ElementPath path)
                {
                    // The header is handled at its end so TmxHeader sees its full content.
                    // Detaching the header afterwards frees the parsed element.
                    Element element = path.getCurrent();
                    m_tmxHeader = new TmxHeader(element);
                    m_tmxHeader.setTmxVersion(m_tmxVersion);
                    sourceLocale.setString(element.attributeValue("srclang"));
                    startFiles(baseName, extension, sourceLocale.getString(), targetLocale);
                    element.detach();
                    element = null;
                }
            });

            reader.addHandler("/tmx/body/tu", new ElementHandler()
            {
                public void onStart(ElementPath path)
                {
                    // onStart sees the tu's attributes before its tuvs, so the source chosen here
                    // is what the tuv handler tests against for this tu.
                    foundSrcLangInTu.setBoolean(false);
                    m_entryCount++;
                    Element element = path.getCurrent();
                    String tuSrcLang = element.attributeValue("srclang");
                    if (StringUtils.isNotEmpty(tuSrcLang))
                    {
                        sourceLocale.setString(tuSrcLang);
                        // A tu srclang that differs from the header's is counted, and the warning
                        // is logged once per run. The tu still uses its own srclang, so tuvs in
                        // the header's language are detached unless they match the target.
                        if (!tuSrcLang.equalsIgnoreCase(m_tmxHeader.getSourceLang()))
                        {
                            m_srcLangMisMatchCount++;
                            if (haveWarnedDeclaredSrcMismatch.getBoolean() == false)
                            {
                                log("Warning: The header-declared source does not equal the TU-declared source in one or more cases.\n         Some (or all) TUs for the assumed target locale will be dropped.");
                            }
                            haveWarnedDeclaredSrcMismatch.setBoolean(true);
                        }
                    }
                    else
                    {
                        // Without a tu srclang, the header's srclang applies; m_tmxHeader is
                        // already set because the header precedes the body.
                        sourceLocale.setString(m_tmxHeader.getSourceLang());
                    }
                }

                public void onEnd(ElementPath path)
                {
                    // Tuvs in other locales are already detached, so this Tu holds only source and
                    // target tuvs.
                    Element element = path.getCurrent();
                    Tu tu = new Tu(element);
                    // Passed on when a source tuv was seen or when exactly two tuvs remain. For
                    // source en and target de, a tu with en, fr and de loses fr here, and
                    // writeEntry then writes nothing for the remaining pair.
                    if (foundSrcLangInTu.getBoolean() || (!foundSrcLangInTu.getBoolean() && tu.getTuvs().size() == 2))
                    {
                        writeEntry(sourceLocale.getString(), element);
                    }                  
                    // Detaching each handled tu keeps the parsed document from growing with every
                    // tu.
                    element.detach();
                }
            });

            reader.addHandler("/tmx/body/tu/tuv", new ElementHandler()
            {
                public void onStart(ElementPath path)
                {
                }

                public void onEnd(ElementPath path)
                {
                    Element element = path.getCurrent();
                    String locale = element.attributeValue("lang");

                    // A tuv without a lang attribute is removed and plays no part in the source
                    // test.
                    if (locale == null)
                    {
                        element.detach();
                        return;
                    }
                    // The flag latches once any tuv matches the source, so later tuvs cannot clear
                    // it.
                    if (!foundSrcLangInTu.getBoolean())
                    {
                        foundSrcLangInTu.setBoolean(locale.equalsIgnoreCase(sourceLocale.getString()));
                    }
                    // Keeps only source and target tuvs, ignoring case. For source "en-US" and
                    // target "de-de", "EN-us" and "DE-DE" stay while "fr-FR" is removed.
                    if (!locale.equalsIgnoreCase(sourceLocale.getString())
                            && !locale.equalsIgnoreCase(targetLocale))
                    {
                        element.detach();
                    }
                }
            });

            reader.read(new File(p_urlIn));

            this.log(myErrHandler.getLog());
        }
        catch (Throwable ex)
        {
            // Failures during parsing end here, including a FatalProcessingError from opening an
            // output file. The message, or the stack trace if there is none, is logged and true is
            // returned.
            log((ex.getMessage() != null) ? ex.getMessage() : ExceptionUtils.getStackTrace(ex));
            log("\nBilingual remainder failed!");
            result = true;
        }
        finally
        {
            // Runs after success or failure, closing whichever files were opened.
            closeFiles();
        }

        return result;
    }

    /**
     * Mutable box for a string, so the anonymous handlers can change a value held in a final
     * local.
     */
    private static class StringHolder
    {
        String s;

        public StringHolder(String s)
        {
            this.s = s;
        }

        public String getString()
        {
            return s;
        }

        public void setString(String s)
        {
            this.s = s;
        }
    }

    /**
     * Mutable box for a boolean, used the same way as StringHolder for flags shared by the
     * handlers.
     */
    private static class BooleanHolder
    {
        boolean b;

        public BooleanHolder(boolean b)
        {
            this.b = b;
        }

        public boolean getBoolean()
        {
            return b;
        }

        public void setBoolean(boolean b)
        {
            this.b = b;
        }
    }

}
