package org.brarimex.tm3.tmx.importexport.util;

/**
 * One item passed between the stages of an import: a parsed object (status 0) or an error (status
 * 1, its level or cause in the message: "warning", "error", "fatalerror" or a text).
 */
public class ReaderResult
{
    private int m_status;
    private String m_message;
    private Object m_resultObject;
    private boolean m_onStart;

    public int getStatus()
    {
        return m_status;
    }

    public String getMessage()
    {
        return m_message;
    }

    /** Marks this result as an error with the given message. */
    public void setError(String p_message)
    {
        m_status = 1;
        m_message = p_message;
    }

    public Object getResultObject()
    {
        return m_resultObject;
    }

    public void setResultObject(Object p_resultObject)
    {
        m_resultObject = p_resultObject;
    }

    /** True for a result made when an element starts (only its attributes are known). */
    public boolean isOnStart()
    {
        return m_onStart;
    }

    public void setOnStart(boolean p_onStart)
    {
        m_onStart = p_onStart;
    }

    void reset()
    {
        m_status = 0;
        m_message = null;
        m_resultObject = null;
        m_onStart = false;
    }
}
