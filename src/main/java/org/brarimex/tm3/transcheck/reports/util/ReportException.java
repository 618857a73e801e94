/*
 * Checked exception that wraps a lower-level cause with a message for report-writing failures.
 */
package org.brarimex.tm3.transcheck.reports.util;

@Deprecated
public class ReportException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ReportException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
