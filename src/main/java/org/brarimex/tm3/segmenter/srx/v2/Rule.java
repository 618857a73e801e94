/*
 * Holds one SRX rule: whether a match marks a segment break or an exception, and the
 * regular-expression texts expected before and after the break point. A rule is built from a rule
 * element or from explicit values, and getXml writes it back.
 */
package org.brarimex.tm3.segmenter.srx.v2;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * Object storing information about a single Rule element from SRX rules file;
 * holds strings of regular expressions for break rules or exceptions.
 */
public class Rule
    implements SrxConstants
{
    private boolean breakRule;

    private String beforeBreak;

    private String afterBreak;

    /**
     * Default constructor.
     */
    public Rule()
    {
    }

    public Rule( boolean isBreakRule, String before, String after )
    {
        this.breakRule = isBreakRule;
        this.beforeBreak = before;
        // Only the after text is replaced when null. For example, Rule(false, "Dr\\.", null) keeps
        // before as "Dr\\." and sets after to "".
        this.afterBreak = ( after == null ) ? "" : after;
    }

    public Rule( Element p_root )
    {
        init( p_root );
    }

    private void init( Element p_root )
    {
        String tmp = p_root.attributeValue( BREAK );
        // The comparison is exact and case-sensitive. Only "yes" or "true" give a break rule;
        // "no", "YES" or a missing attribute (null) give an exception.
        this.breakRule = ( "yes".equals( tmp ) || "true".equals( tmp ) );

        Element elem = p_root.element( BEFOREBREAK );

        // When the child element is absent, the field stays null, because the Element constructor
        // does not default it the way the three-argument one does.
        if ( elem != null )
            this.beforeBreak = elem.getStringValue();

        elem = p_root.element( AFTERBREAK );

        if ( elem != null )
            this.afterBreak = elem.getStringValue();
    }

    public boolean isBreak()
    {
        return breakRule;
    }

    public String getBeforeBreak()
    {
        return beforeBreak;
    }

    public String getAfterBreak()
    {
        return afterBreak;
    }

    /**
     * Get the XML representation of this rules.
     * 
     * @return XML as a string.
     */
    public String getXml()
    {
        StringBuffer result = new StringBuffer();

        // Start the rules
        result.append( "      <" ).append( RULE ).append( " " );
        // The flag is always written as yes or no, so a rule read with break="true" is saved as
        // break="yes".
        result.append( BREAK ).append( "=\"" ).append( breakRule ? "yes" : "no" ).append( "\">\n" );

        // isEmpty is true for both null and "", so a missing or empty part leaves out its whole
        // element. The regex text is entity-encoded because characters such as < or & may appear
        // in it.
        if ( !StringUtils.isEmpty( this.beforeBreak ) )
        {
            result.append( "        <" ).append( BEFOREBREAK ).append( ">" );
            result.append( XmlUtils.encodeXmlEntities( beforeBreak ) ).append( "</" ).append( BEFOREBREAK ).append( ">" );
            result.append( "\n" );
        }

        if ( !StringUtils.isEmpty( this.afterBreak ) )
        {
            result.append( "        <" ).append( AFTERBREAK ).append( ">" );
            result.append( XmlUtils.encodeXmlEntities( afterBreak ) ).append( "</" ).append( AFTERBREAK ).append( ">" );
            result.append( "\n" );
        }

        result.append( "      </rule>\n" );
        return result.toString();
    }
}
