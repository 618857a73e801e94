package org.brarimex.tm3.segmenter.srx.v2;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation.locale.Locale;
import org.xml.sax.InputSource;

/**
 * Base object storing information from SRX rules file;
 * allows to manage object's content and read from/write to file.
 */
public class SrxFile
    implements SrxConstants
{
    private SrxHeader header;

    private String srxVersion;

    private ArrayList<LanguageRule> languageRules = new ArrayList<>();

    private ArrayList<LanguageMap> languageMaps = new ArrayList<>();

    private String fileName;

    /**
     * Stores fileName before parsing so save() writes back to this path. Rules and maps are added
     * while parsing, so a parse that fails part way leaves them partly filled.
     */
    public void loadFromFile( String fileName )
        throws Exception
    {
        clearLanguageRules();
        clearLanguageMaps();
        this.fileName = fileName;

        SAXReader reader = new SAXReader();

        // With external entities turned off, the parser does not read files or URLs named in
        // entity declarations. Any remaining lookups go to SrxDtdResolver.
        reader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        reader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        reader.setEntityResolver( new SrxDtdResolver() );

        // The file is not checked against a DTD or schema. Misplaced elements are simply not
        // matched by the path handlers in init.
        reader.setValidation( false );

        try ( FileInputStream in = new FileInputStream( fileName ) )
        {
            InputSource src = new InputSource( in );

            // do SAX parsing with the lightly configured parser
            init( reader, src );
        }
    }

    public void addLanguageRule( LanguageRule languageRule )
    {
        this.languageRules.add( languageRule );
    }

    public void addLanguageMap( LanguageMap languageMap )
    {
        this.languageMaps.add( languageMap );
    }

    public void clearLanguageRules()
    {
        this.languageRules.clear();
    }

    public void clearLanguageMaps()
    {
        this.languageMaps.clear();
    }

    public ArrayList<LanguageRule> getLanguageRules()
    {
        return this.languageRules;
    }

    public ArrayList<LanguageMap> getLanguageMaps()
    {
        return this.languageMaps;
    }

    /**
     * Gets list of language rules for given locale.
     * Search for map to rules using Locale.toString() string.
     * 
     * @param locale
     *            Locale object for which language rule should be returned
     * @return List of language rules
     */
    public ArrayList<Rule> getRules( Locale locale )
    {
        return getRules( locale.toString() );
    }

    /**
     * Gets list of language rules for given locale string.
     * 
     * @param locale
     *            Locale string for which language rule should be returned
     * @return List of language rules for given
     */
    public ArrayList<Rule> getRules( String locale )
    {
        // Used when no map matches; it only takes effect if the file has a language rule with this
        // exact name.
        String languageName = "Default";

        // Maps are tried in file order and the first match wins, so a catch-all pattern must come
        // last. matches() needs the whole locale string to match: "en" fails on "en_US" but "en.*"
        // matches it.
        for ( LanguageMap languageMap : getLanguageMaps() )
        {
            if ( languageMap.getCompiledLanguagePattern().matcher( locale ).matches() )
            {
                languageName = languageMap.getLanguageRuleName();
                break;
            }
        }

        // If no rule set has the chosen name, the built-in list is returned, even when a map
        // matched.
        for ( LanguageRule languageRule : getLanguageRules() )
        {
            if ( languageRule.getName().equals( languageName ) )
            {
                // Returns the stored list itself, so callers share it with this file.
                return languageRule.getRules();
            }
        }

        return getBuiltinRules();
    }

    /**
     * Builds a new list on each call. The no-break rules for abbreviations such as "Mr." before
     * whitespace come ahead of the final break rule. The break rule splits after any run of . ? !
     * followed by whitespace, and with SRX the first matching rule in order decides.
     */
    public ArrayList<Rule> getBuiltinRules()
    {
        ArrayList<Rule> rules = new ArrayList<Rule>();
        rules.add( new Rule( false, "Dr\\." , "\\s" ) );
        rules.add( new Rule( false, "U\\.K\\." , "\\s" ) );
        rules.add( new Rule( false, "M\\." , "\\s" ) );
        rules.add( new Rule( false, "Mr\\." , "\\s" ) );
        rules.add( new Rule( false, "Mrs\\." , "\\s" ) );
        rules.add( new Rule( false, "Ms\\." , "\\s" ) );
        rules.add( new Rule( false, "Prof\\." , "\\s" ) );
        rules.add( new Rule( false, "e\\.g\\." , "\\s" ) );
        rules.add( new Rule( false, "resp\\." , "\\s" ) );
        rules.add( new Rule( false, "tel\\." , "\\s" ) );
        rules.add( new Rule( true, "[\\.\\?\\!]+" , "\\s" ) );
        return rules;
    }

    public void save()
        throws IOException
    {
        try
        {
            // Overwrites the file given to loadFromFile, so save() needs a prior loadFromFile
            // call.
            try ( OutputStreamWriter out = new OutputStreamWriter( new FileOutputStream( this.fileName ),
                StandardCharsets.UTF_8 ) )
            {
                out.write( getXml() );
            }
        }
        catch ( FileNotFoundException ex )
        {
            // FileNotFoundException, for example from a directory or an unwritable path, becomes
            // unchecked; other IOExceptions propagate as declared.
            throw new RuntimeException( "Cannot write SRX file", ex );
        }
    }

    /**
     * Needs a header, which is set only when a loaded file contained a header element. Output
     * order is header, language rules, then maps.
     */
    public String getXml()
    {
        StringBuffer result = new StringBuffer( 256 );

        result.append( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" );
        // Opens the root srx element, which is closed at the end of this method.
        result.append( header.getSrxXml() );
        result.append( header.getHeaderXml() );

        result.append( "<" ).append( BODY ).append( ">\n" );

        result.append( "  <" ).append( LANGUAGERULES ).append( ">\n" );

        int ruleCount = languageRules.size();
        for ( int i = 0; i < ruleCount; i++ )
        {
            result.append( languageRules.get( i ).getXml() );
        }
        result.append( "  </" ).append( LANGUAGERULES ).append( ">\n" );

        result.append( "  <" ).append( MAPRULES ).append( ">\n" );

        int mapCount = languageMaps.size();
        for ( int i = 0; i < mapCount; i++ )
        {
            result.append( languageMaps.get( i ).getXml() );
        }

        result.append( "  </" ).append( MAPRULES ).append( ">\n" );
        result.append( "</" ).append( BODY ).append( ">\n" );

        result.append( "</" ).append( SRX ).append( ">\n" );

        return result.toString();
    }

    // ================================================================================
    // Protected and private methods
    // ================================================================================

    /**
     * Parses the content of the SRX document and populates the contents of the
     * SRX file bean object with them.
     * 
     * @param p_reader
     *            the XML/SAX reader object that will be used to parse the SRX
     *            file.
     * @param p_input
     *            the SRX XML file as input.
     * @exception org.dom4j.DocumentException
     *                is thrown when the parsing cannot be finished due to an
     *                invalid input.
     */
    protected void init( SAXReader p_reader, InputSource p_input )
        throws DocumentException
    {
        // Handlers are keyed by absolute element paths. Each element becomes an object when its
        // end tag is reached and is then detached, so the tree does not keep every rule in memory.
        SAXReader reader = p_reader;

        // top node
        reader.addHandler( "/" + SRX, new ElementHandler()
        {
            @Override
            public final void onStart( ElementPath path )
            {
                Element element = path.getCurrent();
                // Read at the start tag so the version is known before the header handler copies
                // it into the header.
                srxVersion = element.attributeValue( VERSION );
            }

            @Override
            public final void onEnd( ElementPath path )
            {
            }
        } );

        // HEADER node
        reader.addHandler( "/" + SRX + "/" + HEADER, new ElementHandler()
        {
            @Override
            public final void onStart( ElementPath path )
            {
            }

            @Override
            public final void onEnd( ElementPath path )
            {
                Element element = path.getCurrent();

                header = new SrxHeader( element );
                // Replaces the header's default version with the file's value, which is null if
                // the srx element has no version attribute.
                header.setSrxVersion( srxVersion );

                // prune the tree
                element.detach();
                element = null;
            }
        } );

        // LANGUAGERULES node
        reader.addHandler( "/" + SRX + "/" + BODY + "/" + LANGUAGERULES + "/" + LANGUAGERULE, new ElementHandler()
        {
            @Override
            public final void onStart( ElementPath path )
            {
            }

            @Override
            public final void onEnd( ElementPath path )
            {
                Element element = path.getCurrent();

                // Rule sets are appended in document order. getRules takes the first name match,
                // so of duplicate names the first wins.
                addLanguageRule( new LanguageRule( element ) );

                // prune the tree
                element.detach();
                element = null;
            }
        } );

        // MAPRULES node
        reader.addHandler( "/" + SRX + "/" + BODY + "/" + MAPRULES + "/" + LANGUAGEMAP, new ElementHandler()
        {
            @Override
            public final void onStart( ElementPath path )
            {
            }

            @Override
            public final void onEnd( ElementPath path )
            {
                Element element = path.getCurrent();

                // Maps are appended in document order, which is the order getRules tests them in.
                addLanguageMap( new LanguageMap( element ) );

                // prune the tree
                element.detach();
                element = null;
            }
        } );

        // Read parsed document with all handlers attached
        reader.read( p_input );
    }
}
