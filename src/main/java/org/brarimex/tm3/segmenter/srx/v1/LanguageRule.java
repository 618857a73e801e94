package org.brarimex.tm3.segmenter.srx.v1;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Element;

/**
 * Java representation of an SRX languagerule element.
 * A LanguageRule consists of a list of Rules plus a reference name.
 * 
 *
 */
public class LanguageRule
    implements
        SrxConstants
{
    private String name;
    /**
     * Rules keep document order. Callers of getRules and the XML output both see them in that
     * order.
     */
    private ArrayList<Rule> rules = new ArrayList<Rule>();

    //********************************************************************************
    //* Constructors
    //********************************************************************************

    /**
     * Constructs an empty LangaugeRule
     */
    public
        LanguageRule
        ()
    {
    }

    /**
     * Constructs a LangaugeRule based on the XML passed in.
     *
     * @param p_root The Element that is the root of the LanguageRule.
     */
    public
        LanguageRule
        (Element p_root)
    {
        init(p_root);
    }
    
    /**
     * Constructs an empty LanguageRule with the given name.
     *
     * @param name The name for the LanguageRule.
     */
    public
        LanguageRule(String name)
    {
        this.name = name;
    }

    //********************************************************************************
    //* Initialization
    //********************************************************************************

    private void
        init
        (Element p_root)
    {
        // init runs only from the constructor, so the list is already empty here. Clearing ensures
        // the result holds exactly this element's rules.
        clearRules();
        // This is null if the attribute is absent. SrxFile.getRules compares this name with
        // LanguageMap.getLanguageRuleName to pick the rules for a locale.
        name = p_root.attributeValue(LANGUAGERULENAME);

        // Only direct rule children are read, in document order. Other child elements are ignored.
        for (Iterator<Element> it = p_root.elementIterator(RULE); it.hasNext();)
        {
            Element item;
            Rule rule;
            
            item = it.next();
            rule = new Rule(item);
            addRule(rule);
        }
    }

    //********************************************************************************
    //* Getters/setters
    //********************************************************************************

    /**
     * Gets the name for this LanguageRule
     *
     * @return The name for this LanguageRule
     */
    public
        String
        getName
        ()
    {
        return name;
    }

    /**
     * Gets the list of Rules in this LanguageRule.
     *
     * @return The list of Rules in this LanguageRule.
     */
    public
        ArrayList<Rule>
        getRules
        ()
    {
        // This is the field itself, not a copy. SrxFile.getRules hands it to its callers, so their
        // changes alter this LanguageRule.
        return rules;
    }

    /**
     * Clears all Rules from this language Rule.
     */
    public
        void
        clearRules
        ()
    {
        rules.clear();
    }

    /**
     * Adds a Rule to this lanugage rule.
     *
     * @param arg The Rule to add to the collection.
     */
    public
        void
        addRule
        (Rule arg)
    {
        rules.add(arg);
    }

    //********************************************************************************
    //* Output
    //********************************************************************************

    /**
     * Gets the XML representation of this LanguageRule.
     * <p>
     *
     * @return This object as an XML String.
     */
    public
        String
        getXml
        ()
    {
        StringBuffer result;
        Rule value;
        
        result = new StringBuffer(128);
        // The four-space indent nests inside languagerules. Each Rule appends its own lines at six
        // spaces, so getXml output is used as-is.
        result.append("    <").append(LANGUAGERULE).append(" ").append(LANGUAGERULENAME).append("=\"").append(name).append("\">\n");
        
        for (int i = 0, max = rules.size(); i < max; i++)
        {
            value = rules.get(i);
            result.append(value.getXml());
        }
        
        result.append("    </").append(LANGUAGERULE).append(">\n");
        
        return result.toString();
    }
    
}
