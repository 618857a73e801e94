package org.brarimex.tm3.xmx.common;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.tm3.tmx.common.TmxConstants;

/**
 * One tuv element. It implements TmxConstants rather than XmxConstants and reads elements and
 * attributes by literal names.
 */
public class XmxTuv 
implements TmxConstants
{
    /**
     * Platform line separator.
     */
    private static transient String EOL = 
        System.getProperty("line.separator");
    

    /**
     * Language code.
     */
    private String m_lang;
    
    /**
     * Data type of translation unit variant.
     */
    private String m_datatype;
    

    /**
     * Translation unit variant segmet.
     */
    private Element m_segment;


    /**
     * List of prop elements for given TUV.
     */
    private ArrayList<Element> m_props =
        new ArrayList<Element>();
    

    /**
     * Constructor.
     */
    public XmxTuv()
    {
    }


    /**
     * Constructor of this class.
     * 
     * @param p_language - language code for segment text.
     */
    public XmxTuv(String p_language)
    {
         m_lang = p_language;
    }


    /**
     * Constructor of this class. Accepts a TUV root element as an parameter.
     * 
     * @param p_root
     */
    public XmxTuv(Element p_root)
    {
        // If the element has no seg child, the segment stays null. getText, setText and getXml
        // then throw NullPointerException.
        init(p_root);
    }


    /**
     * Initializer.
     * 
     * @param p_root - Root Element object
     */
    private void init(Element p_root)
    {
        // clear props
        clearProps();

        // attributes
        m_lang =     p_root.attributeValue("lang");
        m_datatype = p_root.attributeValue("datatype");

        // seg
        m_segment = p_root.element("seg");

        // get props
        Iterator<Element> i = p_root.elementIterator("prop");
        
        while (i.hasNext())
        {
            Element p = i.next();
            m_props.add(p);
        }
    }


    /**
     * Returns string representation of language code of the segment.
     * 
     * @return string representation of language code of the segment.
     */
    public String getLanguage()
    {
        return m_lang;
    }


    /**
     * Sets string representation of language code of the segment.
     * 
     * @param lang
     */
    public void setLanguage(String lang)
    {
        this.m_lang = lang;
    }


    /**
     * Returns string representation of translation segment.
     * 
     * @return string representation of translation segment.
     */
    public String getText()
    {
        // Only the seg element's own text nodes are returned. Inline child elements are not
        // included.
        return m_segment.getText();
    }


    /**
     * Sets string representation of translation segment.
     * 
     * @param p_text
     */
    public void setText(String p_text)
    {
        m_segment.setText(p_text);
    }


    /**
     * Returns data type of unit variant.
     * 
     * @return data type of unit variant.
     */
    public String getDataType()
    {
        return m_datatype;
    }


    /**
     * Sets data type of unit variant.
     * 
     * @param type
     */
    public void setDataType(String type)
    {
        m_datatype = type;
    }

    /**
     * Getter method for segment.
     * 
     * @return Element m_segment
     * 
     */
    public Element getSegment()
    {
       return m_segment;
    }
    
    
    /**
     * Setter method for segment.
     * 
     * @param p_segment Element object
     * 
     */
    public void setSegment(Element p_segment)
    {
       m_segment = p_segment;
    }
    
    
    /**
     * Setter method for segment taking String object.
     * Parses the String to an Element object.
     * 
     * @param p_segment String object
     */
    public void setSegment(String p_segment)
    {
       // p_segment must be one well-formed element. It is parsed as a standalone document, and its
       // root is not attached to any tuv element.
       Document doc = XmlParser.parseXml(p_segment);
       m_segment = doc.getRootElement();       
    }
    
    public void addProp(String p_prop)
    {
       Document doc = XmlParser.parseXml(p_prop);
       Element prop = doc.getRootElement();  
       
       // Kept in insertion order after any props read from the document.
       m_props.add(prop); 
    }
    
    
    public ArrayList<Element> getProps()
    {
        return m_props;
    }


    public void clearProps()
    {
        m_props.clear();
    }

    /**
     * Returns XML representation of the tuv object.
     * @return XML representatin of the object as string.
     * 
     */
    public String getXml()
    {
        StringBuffer result = new StringBuffer(128);

        // tuv
        result.append("    <tuv xml:lang=\"");
        // Always written. A null language produces the text "null".
        result.append(m_lang);
        result.append("\"");
        
        if (StringUtils.isNotBlank(m_datatype))
        { 
            result.append(" datatype=\"");
            result.append(m_datatype);
            result.append("\"");
        }
        
        result.append(">");
        result.append(EOL);

        // props
        int max = m_props.size();
        
        for (int i=0; i<max; i++)
        {
            Element prop = m_props.get(i);
            result.append("      ");
            result.append(prop.asXML());
            result.append(EOL);
        }

        // segment
        result.append("      ");
        // Written with its inline markup, not as plain text.
        result.append(m_segment.asXML());
        result.append(EOL);

        // tuv
        result.append("    </tuv>");
        result.append(EOL);

        return result.toString();
    }
}
