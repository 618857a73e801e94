package org.brarimex.foundation3.httpclient;

import org.brarimex.foundation3.httpclient.model.StreamingCommand;

/**
 * Posts a command whose codec writes the request body and reads the response body.
 */
public interface IStreamingExecutor
{
    void execute( StreamingCommand<?> command );
}
