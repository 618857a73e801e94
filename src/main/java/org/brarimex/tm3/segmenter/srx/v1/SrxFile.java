package org.brarimex.tm3.segmenter.srx.v1;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation.locale.Locale;
import org.xml.sax.InputSource;

/**
 * Java representation of an SRX file.
 * Important methods include load, save, and getRules.
 *
 * <p>
 *
 * Segmentation Rules eXchange (SRX) Version 1.0<br>
 * <p>
 *
 */
public class SrxFile
    implements
        SrxConstants
{

    /**
     * This stays null until a loaded file contains a header element. getXml and save call into it,
     * so they need it set first.
     */
    private SrxHeader header;

    private String srxVersion;

    private ArrayList<LanguageRule> languageRules = new ArrayList<LanguageRule>();

    private ArrayList<MapRule> mapRules = new ArrayList<MapRule>();

    /**
     * This is set only by loadFromFile, and save writes back to this path.
     */
    private String fileName;

    //********************************************************************************
    //* Constructors
    //********************************************************************************

    /**
     * Loads the SRX file pointed to by the given file name.
     * External entities are disabled and the DTD is resolved locally.
     *
     * @param fileName The location of the SRX file to load.
     *
     * @throws Exception
     */
    public
    void
    loadFromFile
    (String fileName)
        throws
            Exception
    {
        // Clearing first makes a second load replace the rule lists instead of appending to them.
        clearLanguageRules();
        clearMapRules();

        // Remember the file name for save()
        this.fileName = fileName;
        
        // New SAX parser
        SAXReader reader = new SAXReader();
        // Turning off both entity features keeps the parser from including external entities.
        // Remaining lookups, such as the DOCTYPE's DTD, go to SrxDtdResolver.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setEntityResolver(new SrxDtdResolver());
        // Without validation, a file that does not fit the DTD still loads. Elements at paths no
        // handler names are skipped without notice.
        reader.setValidation(false);

        // Get the SAX parser to open the file
        FileInputStream in = new FileInputStream(fileName);
        try
        {
            InputSource src = new InputSource(in);

            // and read the file
            this.init(reader, src);
        }
        finally
        {
            in.close();
        }
    }

    //********************************************************************************
    //* Initialization
    //********************************************************************************

    /**
     * Adds a LanguageRule to the current file's collection.
     *
     * @param arg The LanguageRule to add.
     */
    public void
    addLanguageRule
    (LanguageRule arg)
    {
        languageRules.add(arg);
    }

    /**
     * Adds a MapRule to the current file's collection.
     *
     * @param arg The MapRule to add.
     */
    public void
    addMapRule
    (MapRule arg)
    {
        mapRules.add(arg);
    }

    /**
     * Clears the current file's collection of LanguageRules.
     */
    public void
    clearLanguageRules
    ()
    {
        languageRules.clear();
    }

    /**
     * Clears the current file's collection of MapRules.
     */
    public void
    clearMapRules
    ()
    {
        mapRules.clear();
    }

    //********************************************************************************
    //* Getters/setters
    //********************************************************************************

    /**
     * Gets the currently loaded list of languagerules.
     *
     * @return The collection of languagerules.
     */
    public ArrayList<LanguageRule>
    getLanguageRules
    ()
    {
        return languageRules;
    }

    /**
     * Gets the currently loaded list of maprules.
     *
     * @return The collection of maprules.
     */
    public ArrayList<MapRule>
    getMapRules
    ()
    {
        return mapRules;
    }

    //********************************************************************************
    //* Segmentation
    //********************************************************************************

    /**
     * Gets an ArrayList of Rule objects from the SRX.
     * The locale is matched based on the listed Regular Expression (Java style)
     * listed in the MapRules.
     *
     * @param locale The locale for matching with the MapRules.
     *
     * @return The Rules used to match the given locale.  If there is no match, return the built-in Rules.
     */
    public ArrayList<Rule>
    getRules
    (Locale locale)
    {
        // Map patterns are matched against the locale's toString form.
        return this.getRules(locale.toString());
    }

    /**
     * Gets an ArrayList of Rule objects from the SRX.
     * The locale is matched based on the listed Regular Expression (Java style)
     * listed in the MapRules.
     *
     * @param locale The String represenation of a locale for matching with the MapRules.
     *
     * @return The Rules used to match the given locale.  If there is no match, return the built-in Rules.
     */
    public ArrayList<Rule>
    getRules
    (String locale)
    {
        // When no map pattern matches, a languagerule named "Default" is the fallback, tried
        // before the built-in rules.
        String languageName = "Default";

        // find a rulename; the first matching language map wins
        findRuleName:
        for (MapRule maprule : this.getMapRules())
        {
            for (LanguageMap languageMap : maprule.getLanguageMaps())
            {
                // matches() must consume the whole locale string, so a pattern "en" does not match
                // "en_US" while "en.*" does.
                if (languageMap.getCompiledLanguagePattern().matcher(locale).matches())
                {
                    languageName = languageMap.getLanguageRuleName();
                    // The labelled break leaves both loops at the first hit. Maps are searched in
                    // document order across all map rules, and later matches are ignored.
                    break findRuleName;
                }
            }
        }

        // find the rule
        for (LanguageRule languageRule : this.getLanguageRules())
        {
            // The first LanguageRule with the name wins, and later ones with the same name are
            // never reached. The stored list is returned, not a copy.
            if (languageRule.getName().equals(languageName))
            {
                return languageRule.getRules();
            }
        }

        // didn't find it
        return getBuiltinRules();
    }

    /**
     * Gets an ArrayList of Rule objects with a set of built-in default regular
     * expressions. This is used when no matching LanguageRule is found.
     *
     * @return The Rules used to match the English language.
     */
    public ArrayList<Rule>
    getBuiltinRules
    ()
    {
        // A new list is built on each call, so callers may change it without affecting other
        // calls.
        ArrayList<Rule> rules = new ArrayList<Rule>();

        // Example: in "Mr. Smith", "Mr\." matches before the space and "\s" after it, so this
        // non-break rule applies.
        rules.add(new Rule(false, "Dr\\.", "\\s"));
        rules.add(new Rule(false, "U\\.K\\.", "\\s"));
        rules.add(new Rule(false, "M\\.", "\\s"));
        rules.add(new Rule(false, "Mr\\.", "\\s"));
        rules.add(new Rule(false, "Mrs\\.", "\\s"));
        rules.add(new Rule(false, "Ms\\.", "\\s"));
        rules.add(new Rule(false, "Prof\\.", "\\s"));
        rules.add(new Rule(false, "e\\.g\\.", "\\s"));
        rules.add(new Rule(false, "resp\\.", "\\s"));
        rules.add(new Rule(false, "tel\\.", "\\s"));
        // The + takes a whole run such as "?!" in "Wait?! Yes" as one match, so that run yields
        // one break, not two.
        rules.add(new Rule(true, "[\\.\\?\\!]+", "\\s"));

        return rules;
    }

    //********************************************************************************
    //* Output
    //********************************************************************************

    /**
     * Writes the output to the file the rules were loaded from.
     *
     * @throws IOException
     */
    public void
    save
    ()
        throws
            IOException
    {
        try
        {
            // This overwrites the file loaded last. FileNotFoundException is rethrown as an
            // unchecked exception, while other IOExceptions propagate as declared.
            Writer out = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
            try
            {
                out.write(this.getXml());
            }
            finally
            {
                out.close();
            }
        }
        catch (FileNotFoundException ex)
        {
            throw new RuntimeException("Cannot write SRX file", ex);
        }
    }

    /**
     * Gets the XML representation of this SrxFile.
     * <p>
     *
     * @return This object as an XML String.
     */
    public String
    getXml
    ()
    {
        StringBuffer result;
        LanguageRule languageRule;
        MapRule mapRule;

        result = new StringBuffer(256);

        // XML header
        result.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");

        result.append(header.getSrxDeclaration()).append("\n");
        // The srx start tag is built here from srxVersion, not by SrxHeader.getSrxXml.
        result.append("<").append(SRX).append(" ").append(VERSION).append("=\"");

        result.append(srxVersion);
        result.append("\" >\n");
        result.append(header.getHeaderXml());

        //body
        result.append("<").append(BODY).append(">\n");

        //languagerules
        result.append("  <").append(LANGUAGERULES).append(">\n");

        // Language rules are written before map rules, each in list order. Reloading the output
        // keeps the same lookup precedence.
        for (int i = 0, max = languageRules.size(); i < max; i++)
        {
            languageRule = languageRules.get(i);
            result.append(languageRule.getXml());
        }

        result.append("  </").append(LANGUAGERULES).append(">\n");

        //maprules
        result.append("  <").append(MAPRULES).append(">\n");

        for (int i = 0, max = mapRules.size(); i < max; i++)
        {
            mapRule = mapRules.get(i);
            result.append(mapRule.getXml());
        }

        result.append("  </").append(MAPRULES).append(">\n");

        //body
        result.append("</").append(BODY).append(">\n");

        //srx
        result.append("</").append(SRX).append(">\n");

        return result.toString();
    }

    //********************************************************************************
    //* Utility methods
    //********************************************************************************

    /**
     * Parses an XML file and places the elements (rules, etc.) into collections.
     * Uses event listeners for all the major structures.
     *
     * @param p_reader Reader to read the XML from
     * @param p_input Input source to read the XML from
     * @throws DocumentException
     */
    protected void
    init
    (SAXReader p_reader,
     InputSource p_input)
        throws
            DocumentException
    {
        // Add event listeners, one anonymous handler per path.
        // Handled elements are detached to keep memory usage low.
        
        SAXReader reader = p_reader;
        // This fires at the start of the root, so srxVersion is set before the header handler's
        // onEnd copies it.
        reader.addHandler("/srx", new ElementHandler()
        {
            public final void onStart(final ElementPath path)
            {
                final Element element = path.getCurrent();
                srxVersion = element.attributeValue(VERSION);
            }

            public final void onEnd(final ElementPath path)
            {
            }
        });
        reader.addHandler("/srx/header", new ElementHandler()
        {
            public final void onStart(final ElementPath path)
            {
            }

            // This waits for the end tag so the header element already holds all its formathandle
            // children.
            public final void onEnd(final ElementPath path)
            {
                Element element = path.getCurrent();
                header = new SrxHeader(element);
                header.setSrxVersion(srxVersion);
                // Detaching drops the parsed subtree from the document under construction. The
                // SrxHeader has already copied what it needs from it.
                element.detach();
                element = null;
            }
        });
        reader.addHandler("/srx/body/languagerules/languagerule", new ElementHandler()
        {
            public final void onStart(final ElementPath path)
            {
            }

            // At the end tag all rule children have been parsed, so LanguageRule sees the complete
            // element before it is detached.
            public final void onEnd(final ElementPath path)
            {
                Element element = path.getCurrent();
                addLanguageRule(new LanguageRule(element));
                element.detach();
                element = null;
            }
        });
        reader.addHandler("/srx/body/maprules/maprule", new ElementHandler()
        {
            public final void onStart(final ElementPath path)
            {
            }

            // The MapRule is built at the end tag from its complete set of languagemap children,
            // then the subtree is detached.
            public final void onEnd(final ElementPath path)
            {
                Element element = path.getCurrent();
                addMapRule(new MapRule(element));
                element.detach();
                element = null;
            }
        });

        // And parse the file
        reader.read(p_input);
    }

}
