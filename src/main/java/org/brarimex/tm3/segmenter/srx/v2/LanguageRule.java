/*
 * Holds one named group of SRX segmentation rules, read from a languagerule element or built by
 * hand, and writes it back as XML. The Element constructor fills the name and the rules from the
 * element's rule children. The name-only constructor starts with no rules, and addRule appends to
 * them. getRules returns the list itself, so changes a caller makes through it appear in later
 * getRules and getXml results.
 */
package org.brarimex.tm3.segmenter.srx.v2;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Element;

/**
 * Object storing information about a single LanguageRule element from SRX rules file;
 * holds list of rules.
 */
public class LanguageRule
    implements SrxConstants
{
    private String name;

    /**
     * The list is created here, so it is never null, even after the no-argument constructor. Rules
     * keep the order in which they were added.
     */
    private ArrayList<Rule> rules = new ArrayList<>();

    public LanguageRule()
    {
    }

    public LanguageRule( Element p_root )
    {
        init( p_root );
    }

    public LanguageRule( String name )
    {
        this.name = name;
    }

    private void init( Element p_root )
    {
        // Empties the list so that the element's rules are the only ones held.
        clearRules();

        this.name = p_root.attributeValue( LANGUAGERULENAME );

        Element item;
        Rule rule;

        // Visits only the direct rule children, in document order, and appends one Rule for each.
        Iterator<Element> it = p_root.elementIterator( RULE );

        while ( it.hasNext() )
        {
            item = it.next();
            rule = new Rule( item );
            this.addRule( rule );
        }
    }

    public String getName()
    {
        return this.name;
    }

    public ArrayList<Rule> getRules()
    {
        return this.rules;
    }

    public void clearRules()
    {
        this.rules.clear();
    }

    public void addRule( Rule rule )
    {
        this.rules.add( rule );
    }

    /**
     * Get the XML representation of this language rules.
     * 
     * @return XML as a string.
     */
    public String getXml()
    {
        StringBuffer result = new StringBuffer( 128 );
        int max = rules.size();

        result.append( "    <" ).append( LANGUAGERULE ).append( " " );
        result.append( LANGUAGERULENAME ).append( "=\"" ).append( name ).append( "\">\n" );

        // Each rule writes its own indented element, so the output nests inside this languagerule
        // tag.
        for ( int i = 0; i < max; i++ )
        {
            result.append( rules.get( i ).getXml() );
        }

        result.append( "    </" ).append( LANGUAGERULE ).append( ">\n" );

        return result.toString();
    }
}
