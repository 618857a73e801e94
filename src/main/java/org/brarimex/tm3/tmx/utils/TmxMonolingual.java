/*
 * Turns a multilingual TMX file into one where each tu holds the variant in the requested locale
 * twice: once as is and once relabelled with a different target locale. monolingual streams the
 * file through a dom4j SAXReader. The header handler opens the output and writes the header with
 * the new source language and creation tool. The tuv handler drops variants in other locales and
 * strips non-seg children, and the tu handler, running after its tuv children, writes the rebuilt
 * unit. main2 parses "-t locale" and one file name and calls monolingual.
 */
package org.brarimex.tm3.tmx.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.tm3.tmx.common.TmxDtdResolver;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.tmx.common.Tuv;

public class TmxMonolingual {
    /**
     * Counts every tu seen, whether written or not.
     */
    private int m_entryCount = 0;
    /**
     * Counts only the units written; zero at the end triggers the empty-file message.
     */
    private int m_writtenCount = 0;
    private PrintWriter m_writer;
    private TmxHeader m_tmxHeader;
    /**
     * Root version attribute, captured before the header handler writes the root element.
     */
    private String m_tmxVersion = "";

    public static void main(String[] argv) {
        System.exit(main2(argv));
    }


    public static int main2(String[] argv) {
        // Used when -t is not given.
        String locale = "EN-US";
        Arguments getopt = new Arguments();

        try {
            getopt.setUsage(new String[] { "Usage: TmxMonoLingual -t locale file.tmx", "",
                    "Creates a monolingual TMX file from a multilingual TMX file.",
                    "All TUs will contain the same TUV for source and target.",
                    "The output file is named FILE-<locale>.tmx.",
                    "The source locale is set to the one specified on the command line.",
                    "To determine locales in the file, " + "use TmxAnalyzer.", "", "Options:",
                    "\t-t locale: the locale to write out", "\t-h: show this help.", "" });

            // Both 'c' and 't' are declared to the parser; 'c' is then accepted and ignored.
            getopt.parseArgumentTokens(argv, new char[] { 'c', 't' });

            int c;

            while ((c = getopt.getArguments()) != -1) {
                switch (c) {
                case 'c':
                    break;
                case 't':
                    locale = getopt.getStringParameter();
                    break;

                // 'h' and any unknown option print usage and return -1; only unknown options print
                // an error first.
                case 'h':
                default:
                    if (c != 'h') {
                        System.err.println("Unrecognized option -" + (char) c + ".\n");
                    }
                    getopt.printUsage();
                    return -1;
                }
            }

            // Exactly one file must remain after the options.
            List<String> fileNames = getopt.getAllFiles();
            if (fileNames.size() == 0) {
                System.err.println("No filename specified.\n");
                getopt.printUsage();
                return -1;
            } else if (fileNames.size() > 1) {
                System.err.println("More than one filename specified.\n");
                getopt.printUsage();
                return -1;
            }

            String fileName = fileNames.get(0);

            if (!new File(fileName).exists()) {
                System.err.println("File `" + fileName + "' does not exist.\n");
                getopt.printUsage();
                return -1;
            }

            // Catches an empty value passed with -t.
            if (StringUtils.isBlank(locale)) {
                System.err.println("Locale not set, use -t locale.\n");
                getopt.printUsage();
                return -1;
            }

            // Any exception during processing, including parse errors, lands below and yields -1.
            new TmxMonolingual().monolingual(fileName, locale);
        } catch (Throwable ex) {
            ex.printStackTrace();
            return -1;
        }

        return 0;
    }

    public String getBaseName(String p_name) {
        // "dir/file.tmx" gives "dir/file"; a name without a dot makes substring(0, -1) throw
        // StringIndexOutOfBoundsException.
        return p_name.substring(0, p_name.lastIndexOf("."));
    }

    public String getExtension(String p_name) {
        // "dir/file.tmx" gives "tmx"; with no dot the whole name is returned.
        return p_name.substring(p_name.lastIndexOf(".") + 1);
    }

    public void log(String p_message) {
        System.err.println(p_message);
    }

    public void startFile(String p_base, String p_extension, String p_locale) throws Exception {
        // Example: base "dir/file", extension "tmx" and locale "fr-fr" give "dir/file-fr-fr.tmx";
        // monolingual passes the lowercased locale.
        String filename = p_base + "-" + p_locale + "." + p_extension;
        log("Writing to " + filename + ".");
        m_writer = new PrintWriter(new OutputStreamWriter(
                new BufferedOutputStream(new FileOutputStream(filename)), "UTF8"));
        m_writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        m_writer.println(m_tmxHeader.getTmxDeclaration());
        // The header is edited after the declaration is printed but before getHeaderXml, so only
        // the header element shows the new tool and source language.
        m_tmxHeader.setCreationTool("TmxMonolingual (originally by " + m_tmxHeader.getCreationTool()
                + " " + m_tmxHeader.getCreationToolVersion() + ")");
        m_tmxHeader.setCreationToolVersion("1.0");
        m_tmxHeader.setSourceLang(p_locale);
        m_writer.println("<tmx version=\"" + m_tmxVersion + "\">");
        m_writer.println(m_tmxHeader.getHeaderXml());
        m_writer.println("<body>");
    }

