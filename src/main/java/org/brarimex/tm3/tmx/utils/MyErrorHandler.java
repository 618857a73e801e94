/*
 * Collects SAX parse problems as text: each ErrorHandler callback formats line, column and message
 * into one string, adds it to an in-memory list and also sends it to the SLF4J logger. getLog
 * returns the collected messages. No callback throws, so parsing goes on as far as the parser
 * allows.
 */
package org.brarimex.tm3.tmx.utils;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class MyErrorHandler implements ErrorHandler
{
    static Logger logger = LoggerFactory.getLogger(MyErrorHandler.class);
    
    /* member vars for our error handler */
    ArrayList<String> m_messageLog = new ArrayList<String>();
    
    public void error(SAXParseException p_exception)
    {
        StringBuffer sb = new StringBuffer("XML parse error line ").append(p_exception.getLineNumber()).
        append(" col ").append(p_exception.getColumnNumber()).append(": ").
        append(p_exception.getMessage());
        
        log(sb.toString());
        logger.error(sb.toString());
    }
    
    public void fatalError(SAXParseException p_exception)
    {
        StringBuffer sb = new StringBuffer("FATAL XML PARSE ERROR line ").append(p_exception.getLineNumber()).
        append(" col ").append(p_exception.getColumnNumber()).append(": ").
        append(p_exception.getMessage());
        
        log(sb.toString());
        logger.error(sb.toString());
    }

    public void warning(SAXParseException p_exception)
    {
        StringBuffer sb = new StringBuffer("XML parse warning line ").append(p_exception.getLineNumber()).
        append(" col ").append(p_exception.getColumnNumber()).append(": ").
        append(p_exception.getMessage());
        
        log(sb.toString());
        logger.warn(sb.toString());
    }
    
    /**
     * Prints to standard output only when the list is null; otherwise the message is kept for
     * getLog.
     */
    private void log(String p_message)
    {
        if (m_messageLog == null )
            System.out.println(p_message);
        else
            m_messageLog.add(p_message);
    }
    
    /**
     * Returns a single String containing the messages recorded by this error
     * handler, or null if contains no messages.
     *
     * @return Message log
     */
    public String getLog()
    {
        // An empty list gives null, not an empty string; otherwise the messages appear in arrival
        // order, comma-separated inside square brackets.
        return (m_messageLog.size() == 0 ? null : m_messageLog.toString());
    }
}
