package org.brarimex.tm3.segmenter.srx.v1;

import java.util.regex.Pattern;

import org.dom4j.Element;

/**
 * Java representation of an SRX languagemap element.
 *
 */
public class LanguageMap
    implements
        SrxConstants
{
    /**
     * Both fields stay null for the empty constructor and whenever the element lacks the matching
     * attribute.
     */
    private String languagePattern;
    private String languageRuleName;

    //********************************************************************************
    //* Constructors
    //********************************************************************************

    /**
     * Constructs and empty LanguageMap
     */
    public
        LanguageMap
        ()
    {
    }

    /**
     * Constructs a LanguageMap based on the XML passed in.
     *
     * @param p_root The Element that is the root of the LanguageMap.
     */
    public
        LanguageMap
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
        // dom4j returns null for a missing attribute, so either getter may return null.
        languagePattern = p_root.attributeValue(LANGUAGEPATTERN);
        languageRuleName = p_root.attributeValue(LANGUAGERULENAME);
    }

    //********************************************************************************
    //* Getters/setters
    //********************************************************************************

    /**
     * Gets the pattern to match for this LanguageMap.
     *
     * @return The pattern to match for this LanguageMap.
     */
    public
        String
        getLanguagePattern
        ()
    {
        return languagePattern;
    }

    /**
     * Gets the compiled pattern to match for this LanguageMap.
     *
     * @return The compiled pattern to match for this LanguageMap.
     */
    public
        Pattern
        getCompiledLanguagePattern
        ()
    {
        // A new Pattern is compiled on every call, and SrxFile.getRules calls this once per map it
        // tries. Matching ignores case, so a pattern such as "en.*" also matches "EN_US".
        return Pattern.compile(languagePattern, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Gets the name of the LanguageRule where the SrxRules are.
     *
     * @return The name of the LanguageRule where the SrxRules are.
     */
    public
        String
        getLanguageRuleName
        ()
    {
        return languageRuleName;
    }

    //********************************************************************************
    //* Output
    //********************************************************************************

    /**
     * Gets the XML representation of this LanguageMap.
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
        
        // The six-space indent nests this element inside the four-space maprule written by
        // MapRule.getXml. Attribute values are written exactly as stored.
        result.append("      <").append(LANGUAGEMAP).append(" ");
        result.append(LANGUAGEPATTERN).append("=\"").append(languagePattern).append("\" ");
        result.append(LANGUAGERULENAME).append("=\"").append(languageRuleName).append("\" ");
        result.append("/>\n");

        return result.toString();
    }
    
}
