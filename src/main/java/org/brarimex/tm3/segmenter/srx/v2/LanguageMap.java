package org.brarimex.tm3.segmenter.srx.v2;

import java.util.regex.Pattern;

import org.dom4j.Element;

/**
 * Object storing information about a single LanguageMap element from SRX rules
 * file;
 */
public class LanguageMap
    implements SrxConstants
{
    private String languagePattern;

    private String languageRuleName;

    public LanguageMap()
    {
    }

    public LanguageMap( Element p_root )
    {
        init( p_root );
    }

    private void init( Element p_root )
    {

        // Each attribute is null when absent. A null pattern makes getCompiledLanguagePattern
        // throw NullPointerException, because Pattern.compile rejects null.
        this.languagePattern = p_root.attributeValue( LANGUAGEPATTERN );
        this.languageRuleName = p_root.attributeValue( LANGUAGERULENAME );
    }

    /**
     * Return the language pattern.
     * 
     * @return Language Pattern.
     */
    public String getLanguagePattern()
    {
        return languagePattern;
    }

    /**
     * Compiles a new Pattern on every call. Case is ignored, so a pattern such as en.* also
     * accepts EN_US.
     */
    public Pattern getCompiledLanguagePattern()
    {
        return Pattern.compile( languagePattern, Pattern.CASE_INSENSITIVE );
    }

    /**
     * Return the name of the associated language rule.
     * 
     * @return Name of rule.
     */
    public String getLanguageRuleName()
    {
        return languageRuleName;
    }

    /**
     * Get the XML representation of this language map.
     *
     * @return XML as a string.
     */
    public String getXml()
    {
        StringBuffer result = new StringBuffer();

        result.append( "      <" ).append( LANGUAGEMAP ).append( " " );
        result.append( LANGUAGEPATTERN ).append( "=\"" ).append( this.languagePattern ).append( "\" " );
        result.append( LANGUAGERULENAME ).append( "=\"" ).append( this.languageRuleName ).append( "\" " );
        result.append( "/>\n" );
        return result.toString();
    }

}
