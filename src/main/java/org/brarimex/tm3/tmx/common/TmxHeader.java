package org.brarimex.tm3.tmx.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.brarimex.foundation3.core.utils.UTC;

/**
 * The header element of a TMX file and the version of its tmx root. Its attributes are kept in
 * document order (or the order they are set in); its props, notes and ude elements are kept as
 * they are and written back by getHeaderXml.
 */
public class TmxHeader implements TmxConstants
{
    private static final String[] VERSIONS_WITH_LANG = { "1.1", "1.2", "1.3" };

    private String m_tmxVersion;
    private final Map<String, String> m_attrs = new LinkedHashMap<String, String>();
    private final ArrayList<Element> m_children = new ArrayList<Element>();

    public TmxHeader()
    {
    }

    public TmxHeader(Element p_header)
    {
        init(p_header);
    }

    /** Replaces the attributes and children with those of the header element. */
    public void init(Element p_header)
    {
        m_attrs.clear();
        m_children.clear();
        Tuv.readAttributes(p_header, m_attrs);
        for (Iterator<Element> i = p_header.elementIterator(); i.hasNext();)
            m_children.add(i.next());
    }

    protected String get(String p_name)
    {
        return m_attrs.get(p_name);
    }

    protected void set(String p_name, String p_value)
    {
        Tuv.setAttribute(m_attrs, p_name, p_value);
    }

    public void setTmxVersion(String p_version)
    {
        m_tmxVersion = p_version;
    }

    /** TMX 1.4 names the tuv language xml:lang; 1.1 to 1.3 name it lang. */
    public boolean usesXmlLang()
    {
        return !ArrayUtils.contains(VERSIONS_WITH_LANG, StringUtils.trim(m_tmxVersion));
    }

    /** The document type line, e.g. &lt;!DOCTYPE tmx SYSTEM "tmx14.dtd"> for version 1.4 or none. */
    public String getTmxDeclaration()
    {
        String dtd = usesXmlLang() ? "tmx14.dtd" : "tmx" + StringUtils.remove(m_tmxVersion.trim(), '.') + ".dtd";
        return "<!DOCTYPE tmx SYSTEM \"" + dtd + "\">";
    }

    /** The tmx start tag, 1.4 when no version is set. */
    public String getTmxXml()
    {
        return "<tmx version=\"" + StringUtils.defaultIfBlank(m_tmxVersion, TMX_14) + "\">";
    }

    /** The header element as TMX, without a final line end. */
    public String getHeaderXml()
    {
        StringBuilder result = new StringBuilder(256);
        result.append("<header");
        Tuv.appendAttributes(result, m_attrs);
        if (m_children.isEmpty())
            return result.append("/>").toString();
        result.append(">").append(Tuv.EOL);
        Tuv.appendElements(result, m_children, "  ");
        return result.append("</header>").toString();
    }

    /**
     * The text of the first prop whose type is p_type, or x-p_type as the TMX rules name
     * user-defined props (header-user is written as x-header-user); "" when there is none.
     */
    public String getPropValue(String p_type)
    {
        for (Element e : m_children)
        {
            String type = e.attributeValue(TYPE);
            if (PROP.equals(e.getName()) && (p_type.equals(type) || ("x-" + p_type).equals(type)))
                return e.getText();
        }
        return "";
    }

    public void addProp(String p_type, String p_value)
    {
        Element prop = DocumentHelper.createElement(PROP);
        prop.addAttribute(TYPE, p_type);
        prop.setText(p_value);
        m_children.add(prop);
    }

    public String getCreationTool()
    {
        return get(CREATIONTOOL);
    }

    public void setCreationTool(String p_value)
    {
        set(CREATIONTOOL, p_value);
    }

    public String getCreationToolVersion()
    {
        return get(CREATIONTOOLVERSION);
    }

    public void setCreationToolVersion(String p_value)
    {
        set(CREATIONTOOLVERSION, p_value);
    }

    public String getSegtype()
    {
        return get(SEGTYPE);
    }

    public void setSegmentationType(String p_value)
    {
        set(SEGTYPE, p_value);
    }

    public String getOriginalFormat()
    {
        return get(O_TMF);
    }

    public void setOriginalFormat(String p_value)
    {
        set(O_TMF, p_value);
    }

    public String getAdminLang()
    {
        return get(ADMINLANG);
    }

    public void setAdminLang(String p_value)
    {
        set(ADMINLANG, p_value);
    }

    public String getSourceLang()
    {
        return get(SRCLANG);
    }

    public void setSourceLang(String p_value)
    {
        set(SRCLANG, p_value);
    }

    public String getDatatype()
    {
        return get(DATATYPE);
    }

    public void setDatatype(String p_value)
    {
        set(DATATYPE, p_value);
    }

    /** The o-encoding attribute: the encoding of the original data. */
    public String getDeclaredEncoding()
    {
        return get(O_ENCODING);
    }

    public void setOriginalEncoding(String p_value)
    {
        set(O_ENCODING, p_value);
    }

    public String getCreationId()
    {
        return get(CREATIONID);
    }

    public void setCreationId(String p_value)
    {
        set(CREATIONID, p_value);
    }

    public void setCreationDate(Date p_date)
    {
        set(CREATIONDATE, UTC.valueOfNoSeparators(p_date));
    }
}
