package org.brarimex.tm3.tmx.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Element;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.xml.XmlParser;

/**
 * One tu element: its attributes (tuid, srclang, datatype, creation and change id and date, usage
 * count and any other, kept in document order), its notes and props, and its tuvs. It is filled
 * from a parsed element or built in code, and getXml writes it back as TMX. Dates are TMX UTC
 * strings (20150102T101010Z).
 */
public class Tu implements TmxConstants
{
    private final Map<String, String> m_attrs = new LinkedHashMap<String, String>();
    private final ArrayList<Element> m_notes = new ArrayList<Element>();
    private final ArrayList<Element> m_props = new ArrayList<Element>();
    private final ArrayList<Tuv> m_tuvs = new ArrayList<Tuv>();

    public Tu()
    {
    }

    public Tu(String p_tuid)
    {
        setId(p_tuid);
    }

    public Tu(Element p_root)
    {
        Tuv.readAttributes(p_root, m_attrs);
        for (Iterator<Element> i = p_root.elementIterator(); i.hasNext();)
        {
            Element e = i.next();
            if (NOTE.equals(e.getName()))
                m_notes.add(e);
            else if (PROP.equals(e.getName()))
                m_props.add(e);
            else if (TUV.equals(e.getName()))
                m_tuvs.add(new Tuv(e));
        }
    }

    public String getId()
    {
        return m_attrs.get(TUID);
    }

    public void setId(String p_tuid)
    {
        Tuv.setAttribute(m_attrs, TUID, p_tuid);
    }

    public String getSrclang()
    {
        return m_attrs.get(SRCLANG);
    }

    public void setSrclang(String p_srclang)
    {
        Tuv.setAttribute(m_attrs, SRCLANG, p_srclang);
    }

    public String getDataType()
    {
        return m_attrs.get(DATATYPE);
    }

    public void setDataType(String p_dataType)
    {
        Tuv.setAttribute(m_attrs, DATATYPE, p_dataType);
    }

    public String getCreationDate()
    {
        return m_attrs.get(CREATIONDATE);
    }

    public Date getCreationDateAsDate()
    {
        return UTC.parseNoSeparators(getCreationDate());
    }

    public void setCreationDate(String p_date)
    {
        Tuv.setAttribute(m_attrs, CREATIONDATE, p_date);
    }

    public void setCreationDate(Date p_date)
    {
        setCreationDate(UTC.valueOfNoSeparators(p_date));
    }

    public String getCreationId()
    {
        return m_attrs.get(CREATIONID);
    }

    public void setCreationId(String p_id)
    {
        Tuv.setAttribute(m_attrs, CREATIONID, p_id);
    }

    public Date getChangeDateAsDate()
    {
        return UTC.parseNoSeparators(m_attrs.get(CHANGEDATE));
    }

    public void setChangeDate(String p_date)
    {
        Tuv.setAttribute(m_attrs, CHANGEDATE, p_date);
    }

    public void setChangeDate(Date p_date)
    {
        setChangeDate(UTC.valueOfNoSeparators(p_date));
    }

    public String getChangeId()
    {
        return m_attrs.get(CHANGEID);
    }

    public void setChangeId(String p_id)
    {
        Tuv.setAttribute(m_attrs, CHANGEID, p_id);
    }

    public String getUsageCount()
    {
        return m_attrs.get(USAGECOUNT);
    }

    public void setUsageCount(String p_count)
    {
        Tuv.setAttribute(m_attrs, USAGECOUNT, p_count);
    }

    /** p_prop is one well-formed prop element; it goes after the props already held. */
    public void addProp(String p_prop)
    {
        m_props.add(XmlParser.parseXml(p_prop).getRootElement());
    }

    /** The live list: changing it changes this tu. */
    public ArrayList<Element> getProps()
    {
        return m_props;
    }

    public void clearProps()
    {
        m_props.clear();
    }

    /** The live list: changing it changes this tu. */
    public ArrayList<Tuv> getTuvs()
    {
        return m_tuvs;
    }

    public void addTuv(Tuv p_tuv)
    {
        m_tuvs.add(p_tuv);
    }

    public void clearTuvs()
    {
        m_tuvs.clear();
    }

    /** The first tuv whose language equals p_language ignoring case, or null. */
    public Tuv getTuv(String p_language)
    {
        for (Tuv tuv : m_tuvs)
        {
            if (tuv.getLanguage() != null && tuv.getLanguage().equalsIgnoreCase(p_language))
                return tuv;
        }
        return null;
    }

    /** The tu as TMX 1.4 (tuv languages in xml:lang). */
    public String getXml()
    {
        return getXml(true);
    }

    /**
     * The tu as TMX, indented two spaces, without a final line end. p_useXmlLang writes the tuv
     * languages as xml:lang (TMX 1.4), otherwise as lang.
     */
    public String getXml(boolean p_useXmlLang)
    {
        StringBuilder result = new StringBuilder(256);
        result.append("  <tu");
        Tuv.appendAttributes(result, m_attrs);
        result.append(">").append(Tuv.EOL);
        Tuv.appendElements(result, m_notes, "    ");
        Tuv.appendElements(result, m_props, "    ");
        for (Tuv tuv : m_tuvs)
            result.append(tuv.getXml(p_useXmlLang));
        result.append("  </tu>");
        return result.toString();
    }
}
