/*
 * Holds the source locale, target locale and datatype of an XLIFF file element. They are either
 * set through setters or read once from a dom4j element at construction. The no-argument
 * constructor leaves all three null.
 */
package org.brarimex.tm3.xliff.common;

import org.dom4j.Element;

public class XliffHeader
{
    private String m_sourceLocale;
    private String m_datatype;
    private String m_targetLocale;

    public XliffHeader()
    {
    }

    public XliffHeader(Element file)
    {
        init(file);
    }

    public void setDatatype(String arg)
    {
        m_datatype = arg;
    }

    public String getDatatype()
    {
        return m_datatype;
    }

    public String getSourceLocale()
    {
        return m_sourceLocale;
    }

    public void setSourceLocale(String locale)
    {
        m_sourceLocale = locale;
    }

    public String getTargetLocale()
    {
        return m_targetLocale;
    }

    public void setTargetLocale(String locale)
    {
        m_targetLocale = locale;
    }

    private void init(Element file)
    {
        String value = file.attributeValue(XliffConstants.Attribute.SOURCELOCALE);
        // A missing source-language attribute defaults to "EN-US", and a missing datatype defaults
        // to "unknown".
        setSourceLocale(value != null ? value : "EN-US");
        value = file.attributeValue(XliffConstants.Attribute.DATATYPE);
        setDatatype(value != null ? value : "unknown");
        // The target locale has no default and stays null when the attribute is absent.
        setTargetLocale(file.attributeValue(XliffConstants.Attribute.TARGETLOCALE));
    }
}
