/*
 * Keeps the ToolSettings and UserSettings attributes of a TTX FrontMatter, plus the root version,
 * and writes them back as XML strings. They are filled either by parsing a dom4j FrontMatter
 * element or through the setters. Reading copies every attribute of each settings element into an
 * insertion-ordered map, keeping the raw values. Writing lists a fixed set of known names first,
 * empty when unset, then any other names that were read, with values entity-encoded. getTtxXml
 * supplies the root start tag and getHeaderXml the FrontMatter element.
 */
package org.brarimex.tm3.ttx.common;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * The FrontMatter of a TTX file (ToolSettings and UserSettings attributes) and the version of its
 * TRADOStag root.
 */
public class TtxHeader implements TtxConstants
{
    /**
     * Fixed output order for ToolSettings; append writes each of these names even when no value
     * was read or set.
     */
    private static final String[] TOOL_SETTINGS = { CREATIONDATE, CREATIONTOOL, CREATIONTOOLVERSION };
    private static final String[] USER_SETTINGS = { DATATYPE, O_ENCODING, SETTINGSNAME, SETTINGSPATH, SOURCELANGUAGE,
            TARGETLANGUAGE, TARGETDEFAULTFONT, SOURCEDOCUMENTPATH, SETTINGSRELATIVEPATH, PLUGININFO };

    /**
     * Used when the FrontMatter has no parent or its parent carries no version attribute;
     * setTtxVersion replaces it.
     */
    private String m_ttxVersion = TTX_20;
    /**
     * Insertion order matters: names outside the fixed lists are written in the order they were
     * first put.
     */
    private final Map<String, String> m_tool = new LinkedHashMap<String, String>();
    private final Map<String, String> m_user = new LinkedHashMap<String, String>();

    public TtxHeader()
    {
    }

    /** Reads a FrontMatter element; the version comes from its TRADOStag parent when it has one. */
    public TtxHeader(Element p_frontMatter)
    {
        // The parent is looked up twice, so a detached element simply keeps the default version.
        if (p_frontMatter.getParent() != null && p_frontMatter.getParent().attributeValue(VERSION) != null)
            m_ttxVersion = p_frontMatter.getParent().attributeValue(VERSION);
        // A missing ToolSettings or UserSettings child leaves the matching map empty; read ignores
        // a null element.
        read(p_frontMatter.element(TOOLSETTINGS), m_tool);
        read(p_frontMatter.element(USERSETTINGS), m_user);
    }

    private static void read(Element p_settings, Map<String, String> p_attrs)
    {
        if (p_settings != null)
        {
            for (Object a : p_settings.attributes())
                p_attrs.put(((Attribute) a).getName(), ((Attribute) a).getValue());
        }
    }

    public String getTtxVersion()
    {
        return m_ttxVersion;
    }

    public void setTtxVersion(String p_version)
    {
        m_ttxVersion = p_version;
    }

    /** TTX files declare no document type, so this is empty. */
    public String getTtxDeclaration()
    {
        return "";
    }

    /** The TRADOStag start tag. */
    public String getTtxXml()
    {
        return "<" + ROOTELEMENT + " " + VERSION + "=\"" + m_ttxVersion + "\">";
    }

    /** The FrontMatter element, every UserSettings attribute written (empty when unset). */
    public String getHeaderXml()
    {
        StringBuilder result = new StringBuilder("<" + FRONTMATTER + ">");
        append(result, TOOLSETTINGS, TOOL_SETTINGS, m_tool);
        append(result, USERSETTINGS, USER_SETTINGS, m_user);
        return result.append("</" + FRONTMATTER + ">").toString();
    }

    private static void append(StringBuilder p_sb, String p_element, String[] p_names, Map<String, String> p_attrs)
    {
        // Seeding with "" and then calling putAll keeps the fixed order for known names while
        // taking stored values. Unknown names come after them. Example: m_user holding
        // PLUGININFO=x and Foo=y writes DATATYPE through SETTINGSRELATIVEPATH as "", then
        // PLUGININFO="x", then Foo="y".
        Map<String, String> all = new LinkedHashMap<String, String>();
        for (String name : p_names)
            all.put(name, "");
        all.putAll(p_attrs);
        p_sb.append('<').append(p_element);
        for (Map.Entry<String, String> e : all.entrySet())
            p_sb.append(' ').append(e.getKey()).append("=\"").append(XmlUtils.encodeXmlEntitiesFull(StringUtils.defaultString(e.getValue()))).append('"');
        p_sb.append("/>");
    }

    public void setCreationDate(Date p_date)
    {
        // The date is kept only as its formatted UTC string, so no getter returns a Date.
        m_tool.put(CREATIONDATE, UTC.valueOfNoSeparators(p_date));
    }

    public void setCreationTool(String p_value)
    {
        m_tool.put(CREATIONTOOL, p_value);
    }

    public void setCreationToolVersion(String p_value)
    {
        m_tool.put(CREATIONTOOLVERSION, p_value);
    }

    public String getDatatype()
    {
        return m_user.get(DATATYPE);
    }

    public void setDatatype(String p_value)
    {
        m_user.put(DATATYPE, p_value);
    }

    public String getOriginalEncoding()
    {
        return m_user.get(O_ENCODING);
    }

    public void setOriginalEncoding(String p_value)
    {
        m_user.put(O_ENCODING, p_value);
    }

    public void setSettingsName(String p_value)
    {
        m_user.put(SETTINGSNAME, p_value);
    }

    public String getSourceLanguage()
    {
        return m_user.get(SOURCELANGUAGE);
    }

    public void setSourceLanguage(String p_value)
    {
        m_user.put(SOURCELANGUAGE, p_value);
    }

    public String getTargetLanguage()
    {
        return m_user.get(TARGETLANGUAGE);
    }

    public void setTargetLanguage(String p_value)
    {
        m_user.put(TARGETLANGUAGE, p_value);
    }

    public void setTargetDefaultFont(String p_value)
    {
        m_user.put(TARGETDEFAULTFONT, p_value);
    }

    public void setSourceDocumentPath(String p_value)
    {
        m_user.put(SOURCEDOCUMENTPATH, p_value);
    }
}
