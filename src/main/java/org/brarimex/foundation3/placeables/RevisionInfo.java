package org.brarimex.foundation3.placeables;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A tracked change, held as the opening revision placeable's text, e.g. {@code <revision type="DELETION" author="jo">}.
 */
public class RevisionInfo
{
    /** The kinds of change; the ordinal is the revision type value (insertion 0, deletion 1). */
    private enum RevisionType
    {
        INSERTION, DELETION
    }

    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\""); //$NON-NLS-1$
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"; //$NON-NLS-1$

    private String _author;
    private Date _date;
    private int _revisionType = -1;

    public void setAuthor(String author)
    {
        _author = author;
    }

    public void setDate(Date date)
    {
        _date = date;
    }

    /**
     * 0 for an insertion, 1 for a deletion, -1 when unknown.
     */
    public int getRevisionType()
    {
        return _revisionType;
    }

    /**
     * Takes a kind name, "INSERTION" or "DELETION" (any case); another name leaves the type unknown.
     */
    public void setRevisionTypeFromValue(String value)
    {
        _revisionType = -1;
        for (RevisionType type : RevisionType.values())
        {
            if (type.name().equalsIgnoreCase(value))
            {
                _revisionType = type.ordinal();
            }
        }
    }

    /**
     * The inner text of the revision placeable; quotes in the author become apostrophes.
     */
    public String toText()
    {
        StringBuilder text = new StringBuilder("<revision"); //$NON-NLS-1$
        if (_revisionType >= 0)
        {
            text.append(" type=\"").append(RevisionType.values()[_revisionType].name()).append('"'); //$NON-NLS-1$
        }
        if (_author != null)
        {
            text.append(" author=\"").append(_author.replace('"', '\'')).append('"'); //$NON-NLS-1$
        }
        if (_date != null)
        {
            text.append(" date=\"").append(dateFormat().format(_date)).append('"'); //$NON-NLS-1$
        }
        return text.append('>').toString();
    }

    /**
     * Reads what toText wrote; values missing or unreadable stay unset.
     */
    public static RevisionInfo fromText(String text)
    {
        RevisionInfo info = new RevisionInfo();
        Matcher matcher = ATTRIBUTE.matcher(text == null ? "" : text); //$NON-NLS-1$
        while (matcher.find())
        {
            String name = matcher.group(1);
            String value = matcher.group(2);
            if ("type".equals(name)) //$NON-NLS-1$
            {
                info.setRevisionTypeFromValue(value);
            }
            else if ("author".equals(name)) //$NON-NLS-1$
            {
                info.setAuthor(value);
            }
            else if ("date".equals(name)) //$NON-NLS-1$
            {
                try
                {
                    info.setDate(dateFormat().parse(value));
                }
                catch (ParseException e)
                {
                    info.setDate(null);
                }
            }
        }
        return info;
    }

    private static SimpleDateFormat dateFormat()
    {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
        return format;
    }
}
