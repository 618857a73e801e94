package org.brarimex.tm3.tmx.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * One tuv element: its language, its other attributes (kept in document order), its notes and
 * props, and the seg element with its inline tags. getXml writes it back as TMX.
 */
public class Tuv implements TmxConstants
{
    static final String EOL = System.getProperty("line.separator");

    private String m_lang;
    private final Map<String, String> m_attrs = new LinkedHashMap<String, String>();
    private final ArrayList<Element> m_notes = new ArrayList<Element>();
    private final ArrayList<Element> m_props = new ArrayList<Element>();
    private Element m_segment;

    public Tuv()
    {
    }

    public Tuv(String p_language)
    {
        m_lang = p_language;
    }

    /**
     * Reads lang or xml:lang (dom4j matches both by the local name), the other attributes, notes,
     * props and the seg element.
     */
    public Tuv(Element p_root)
    {
        m_lang = p_root.attributeValue(LANG);
        readAttributes(p_root, m_attrs);
        m_attrs.remove(LANG);
        m_attrs.remove(XML_LANG);
        for (Iterator<Element> i = p_root.elementIterator(); i.hasNext();)
        {
            Element e = i.next();
            if (NOTE.equals(e.getName()))
                m_notes.add(e);
            else if (PROP.equals(e.getName()))
                m_props.add(e);
            else if (SEG.equals(e.getName()))
                m_segment = e;
        }
    }

    public String getLanguage()
    {
        return m_lang;
    }

    public void setLanguage(String p_lang)
    {
        m_lang = p_lang;
    }

    /** The seg element's own text, without the inline tags; null when there is no seg. */
    public String getText()
    {
        return m_segment == null ? null : m_segment.getText();
    }

    public Element getSegment()
    {
        return m_segment;
    }

    public void setSegment(Element p_segment)
    {
        m_segment = p_segment;
    }

    /** p_segment is one well-formed seg element, e.g. "&lt;seg>a &lt;ph x='1'/>&lt;/seg>". */
    public void setSegment(String p_segment)
    {
        m_segment = XmlParser.parseXml(p_segment).getRootElement();
    }

    public void setDataType(String p_type)
    {
        setAttribute(m_attrs, DATATYPE, p_type);
    }

    public String getCreationId()
    {
        return m_attrs.get(CREATIONID);
    }

    public Date getCreationDateAsDate()
    {
        return UTC.parseNoSeparators(m_attrs.get(CREATIONDATE));
    }

    public String getChangeId()
    {
        return m_attrs.get(CHANGEID);
    }

    public Date getChangeDateAsDate()
    {
        return UTC.parseNoSeparators(m_attrs.get(CHANGEDATE));
    }

    public String getUsageCount()
    {
        return m_attrs.get(USAGECOUNT);
    }

    /** p_prop is one well-formed prop element. */
    public void addProp(String p_prop)
    {
        m_props.add(XmlParser.parseXml(p_prop).getRootElement());
    }

    /** The live list: changing it changes this tuv. */
    public ArrayList<Element> getProps()
    {
        return m_props;
    }

    public void clearProps()
    {
        m_props.clear();
    }

    /**
     * The tuv as TMX, indented for a tu, ending with EOL. The language goes into xml:lang (TMX
     * 1.4) or lang (earlier versions).
     */
    public String getXml(boolean p_useXmlLang)
    {
        StringBuilder result = new StringBuilder(128);
        result.append("    <tuv");
        if (m_lang != null)
        {
            appendAttribute(result, p_useXmlLang ? XML_LANG : LANG, m_lang);
        }
        appendAttributes(result, m_attrs);
        result.append(">").append(EOL);
        appendElements(result, m_notes, "      ");
        appendElements(result, m_props, "      ");
        result.append("      ").append(m_segment == null ? "<seg/>" : m_segment.asXML()).append(EOL);
        result.append("    </tuv>").append(EOL);
        return result.toString();
    }

    // helpers shared with Tu and TmxHeader

    static void readAttributes(Element p_element, Map<String, String> p_attrs)
    {
        for (Iterator<Attribute> i = p_element.attributeIterator(); i.hasNext();)
        {
            Attribute a = i.next();
            p_attrs.put(a.getQualifiedName(), a.getValue());
        }
    }

    /** A null value removes the attribute. */
    static void setAttribute(Map<String, String> p_attrs, String p_name, String p_value)
    {
        if (p_value == null)
            p_attrs.remove(p_name);
        else
            p_attrs.put(p_name, p_value);
    }

    /** Blank values are left out. */
    static void appendAttributes(StringBuilder p_sb, Map<String, String> p_attrs)
    {
        for (Map.Entry<String, String> e : p_attrs.entrySet())
        {
            if (StringUtils.isNotBlank(e.getValue()))
                appendAttribute(p_sb, e.getKey(), e.getValue());
        }
    }

    static void appendAttribute(StringBuilder p_sb, String p_name, String p_value)
    {
        p_sb.append(' ').append(p_name).append("=\"").append(XmlUtils.encodeXmlEntitiesFull(p_value)).append('"');
    }

    static void appendElements(StringBuilder p_sb, Iterable<Element> p_elements, String p_indent)
    {
        for (Element e : p_elements)
            p_sb.append(p_indent).append(e.asXML()).append(EOL);
    }
}
