package org.brarimex.tm3.wf.common;

import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * One Wordfast TM line: date, user, usage count, source locale, source text, target locale,
 * target text (Wordfast encoded), then up to four custom attribute fields. A private TU carries
 * its workgroup in the first custom field after a '!' ("value!workgroup"); a '!' inside the value
 * itself is written as '¡'. A Wordfast line holds no modification user or date.
 */
public class TU
{
    private static final String TAB = "\t";

    private final String[] m_fields;

    /**
     * @throws IllegalArgumentException when the line has fewer than the 7 mandatory fields
     */
    public TU(String p_line)
    {
        m_fields = p_line.split(TAB, -1);
        if (m_fields.length < 7)
        {
            throw new IllegalArgumentException("Wordfast TU has " + m_fields.length + " fields, 7 needed: " + p_line);
        }
    }

    private String field(int p_index)
    {
        return p_index < m_fields.length ? m_fields[p_index] : "";
    }

    /** The creation date, private separator ('!') accepted; null when field 0 is no Wordfast date. */
    public Date getCreationDate()
    {
        String date = field(0).trim();
        return date.length() < 15 ? null : WordFastDate.parse(date);
    }

    public String getCreationUser()
    {
        return field(1);
    }

    public String getModificationUser()
    {
        return null;
    }

    public Date getModificationDate()
    {
        return null;
    }

    public String getSourceLocale()
    {
        return field(3).trim();
    }

    public String getSource()
    {
        return field(4);
    }

    public void setSource(String p_source)
    {
        m_fields[4] = p_source;
    }

    public String getTargetLocale()
    {
        return field(5).trim();
    }

    public String getTarget()
    {
        return field(6);
    }

    public void setTarget(String p_target)
    {
        m_fields[6] = p_target;
    }

    /** The first custom field as written, workgroup included; "" when there is none. */
    public String getAttributeValueId1()
    {
        return field(7);
    }

    /** The workgroup of a private TU (after the '!' of the first custom field), or null. */
    public String getWorkgroup()
    {
        String custom1 = field(7);
        int separator = custom1.indexOf('!');
        return separator < 0 ? null : custom1.substring(separator + 1).trim();
    }

    /**
     * The four custom attributes, trimmed, "" when absent; the first without its workgroup and
     * with '¡' turned back into '!'.
     */
    public Map<CustomAttributeEnum, String> getAttributeMap()
    {
        Map<CustomAttributeEnum, String> result = new EnumMap<CustomAttributeEnum, String>(CustomAttributeEnum.class);
        for (CustomAttributeEnum attribute : CustomAttributeEnum.values())
        {
            result.put(attribute, field(7 + attribute.ordinal()).trim());
        }
        String custom1 = result.get(CustomAttributeEnum.CUSTOM1);
        result.put(CustomAttributeEnum.CUSTOM1,
                (custom1.indexOf('!') < 0 ? custom1 : custom1.substring(0, custom1.indexOf('!')).trim()).replace('\u00A1', '!'));
        return result;
    }

    /** The TU as a Wordfast line. */
    @Override
    public String toString()
    {
        return StringUtils.join(m_fields, TAB);
    }
}