    /**
     * Requires startFile to have run; it writes the closing tags for the body and root.
     */
    public void closeFile() throws Exception {
        m_writer.println("</body>");
        m_writer.println("</tmx>");
        m_writer.close();
    }

    public void writeEntry(String p_message) {
        m_writtenCount++;
        m_writer.println(p_message);
        // Flushing after every unit puts each written unit on disk as it is produced.
        m_writer.flush();
    }

    /**
     * Example: "EN_US" becomes "en_us" and maps to "de-de"; "fr-fr" maps to "en-us".
     */
    private String getSuitedTargetLocale(String locale) {
        // The target locale must differ from the requested one:
        // use DE-DE when the locale is EN-US, otherwise EN-US.
        locale = locale.toLowerCase(Locale.ROOT);
        if (locale.equals("en-us") || locale.equals("en_us"))
            return "de-de";
        else
            return "en-us";
    }


    public void monolingual(String p_url, final String p_locale) throws Exception {
        final String baseName = getBaseName(p_url);
        final String extension = getExtension(p_url);
        // Lowercased once so the file name, the header srclang and the comparisons all use the
        // same form.
        final String requestedLocale = p_locale.toLowerCase(Locale.ROOT);
        final String targetLocale = getSuitedTargetLocale(requestedLocale);

        m_entryCount = 0;
        m_writtenCount = 0;

        SAXReader reader = new SAXReader();
        reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
        reader.setEntityResolver(new TmxDtdResolver());
        // Unlike the merger, this reader does no DTD validation.
        reader.setValidation(false);
        log("Making document `" + p_url + "' monolingual (locale=" + p_locale + ")");

        reader.addHandler("/tmx", new ElementHandler() {
            public void onStart(ElementPath path) {
                Element element = path.getCurrent();
                m_tmxVersion = element.attributeValue("version");
            }

            public void onEnd(ElementPath path) {
            }
        });
        reader.addHandler("/tmx/header", new ElementHandler() {
            public void onStart(ElementPath path) {
            }


            public void onEnd(ElementPath path) {
                Element element = path.getCurrent();
                m_tmxHeader = new TmxHeader(element);
                m_tmxHeader.setTmxVersion(m_tmxVersion);

                try {
                    // The output file is only created when a header element is parsed; the checked
                    // exception is wrapped because onEnd cannot throw it.
                    startFile(baseName, extension, requestedLocale);
                } catch (Exception ex) {
                    log(ex.toString());
                    throw new RuntimeException(ex);
                }

                // Detaching frees the header subtree once it has been written.
                element.detach();
            }
        });
        reader.addHandler("/tmx/body/tu", new ElementHandler() {
            public void onStart(ElementPath path) {
                m_entryCount++;
            }


            public void onEnd(ElementPath path) {
                Element element = path.getCurrent();

                @SuppressWarnings("unchecked")
                List<Element> tuvs = element.elements("tuv");
                // An empty list means the tuv handler removed every variant, so no variant matched
                // the locale and the unit is skipped without counting as written.
                if (tuvs.size() == 0) {
                    element.detach();
                    return;
                } else {
                    // The first remaining variant is used and keeps its own lang; its clone is
                    // relabelled with the target locale.
                    Element tuv = tuvs.get(0);
                    Element tuv2 = (Element) tuv.clone();
                    tuv2.addAttribute("lang", targetLocale);

                    // The Tu keeps the unit's own data while its variants are replaced by exactly
                    // the two built here.
                    Tu tu = new Tu(element);
                    tu.clearTuvs();
                    tu.addTuv(new Tuv(tuv));
                    tu.addTuv(new Tuv(tuv2));

                    writeEntry(tu.getXml(m_tmxHeader.usesXmlLang()));

                    element.detach();
                }
            }
        });
        reader.addHandler("/tmx/body/tu/tuv", new ElementHandler() {
            public void onStart(ElementPath path) {
            }


            // dom4j ends a tuv before its parent tu, so this filtering is finished by the time the
            // tu handler runs.
            public void onEnd(ElementPath path) {
                Element element = path.getCurrent();

                String loc = element.attributeValue("lang");

                // Variants with no lang attribute, or whose lang differs from the requested locale
                // ignoring case, are removed from the unit.
                if (loc == null) {
                    element.detach();
                } else if (!loc.equalsIgnoreCase(requestedLocale)) {
                    element.detach();
                } else {
                    // keep only the seg elements
                    @SuppressWarnings("unchecked")
                    List<Element> els = element.elements();
                    int max = els.size();

                    for (int i = 0; i < max; i++) {
                        Element el = els.get(i);
                        if (!el.getName().equals("seg")) {
                            el.detach();
                        }
                    }
                }
            }
        });

        try {
            reader.read(new File(p_url));
        } catch (Exception ex) {
            // Closes the output if the header had already opened it, then rethrows to the caller.
            if (m_writer != null) {
                closeFile();
            }
            throw ex;
        }

        closeFile();

        // Reported only as a message; the file is still written and main2 returns 0.
        if (m_writtenCount == 0) {
            log("\n\tERROR: Monolingual file is empty. No TUs were found " + "for locale " + p_locale
                    + ".");
        }
    }
}
