package org.brarimex.tm3.xmx.common;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.brarimex.tm3.tmx.common.TmxHeader;

/**
 * The header of an XMX file: the same attributes and children as a TMX header, under an xmx root.
 */
public class XmxHeader extends TmxHeader
{
    private String m_xmxVersion;

    public XmxHeader()
    {
    }

    public XmxHeader(Element p_header)
    {
        super(p_header);
    }

    public void setXmxVersion(String p_version)
    {
        m_xmxVersion = p_version;
    }

    public String getXmxDeclaration()
    {
        return "<!DOCTYPE " + XmxConstants.ROOT + " SYSTEM \"" + XmxConstants.XMX_DTD_10 + "\">";
    }

    /** The xmx start tag, 1.0 when no version is set. */
    public String getXmxXml()
    {
        return "<" + XmxConstants.ROOT + " version=\"" + StringUtils.defaultIfBlank(m_xmxVersion, XmxConstants.XMX_10) + "\">";
    }
}
