/*
 * Assembles the pieces of an HTML report page: external script and stylesheet URLs, script and
 * stylesheet resources loaded from the classpath, and the bodies of several generated JavaScript
 * functions. setImports rewrites an existing page file so its head starts with tags for the
 * external URLs. writeInternalCSS and writeInternalJavaScript copy resource contents to a Writer,
 * and writeScript emits one script block holding the generated functions. Each function builder
 * stays null until its first append opens it with a header, and writeScript closes each before
 * writing, so all appends must come before writeScript.
 */
package org.brarimex.tm3.transcheck.reports.util;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

@Deprecated
public class ReportHelper
{
    /**
     * Platform line separator, so the generated script uses the host's line endings.
     */
    public static final String EOL = System.getProperty("line.separator");

    public static final String JS_BASE_DIR = "javascript/reports";

    /**
     * Classpath-relative paths; the constructor prefixes a slash so getResource resolves them from
     * the classpath root rather than from this class's package.
     */
    public static final String JS_REPORTS =
            JS_BASE_DIR + "/baseReport.js";

    public static final String CSS_DIR = "css/reports";

    public static final String CSS_BASE =
            CSS_DIR + "/baseReport.css";

    public static final String CSS_CONSISTENCY =
            CSS_DIR + "/consistency.css";

    /**
     * The constructor imports only the core library URL.
     */
    final static String JQUERY_MIN_JS = "https://code.jquery.com/jquery-1.11.2.min.js";
    final static String JQUERY_UI_MIN_JS = "https://code.jquery.com/ui/1.11.2/jquery-ui.min.js";
    final static String JQUERY_UI_MIN_CSS = "https://code.jquery.com/ui/1.11.2/themes/smoothness/jquery-ui.min.css";


    /**
     * The URL is inserted between single quotes without escaping, so a URL containing a quote or
     * markup makes the parse in setImports fail with ReportException.
     */
    private static String makeCssImport(String url)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("  <link rel='stylesheet' href='");
        sb.append(url);
        sb.append("' />\n");

