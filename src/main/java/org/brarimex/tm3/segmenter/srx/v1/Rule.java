package org.brarimex.tm3.segmenter.srx.v1;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Java representation of an SRX rule element.
 * <p>
 * Usage notes (in testing), multiple punctation marks like ... and ?! can be
 * matched with [\\.\\?\\!]+ and then matched below to continue processing. If
 * you use [\\.\\?\\!] then a single match would occur, which would not be correct
 * in this case.
 * <p>
 * To support a variation like Spanish, where inverted punctuation begins a new
 * sentence, create an individual rule for each one.
 * e.g.
 * <BEFOREBREAK>\.</BEFOREBREAK>
 * <AFTERBREAK>\s</AFTERBREAK>
 * e.g.
 * <BEFOREBREAK>\?</BEFOREBREAK>
 * <AFTERBREAK>\s</AFTERBREAK>
 * 
 *
 */
public class Rule
    implements SrxConstants
{
    /**
     * Defaults are false and null. They are kept by the empty constructor, and a pattern stays
     * null when its child element is missing.
     */
    private boolean breakRule;
    private String beforeBreak;
    private String afterBreak;

    //********************************************************************************
    //* Constructors
    //********************************************************************************

    /**
     * Constructs an empty Rule
     */
    public
        Rule
        ()
    {
    }
    
    /**
     * Constructs a new Rule based on the provided data.
     *
     * @param isBreakRule True if this rule implies a break.  False if not.
     * @param before The Regular Expression to match before this Rule.
     * @param after The Regular Expression to match after this Rule.
     */
    public
        Rule
        (boolean isBreakRule,
         String before,
         String after)
    {
        breakRule = isBreakRule;
        beforeBreak = before;
        // Only the after pattern is normalised: a null after becomes "", while a null before stays
        // null. getXml treats null and "" alike.
        afterBreak = after == null ? "" : after;
    }

    /**
     * Constructs a Rule based on the XML passed in.
     *
     * @param p_root The Element that is the root of the Rule.
     */
    public
        Rule
        (Element p_root)
    {
        init(p_root);
    }

    //********************************************************************************
    //* Initialization
    //********************************************************************************

    private void
        init
        (Element p_root)
    {
        String tmp;
        
        tmp = p_root.attributeValue(BREAK);
        // Only the exact strings "yes" and "true" make a break rule. Case counts, so "Yes", "TRUE"
        // or a missing attribute all give false.
        breakRule = "yes".equals(tmp) || "true".equals(tmp);

        // find the beforebreak/afterbreak nodes
        Element elem = p_root.element(BEFOREBREAK);
        if (elem != null)
        {
            // getStringValue returns all text inside the element, untrimmed. Any surrounding
            // whitespace therefore becomes part of the regular expression.
            beforeBreak = elem.getStringValue();
        }
        
        elem = p_root.element(AFTERBREAK);
        if (elem != null)
        {
            afterBreak = elem.getStringValue();
        }
    }

    //********************************************************************************
    //* Getters/setters
    //********************************************************************************

    /**
     * Determines if this rule is a break rule.
     *
     * @return True if this rule is a break rule.  False if not.
     */
    public
        boolean
        isBreak
        ()
    {
        return breakRule;
    }

    /**
     * Gets the regular expression to match before a break by this Rule.
     *
     * @return The regular expression.
     */
    public
        String
        getBeforeBreak
        ()
    {
        return beforeBreak;
    }

    /**
     * Gets the regular expression to match after a break by this Rule.
     *
     * @return The regular expression.
     */
    public
        String
        getAfterBreak
        ()
    {
        return afterBreak;
    }

    //********************************************************************************
    //* Output
    //********************************************************************************

    /**
     * Gets the XML representation of this Rule.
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
        
        result = new StringBuffer();

        // The break flag is always written as yes or no. A rule read with break="true" is
        // therefore saved as break="yes".
        result.append("      <").append(RULE).append(" ").append(BREAK).append("=\"").append(breakRule ? "yes" : "no").append("\">\n");
        // if these are empty, don't output the placeholder element
        if (!StringUtils.isEmpty(beforeBreak))
        {
            result.append("        <").append(BEFOREBREAK).append(">").append(StringEscapeUtils.escapeXml(beforeBreak)).append("</").append(BEFOREBREAK).append(">\n");
        }
        
        if (!StringUtils.isEmpty(afterBreak))
        {
            result.append("        <").append(AFTERBREAK).append(">").append(StringEscapeUtils.escapeXml(afterBreak)).append("</").append(AFTERBREAK).append(">\n");
        }
        
        result.append("      </").append(RULE).append(">\n");
        
        return result.toString();
    }
    
}
