package org.brarimex.foundation3.httpclient.model;

/**
 * What failed in a request execution.
 */
public enum HttpClientExecutionExceptionType
{
    /** The server answered with a status other than 200. */
    STATUS,
    /** HTTP protocol violation. */
    PROTOCOL,
    /** Unsupported or mismatching encoding. */
    ENCODING,
    /** The codec failed. */
    CODEC,
    /** Input/output failure. */
    IO
}
