/*
 * Holds the attributes of a TXML root element and turns them back into its opening tag. A header
 * is filled either through the setters after the default constructor or from a dom4j element by
 * init. init applies defaults for version, locale and datatype and keeps every attribute not
 * listed as predefined in a custom map. getTxmlXml then writes the fixed, non-blank optional and
 * custom attributes into the txml start tag, and getTxmlDeclaration supplies the DOCTYPE line that
 * precedes it.
 */
package org.brarimex.tm3.txml.common;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.brarimex.foundation3.txml.ElementNames;

public class TxmlHeader {

    /**
     * Defaults to 1.0 so a header built with the default constructor still writes a version; init
     * overrides it from the element.
     */
    private String m_txmlVersion = "1.0";
    private String m_locale;
    private String m_datatype;
    private String m_targetLocale;
    private String m_targetEncoding;
    private String m_segtype;
    private String m_wordcount;
    private String m_locwordcount;
    private String m_propid;
    private String m_usetm;
    /**
     * Attributes not listed as predefined, keyed by name; only init fills it, so it stays empty
     * for a header built with the default constructor.
     */
    private HashMap<String, String> m_customAttributes = new HashMap<String, String>();

    /**
     * Default constructor.
     */
    public TxmlHeader() {
    }

    /**
     * Creates a TXML header from a TXML XML element.
     */
    public TxmlHeader(Element p_header) {
        init(p_header);
    }

    public String getTxmlVersion() {
        return m_txmlVersion;
    }

    public void setTxmlVersion(String p_txmlVersion) {
        m_txmlVersion = p_txmlVersion;
    }

    public void setDatatype(String p_datatype) {
        m_datatype = p_datatype;
    }

    public String getDatatype() {
        return m_datatype;
    }

    public String getLocale() {
        return m_locale;
    }

    public void setLocale(String p_locale) {
        m_locale = p_locale;
    }

    public String getTargetLocale() {
        return m_targetLocale;
    }

    public void setTargetLocale(String p_locale) {
        m_targetLocale = p_locale;
    }

    public String getTargetEncoding() {
        return m_targetEncoding;
    }

    public void setTargetEncoding(String p_targetEncoding) {
        m_targetEncoding = p_targetEncoding;
    }

    public String getSegtype() {
        return m_segtype;
    }

    public void setSegtype(String m_segtype) {
        this.m_segtype = m_segtype;
    }

    public String getWordcount() {
        return m_wordcount;
    }

    public void setWordcount(String m_wordcount) {
        this.m_wordcount = m_wordcount;
    }

    public String getLocwordcount() {
        return m_locwordcount;
    }

    public void setLocwordcount(String m_locwordcount) {
        this.m_locwordcount = m_locwordcount;
    }

    public String getPropid() {
        return m_propid;
    }

    public void setPropid(String m_propid) {
        this.m_propid = m_propid;
    }

    public String getUsetm() {
        return m_usetm;
    }

    public void setUsetm(String m_usetm) {
        this.m_usetm = m_usetm;
    }

    /**
     * Returns the TXML DTD declaration for the &lt;txml>
     * element, e.g. <code>&lt;!DOCTYPE txml
     * SYSTEM "txml.dtd" ></code>.
     */
    public String getTxmlDeclaration() {
        return "<!DOCTYPE txml SYSTEM \"txml.dtd\" >";
    }

    /**
     * Builds only the opening tag, with no closing tag; every attribute is followed by a space,
     * giving for example <txml version="1.0" locale="EN-US" datatype="unknown" >.
     */
    public String getTxmlXml() {
        StringBuffer result = new StringBuffer();

        result.append("<").append("txml").append(" ");
        result.append("version")
                .append("=\"").append(m_txmlVersion).append("\" ");
        result.append("locale")
                .append("=\"").append(m_locale).append("\" ");
        result.append("datatype")
                .append("=\"").append(m_datatype).append("\" ");
        // Optional attributes are written only when StringUtils.isNotBlank holds, so null, empty
        // and whitespace-only values are left out, while version, locale and datatype above are
        // always written.
        if (StringUtils.isNotBlank(m_targetLocale)) {
            result.append("targetlocale")
                    .append("=\"").append(m_targetLocale).append("\" ");
        }
        if (StringUtils.isNotBlank(m_targetEncoding)) {
            result.append("targetEncoding")
                    .append("=\"").append(m_targetEncoding).append("\" ");
        }
        if (StringUtils.isNotBlank(m_segtype)) {
            result.append("segtype")
                    .append("=\"").append(m_segtype).append("\" ");
        }
        if (StringUtils.isNotBlank(m_wordcount)) {
            result.append("wordcount")
                    .append("=\"").append(m_wordcount).append("\" ");
        }
        if (StringUtils.isNotBlank(m_locwordcount)) {
            result.append("locwordcount")
                    .append("=\"").append(m_locwordcount).append("\" ");
        }
        if (StringUtils.isNotBlank(m_propid)) {
            result.append("propid")
                    .append("=\"").append(m_propid).append("\" ");
        }
        if (StringUtils.isNotBlank(m_usetm)) {
            result.append("usetm")
                    .append("=\"").append(m_usetm).append("\" ");
        }

        // add custom attributes
        Iterator<String> it = m_customAttributes.keySet().iterator();
        // Custom attributes follow HashMap iteration order, which need not match their order in
        // the source element.
        while (it.hasNext()) {
            String name = it.next();

            // Only custom values go through escapeAttribute; their names are written exactly as
            // read.
            result.append(name).append("=\"")
                    .append(escapeAttribute(m_customAttributes.get(name))).append("\" ");
        }
        result.append(">");

        return result.toString();
    }

    /**
     * Escapes the characters that would break a double-quoted attribute value; null is returned
     * unchanged.
     */
    private static String escapeAttribute(String p_value) {
        if (p_value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added for < and the quote are not
        // escaped again: a<"b becomes a&lt;&quot;b, and a&b becomes a&amp;b.
        return p_value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private void init(Element p_element) {
        String value = p_element.attributeValue("version");
        // Missing version, locale and datatype fall back to 1.0, EN-US and unknown, so these three
        // are non-null right after init.
        setTxmlVersion(value != null ? value : "1.0");
        value = p_element.attributeValue("locale");
        setLocale(value != null ? value : "EN-US");
        value = p_element.attributeValue("datatype");
        setDatatype(value != null ? value : "unknown");
        // The remaining attributes stay null when absent, which getTxmlXml treats as blank and
        // omits.
        setTargetLocale(p_element.attributeValue("targetlocale"));
        setTargetEncoding(p_element.attributeValue("targetEncoding"));
        setSegtype(p_element.attributeValue("segtype"));
        setWordcount(p_element.attributeValue("wordcount"));
        setLocwordcount(p_element.attributeValue("locwordcount"));
        setPropid(p_element.attributeValue("propid"));
        setUsetm(p_element.attributeValue("usetm"));

        // custom attributes
        Iterator<Attribute> it = p_element.attributeIterator();
        // Every attribute, including those already read above, is checked against
        // ElementNames.predefinedTxmlAttributes; any name not in that array goes into the custom
        // map so getTxmlXml can write it back.
        while (it.hasNext()) {
            Attribute attr = it.next();
            if (!ArrayUtils.contains(ElementNames.predefinedTxmlAttributes, attr.getName())) {
                m_customAttributes.put(attr.getName(), attr.getValue());
            }
        }
    }
}
