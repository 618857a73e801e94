/*
 * Holds one translation unit as plain strings for its attributes, its prop children as dom4j
 * Elements, and its variants as XmxTuv objects. XmxFileReader builds one from each parsed tu
 * element. Callers can also start empty or from an id and fill it through the setters. The date
 * strings convert to and from Date through UTC's no-separator format. getXml writes everything
 * back out as indented XML text, skipping blank attributes.
 */
package org.brarimex.tm3.xmx.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.xml.XmlParser;

/**
 * Implements XmxConstants so the attribute and element names can be used unqualified.
 */
public class XmxTu 
implements XmxConstants
{   
    /**
     * Platform line separator.
     */
    private static transient String EOL = 
        System.getProperty("line.separator");
    

    /**
     * Unique identifier for given segment.
     */
    private String m_tuid;

    
    /**
     * Source language of source segment.
     */
    private String m_srclang;
    

    /**
     * Data type.
     */
    private String m_datatype;


    /**
     * Date when TU was created.
     */
    private String m_creationdate;
    
    
    /**
     * ID of user who created TU.
     */
    private String m_creationid;
    

    /**
     * Date when TU was changed last time.
     */
    private String m_changedate;
    

    /**
     * ID of user who changed TU last time.
     */
    private String m_changeid;
    

    /**
     * Usage count.
     */
    private String m_usagecount;

    /**
     * List of prop elements for given Translation Unit.
     */
    private ArrayList<Element> m_props =
        new ArrayList<Element>();
    

    /**
     * List of XmxTuv objects for given Translation Unit.
     */
    private ArrayList<XmxTuv> m_tuvs =
        new ArrayList<XmxTuv>();
    

    /**
     * Every attribute stays null and both lists stay empty, so getXml yields a bare tu element
     * with no attributes.
     */
    public XmxTu()
    {
    }


    /**
     * @param p_root - TU root element in DOM (dom4j) tree
     */
    public XmxTu(Element p_root)
    {
        // All state comes from the element's attributes and its direct prop and tuv children.
        init(p_root);
    }
    

    /**
     * Creates a TU with the given value as its tuid attribute.
     * 
     * @param p_Arg
     */
    public XmxTu(String p_Arg)
    {
        // Only the id is set; every other attribute stays null.
        m_tuid = p_Arg;
    }

    /**
     * Absent attributes become null. Clearing first ensures the lists reflect only p_root.
     */
    private void init(Element p_root)
    {
        // remove elements from previous instance
        clearProps();
        clearTuvs();

        // attributes
        m_tuid =        p_root.attributeValue(TUID);
        m_srclang =     p_root.attributeValue(SRCLANG);
        m_datatype =    p_root.attributeValue(DATATYPE);

        m_creationdate = p_root.attributeValue(CREATIONDATE);
        m_creationid =   p_root.attributeValue(CREATIONID);
        m_changedate = p_root.attributeValue(CHANGEDATE);
        m_changeid =   p_root.attributeValue(CHANGEID);
        
        m_usagecount = p_root.attributeValue(USAGECOUNT);

        // get props
        Iterator<Element> i = p_root.elementIterator(PROP);

        while (i.hasNext())
        {
            Element p = i.next();
            m_props.add(p);
        }

        // get tuvs
        i = p_root.elementIterator(TUV);
        
        // Each direct tuv child is wrapped in an XmxTuv, which reads its own language, datatype,
        // segment and props.
        while (i.hasNext())
        {
            Element t = i.next();
            XmxTuv tuv = new XmxTuv(t);
            addTuv(tuv);
        }
    }

    public String getSrclang()
    {
        return m_srclang;
    }

    public void setSrclang(String p_srclang)
    {
        m_srclang = p_srclang;
    }
    

    public String getCreationDate()
    {
        return m_creationdate;
    }
    

    public Date getCreationDateAsDate()
    {
     // A null, empty or whitespace-only string gives null instead of being parsed.
     return StringUtils.isNotBlank(m_creationdate) ? UTC.parseNoSeparators(m_creationdate) : null;
    }
    

    public void setCreationDate(String p_creationdate)
    {
        m_creationdate = p_creationdate;
    }

    public void setCreationDate(Date p_creationdate)
    {
       // Uses the same format that getCreationDateAsDate parses, so a Date set here reads back.
       m_creationdate = UTC.valueOfNoSeparators(p_creationdate); 
    }


    public String getChangeDate()
    {
        return m_changedate;
    }
    

    public Date getChangeDateAsDate()
    {
     // Same rule as the creation date: a blank string gives null.
     return StringUtils.isNotBlank(m_changedate) ? UTC.parseNoSeparators(m_changedate) : null;
    }
    

    public void setChangeDate(String p_changedate)
    {
       m_changedate = p_changedate;
    }

    public void setChangeDate(Date p_changedate)
    {
       m_changedate = UTC.valueOfNoSeparators(p_changedate); 
    }


    public String getCreationId()
    {
        return m_creationid;
    }

    
    public void setCreationId(String p_creationid)
    {
        m_creationid = p_creationid;
    }

    
    public String getChangeId()
    {
        return m_changeid;
    }

    
    public void setChangeId(String p_changeid)
    {
        m_changeid = p_changeid;
    }


    public String getUsageCount()
    {
        return m_usagecount;
    }

    
    public void setUsageCount(String p_usagecount)
    {
        m_usagecount = p_usagecount;
    }


    public String getId()
    {
        return m_tuid;
    }


    /**
     * @param p_tuid
     */
    public void setId(String p_tuid)
    {
        m_tuid = p_tuid;
    }


    /**
     * @param p_dataType
     */
    public void setDataType(String p_dataType)
    {
        m_datatype = p_dataType;
    }


    public String getDataType()
    {
        return m_datatype;
    }


    /**
     * @param p_prop
     */
    public void addProp(String p_prop)
    {
       // The string must be well-formed XML with a single root, and that root element becomes the
       // prop.
       Document doc = XmlParser.parseXml(p_prop);
       Element Prop = doc.getRootElement();
       m_props.add(Prop); 
    }
    
    
    public ArrayList<Element> getProps()
    {
        // Returns the live list, so changes made through it show up in getXml.
        return m_props;
    }


    public void clearProps()
    {
        m_props.clear();
    }


    public ArrayList<XmxTuv> getTuvs()
    {
        return m_tuvs;
    }
 

    public void clearTuvs()
    {
        m_tuvs.clear();
    }


    /**
     * @param p_t
     */
    public void addTuv(XmxTuv p_t)
    {
         m_tuvs.add(p_t);
    }

    
    /**
     * @param p_language - language for which we search and return
     * XmxTuv object.
     */
    public XmxTuv getTuv(String p_language)
    {
        // Linear scan that returns the first variant whose language matches, ignoring case. For
        // example, "en-us" finds a tuv with "EN-US"; if nothing matches, null is returned.
        int max = m_tuvs.size();
        
        for (int i=0; i<max; i++)
        {
            XmxTuv tuv = m_tuvs.get(i);
            
            if (tuv.getLanguage().equalsIgnoreCase(p_language))
            {
                return tuv;
            }
        }
        
        return null;
    }


    /**
     * Returns XML representation of the tu object.
     * 
     * @return XML representatin of the object as string.
     * 
     */
    public String getXml()
    {
        // The tu tag is indented two spaces and props four; each tuv indents itself. Attributes
        // appear in a fixed order and only when not blank. For example, tuid "7" and srclang
        // "EN-US" give two spaces then <tu tuid="7" srclang="EN-US"> and a line break.
        StringBuffer result = new StringBuffer(128);

        // tu
        result.append("  <tu");
        
        if (StringUtils.isNotBlank(m_tuid))
        { 
            result.append(" tuid=\"");
            result.append(m_tuid);
            result.append("\"");
        }
        if (StringUtils.isNotBlank(m_srclang))
        {
            result.append(" srclang=\"");
            result.append(m_srclang);
            result.append("\"");
        }
        if (StringUtils.isNotBlank(m_datatype))
        { 
            result.append(" datatype=\"");
            result.append(m_datatype);
            result.append("\"");
        }

        if (StringUtils.isNotBlank(m_creationdate))
        {
            result.append(" creationdate=\"");
            result.append(m_creationdate);
            result.append("\"");
        }

        if (StringUtils.isNotBlank(m_creationid))
        { 
            result.append(" creationid=\"");
            result.append(m_creationid);
            result.append("\"");
        }
        if (StringUtils.isNotBlank(m_changedate))
        {
            result.append(" changedate=\"");
            result.append(m_changedate);
            result.append("\"");
        }
        if (StringUtils.isNotBlank(m_changeid))
        { 
            result.append(" changeid=\"");
            result.append(m_changeid);
            result.append("\"");
        }
        if (StringUtils.isNotBlank(m_usagecount))
        { 
            result.append(" usagecount=\"");
            result.append(m_usagecount);
            result.append("\"");
        }
        // EOL is the platform line separator, so line endings in the output differ by OS.
        result.append(">").append(EOL);


        // props
        int max = m_props.size();
        
        // Props come before tuvs, each serialized by dom4j on its own line.
        for (int i=0; i<max; i++)
        {
            Element prop = m_props.get(i);
            result.append("    ");
            result.append(prop.asXML());
            result.append(EOL);
        }

        // tuvs
        max = m_tuvs.size();
        
        // Each tuv's getXml already ends with EOL, so nothing is added between them.
        for (int i=0; i<max; i++)
        {
            XmxTuv tuv = m_tuvs.get(i);
            result.append(tuv.getXml());
        }

        

        // tu
        result.append("  </tu>").append(EOL);


        // The closing tag ends with EOL, so serialized units can be concatenated directly.
        return result.toString();
    }
}