        return sb.toString();        
    }

    /**
     * Builds a script tag with an explicit closing tag. The tag must be well-formed XML because
     * setImports parses it.
     */
    private static String makeJavaScriptImport(String url)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("  <script src='");
        sb.append(url);
        sb.append("'></script>\n");

        return sb.toString();
    }

    int fileIdx = 0;
    protected String fileName;
    /**
     * Insertion-ordered sets: tags and resources come out in the order they were added, and adding
     * the same URL twice has no effect.
     */
    protected Set<String> importedJavaScript = new LinkedHashSet<String>();
    protected Set<String> importedCss = new LinkedHashSet<String>();

    protected Set<URL> internalJavaScript = new LinkedHashSet<URL>();
    protected Set<URL> internalCss = new LinkedHashSet<URL>();

    /**
     * Each builder is null until its first append. A null builder means writeScript leaves that
     * function out entirely.
     */
    protected StringBuilder onDocReadyFunc;
    protected StringBuilder makeAccordionsFunc;
    protected StringBuilder makeAccordionButtonsFunc;
    protected StringBuilder makeDataTablesFunc;
    protected StringBuilder makeTabsFunc;
    protected StringBuilder makeTabButtonsFunc;

    /**
     * Every instance starts with the core jQuery script, the base report script and two
     * stylesheets.
     */
    public ReportHelper()
    {
        importedJavaScript.add(JQUERY_MIN_JS);

        internalJavaScript.add(getClass().getResource("/" + JS_REPORTS));
        
        internalCss.add(getClass().getResource("/" + CSS_BASE));
        internalCss.add(getClass().getResource("/" + CSS_CONSISTENCY));
    }

    /**
     * Recreates the set if it was set to null. A null argument makes addAll throw.
     */
    public void addCssImport(Set<String> urls)
    {
        if (importedCss == null)
        {
            importedCss = new LinkedHashSet<String>();
        }
        importedCss.addAll(urls);
    }

    public void addCssInternal(URL url)
    {
        if (internalCss == null)
        {
            internalCss = new LinkedHashSet<URL>();
        }
        internalCss.add(url);
    }

    public void addJavaScriptImport(Set<String> urls)
    {
        if (importedJavaScript == null)
        {
            importedJavaScript = new LinkedHashSet<String>();
        }
        importedJavaScript.addAll(urls);
    }

    public void addJavaScriptInternal(URL url)
    {
        if (internalJavaScript == null)
        {
            internalJavaScript = new LinkedHashSet<URL>();
        }
        internalJavaScript.add(url);
    }

    /**
     * Opens the function on first use. Each script is followed by a line break.
     */
    public void appendAccordionButtonsFunc(String script)
    {
        if (makeAccordionButtonsFunc == null)
        {
            startAccordionButtonsFunc();
        }
        makeAccordionButtonsFunc.append(script + EOL);
    }

    public void appendAccordionsFunc(String script)
    {
        if (makeAccordionsFunc == null)
        {
            startAccordionsFunc();
        }
        makeAccordionsFunc.append(script + EOL);
    }

    /**
     * No line break is added here, so callers must supply their own; the same holds for
     * appendTabsButtons.
     */
    public void appendDataTablesFunc(String script)
    {
        if (makeDataTablesFunc == null)
        {
            startDataTablesFunc();
        }
        makeDataTablesFunc.append(script);
    }

    public void appendOnDocReadyFunc(String script)
    {
        if (onDocReadyFunc == null)
        {
            startOnDocReadyFunc();
        }
        onDocReadyFunc.append(script + EOL);
    }

    public void appendTabsButtons(String script)
    {
        if (makeTabButtonsFunc == null)
        {
            startTabsButtonsFunc();
        }
        makeTabButtonsFunc.append(script);
    }

    public void appendTabsFunc(String script)
    {
        if (makeTabsFunc == null)
        {
            startMakeTabsFunc();
        }
        makeTabsFunc.append(script + EOL);
    }

    /**
     * inputXml is both the system id that SAXReader reads and the file path written back, so it
     * names a file that is overwritten in place. If the document has no head element, nothing is
     * written and no error is raised. Any failure, from parsing to writing, surfaces as
     * ReportException.
     */
    public void setImports(String inputXml)
    throws ReportException
    {
        Document document;
        Element header;
        SAXReader saxReader;
        OutputFormat outformat;
        XMLWriter writer;

        try {
            // Insert the javascript and css imports at the start of the head element
            saxReader = new SAXReader();
            // Do not resolve external entities or DTDs
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            document = saxReader.read(inputXml);
            // Takes the first head element found anywhere in the document.
            header = (Element)document.selectSingleNode("//head");

            if (header != null)
            {
                // Shared insertion index: with two scripts and one stylesheet, the tags land at
                // positions 0, 1 and 2. Scripts keep their order and precede stylesheets, and all
                // of them precede the head's existing content.
                int i = 0;

                for (String js : importedJavaScript)
                {
                    header.content().add
                    (
                            i++,
                            DocumentHelper.parseText(makeJavaScriptImport(js))
                                          .getRootElement()
                                          .selectSingleNode("//script")
                    );
                }

                for (String css : importedCss)
                {
                    header.content().add
                    (
                            i++,
                            DocumentHelper.parseText(makeCssImport(css))
                                          .getRootElement()
                                          .selectSingleNode("//link")
                    );
                }

                outformat = OutputFormat.createPrettyPrint();
                // Expanding empty elements keeps the script tag written as an open and close pair.
                // A self-closed script tag is not valid HTML and would swallow the markup after it
                // in a browser.
                outformat.setExpandEmptyElements(true);
                outformat.setNewlines(true);
                outformat.setIndent(true);

                // The document is already fully in memory, so writing over the same file it was
                // read from works.
                writer = new XMLWriter(new OutputStreamWriter(new FileOutputStream(inputXml), "UTF8"), outformat);
                try
                {
                    writer.write(document);
                    writer.flush();
                }
                finally
                {
                    // Closing in finally releases the file even when writing fails.
                    writer.close();
                }
            }
        }
        catch (Exception ex)
        {
            throw new ReportException(ex.getMessage(), ex);
        }
    }

    /**
     * Writes each stylesheet resource's raw text in insertion order; a null set writes nothing.
     */
    public void writeInternalCSS(Writer writer)
    throws ReportException
    {
        if (internalCss == null)
        {
            return;
        }

        for (URL url : internalCss)
        {
            writeResourceAsString(url, writer);
        }
    }

    /**
     * Same as writeInternalCSS, for the script resources.
     */
    public void writeInternalJavaScript(Writer writer)
    throws ReportException
    {
        if (internalJavaScript == null)
        {
            return;
        }

        for (URL url : internalJavaScript)
        {
            writeResourceAsString(url, writer);
        }
    }

    /**
     * Writes the functions in a fixed order: the ready handler, accordions, data tables, tabs,
     * accordion buttons, then tab buttons. Each builder gets its closing brace just before it is
     * written, so a second call would append another brace, and later appends would land after the
     * closing brace.
     */
    public void writeScript(Writer writer)
    throws ReportException
    {
        try
        {
           // The CDATA markers sit behind JavaScript line comments, so an XML parser treats the
           // script as text while the browser ignores the markers.
           writer.write("<script>" + EOL + EOL + "// <![CDATA[" + EOL);

            endOnDocReadyFunc();
            if (onDocReadyFunc != null)
            {
                writer.write(onDocReadyFunc.toString());
            } // if

            endAccordionsFunc();
            if (makeAccordionsFunc != null)
            {
                writer.write(makeAccordionsFunc.toString());
            } // if

            endDataTablesFunc();
            if (makeDataTablesFunc != null)
            {
                writer.write(makeDataTablesFunc.toString());
            } // if

            endTabsFunc();
            if (makeTabsFunc != null)
            {
                writer.write(makeTabsFunc.toString());
            } // if

            endAccrordionButtonsFunc();
            if (makeAccordionButtonsFunc != null)
            {
                writer.write(makeAccordionButtonsFunc.toString());
            } // if

            endTabButtonsFunc();
            if (makeTabButtonsFunc != null)
            {
                writer.write(makeTabButtonsFunc.toString());
            } // if

            writer.write(EOL + "  // ]]>" + EOL);
            writer.write("  </script>" + EOL + EOL);
        } // try
        catch(Exception ex)
        {
            // Uses toString rather than getMessage, so the message also names the exception class.
            throw new ReportException(ex.toString(), ex);
        } // catch        
    } // writeScript

    private void endAccordionsFunc()
    {
        if (makeAccordionsFunc != null)
        {
            makeAccordionsFunc.append("  }" + EOL + EOL);
        } // if
    } // endAccordionsFunc

    private void endAccrordionButtonsFunc()
    {
        if (makeAccordionButtonsFunc != null)
        {
            makeAccordionButtonsFunc.append("  }" + EOL + EOL);
        } // if
    } // endAccrordionButtonsFunc

    private void endDataTablesFunc()
    {
        if (makeDataTablesFunc != null)
        {
            makeDataTablesFunc.append("  }" + EOL + EOL);
        } // if
    } // endDataTablesFunc

    /**
     * Closes both the callback body and the ready call opened in startOnDocReadyFunc.
     */
    private void endOnDocReadyFunc()
    {
        if (onDocReadyFunc != null)
        {
            onDocReadyFunc.append(EOL + "  });" + EOL + EOL);
        } // if
    } // endOnDocReadyFunc

    private void endTabButtonsFunc()
    {
        if (makeTabButtonsFunc != null)
        {
            makeTabButtonsFunc.append("  }" + EOL + EOL);
        } // if
    } // endTabButtonsFunc

    private void endTabsFunc()
    {
        if (makeTabsFunc != null)
        {
            makeTabsFunc.append("  }" + EOL + EOL);
        } // if
    } // endTabsFunc

    private void startAccordionButtonsFunc()
    {
        makeAccordionButtonsFunc = new StringBuilder();
        makeAccordionButtonsFunc.append("  function makeAccordionButtons()" + EOL);
        makeAccordionButtonsFunc.append("  {" + EOL);
    } // startAccordionButtonsFunc

    private void startAccordionsFunc()
    {
        makeAccordionsFunc = new StringBuilder();
        makeAccordionsFunc.append("  function makeAccordions()" + EOL);
        makeAccordionsFunc.append("  {" + EOL);
    } // startAccordionsFunc

    private void startDataTablesFunc()
    {
        makeDataTablesFunc = new StringBuilder();
        makeDataTablesFunc.append("  function makeDataTables()" + EOL);
        makeDataTablesFunc.append("  {" + EOL);
    } // startDataTablesFunc

    private void startMakeTabsFunc()
    {
        makeTabsFunc = new StringBuilder();
        makeTabsFunc.append("  function makeTabs()" + EOL);
        makeTabsFunc.append("  {" + EOL);
    } // startMakeTabsFunc

    /**
     * The ready callback always starts by calling makeCheckTableFilterButtons, before any appended
     * script.
     */
    private void startOnDocReadyFunc()
    {
        onDocReadyFunc = new StringBuilder();
        onDocReadyFunc.append(EOL + "  $(document).ready(function()" + EOL);
        onDocReadyFunc.append("  {" + EOL + EOL);
        onDocReadyFunc.append("     makeCheckTableFilterButtons();" + EOL + EOL);
    } // startOnDocReadyFunc

    private void startTabsButtonsFunc()
    {
        makeTabButtonsFunc = new StringBuilder();
        makeTabButtonsFunc.append("  function makeTabButtons()" + EOL);
        makeTabButtonsFunc.append("  {" + EOL);
    } // startTabsButtonsFunc

    /**
     * Reads the whole resource into memory as UTF-8 text and writes it. An IOException is rethrown
     * with the resource path in the message.
     */
    private void writeResourceAsString(URL url, Writer writer)
    throws ReportException
    {
        try
        {
            writer.write(Resources.toString(url, Charsets.UTF_8));
        }
        catch (IOException Ex)
        {
            throw new ReportException("Cannot write resource " + url.getPath(), Ex);
        }
    } // writeResourceAsString
}
