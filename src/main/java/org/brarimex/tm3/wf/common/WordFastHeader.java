package org.brarimex.tm3.wf.common;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * The first line of a Wordfast TM: tab-separated fields, each starting with '%': date, users,
 * unit count (TU=nnnnnnnn), source locale, Wordfast version, target locale, TM id, then the
 * attribute fields.
 */
public class WordFastHeader
{
    private String m_date = WordFastDate.valueOf(new Date());
    private String m_users = "User ID,WF,WF WordFast";
    private String m_unitCount = "TU=00000000";
    private String m_sourceLocale = "";
    private String m_version = "Wordfast TM v.5.60a/00";
    private String m_targetLocale = "";
    private String m_id = "---7913790920061113";
    private String[] m_attributes = new String[0];

    public WordFastHeader()
    {
    }

    /** Reads a header line; a leading byte-order mark and the '%' (or '"%') of each field are dropped. */
    public WordFastHeader(String p_line)
    {
        String[] fields = StringUtils.removeStart(p_line, "\uFEFF").split("\t");
        for (int i = 0; i < fields.length; i++)
        {
            fields[i] = StringUtils.removeStart(StringUtils.removeStart(fields[i].trim(), "\""), "%");
        }
        if (fields.length < 7)
        {
            throw new IllegalArgumentException("Wordfast header has " + fields.length + " fields, 7 needed");
        }
        m_date = fields[0];
        m_users = fields[1];
        m_unitCount = fields[2];
        m_sourceLocale = fields[3];
        m_version = fields[4];
        m_targetLocale = fields[5];
        m_id = fields[6];
        m_attributes = new String[fields.length - 7];
        System.arraycopy(fields, 7, m_attributes, 0, m_attributes.length);
    }

    /** The header as a Wordfast line (no byte-order mark). */
    public String getHeader()
    {
        StringBuilder result = new StringBuilder();
        for (String field : new String[] { m_date, m_users, m_unitCount, m_sourceLocale, m_version, m_targetLocale, m_id })
        {
            result.append(result.length() == 0 ? "%" : "\t%").append(field);
        }
        for (String attribute : m_attributes)
        {
            result.append("\t%").append(StringUtils.defaultString(attribute));
        }
        return result.toString();
    }

    public String getSourceLocale()
    {
        return m_sourceLocale;
    }

    public void setSourceLocale(String p_locale)
    {
        m_sourceLocale = p_locale;
    }

    public String getTargetLocale()
    {
        return m_targetLocale;
    }

    public void setTargetLocale(String p_locale)
    {
        m_targetLocale = p_locale;
    }

    public String getVersion()
    {
        return m_version;
    }

    public void setVersion(String p_version)
    {
        m_version = p_version;
    }

    public String getWordFastUsers()
    {
        return m_users;
    }

    public void setWordFastUsers(String p_users)
    {
        m_users = p_users;
    }

    public void setWordFastDate(String p_date)
    {
        m_date = p_date;
    }

    /** p_unitCount is the whole field, e.g. "TU=00000042". */
    public void setUnitCount(String p_unitCount)
    {
        m_unitCount = p_unitCount;
    }

    public void setUnitCount(int p_count)
    {
        m_unitCount = String.format("TU=%08d", p_count);
    }

    /** Attribute field p_index (0 for the first), "" when the header has none. */
    public String getAttribute(int p_index)
    {
        return p_index < m_attributes.length ? m_attributes[p_index] : "";
    }

    public void setAttributes(String[] p_attributes)
    {
        m_attributes = p_attributes.clone();
    }
}
