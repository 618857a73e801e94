package org.brarimex.tm3.tmx.importexport.util;

/**
 * An error met while reading, converting or writing a TM; the result object of a ReaderResult whose
 * status is 1, or the fatal result of a ProcessStatus.
 */
public class ReaderError
{
    private final String m_message;

    public ReaderError(String p_message)
    {
        m_message = p_message;
    }

    public String getMessage()
    {
        return m_message;
    }

    @Override
    public String toString()
    {
        return m_message;
    }
}
