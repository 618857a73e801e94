package org.brarimex.foundation3.httpclient.model;

import java.io.IOException;

/**
 * A codec could not write a request body or read a response body. It is an IOException so that it
 * can leave the request entity's writeTo.
 */
public class CodecException
    extends IOException
{
    private static final long serialVersionUID = 1L;

    public CodecException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
