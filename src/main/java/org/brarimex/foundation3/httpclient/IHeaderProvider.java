package org.brarimex.foundation3.httpclient;

/**
 * Gives a codec the headers of the message it reads or writes.
 */
public interface IHeaderProvider
{
    /**
     * @return the first value of the header, or null when it is missing or empty
     */
    String getHeader( String headerName );
}
