package org.brarimex.tm3.tmx.common;

/**
 * Text edits for TM content.
 */
public final class EditUtil
{
    private EditUtil()
    {
    }

    /**
     * Drops the characters XML 1.0 does not allow: control characters other than tab, line feed
     * and carriage return, U+FFFE, U+FFFF and unpaired surrogates. Null stays null.
     */
    public static String fixInvalidXmlChars(String p_text)
    {
        if (p_text == null)
            return null;
        StringBuilder result = new StringBuilder(p_text.length());
        for (int i = 0; i < p_text.length(); i++)
        {
            char c = p_text.charAt(i);
            if (Character.isHighSurrogate(c) && i + 1 < p_text.length() && Character.isLowSurrogate(p_text.charAt(i + 1)))
            {
                result.append(c).append(p_text.charAt(++i));
            }
            else if ((c >= 0x20 || c == '\t' || c == '\n' || c == '\r') && !Character.isSurrogate(c) && c != '\uFFFE'
                    && c != '\uFFFF')
            {
                result.append(c);
            }
        }
        return result.toString();
    }
}
