/*
 * Converts a failure from the HTTP client into the matching TmException subtype and always throws,
 * never returning normally. An HttpClientExecutionException is mapped by its type, anything else
 * becomes a plain TmException, and the original exception is kept as the cause.
 */
package org.brarimex.tm3.mt.util;

import org.brarimex.foundation3.httpclient.model.HttpClientExecutionException;
import org.brarimex.foundation3.httpclient.model.HttpClientExecutionExceptionType;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmIoException;
import org.brarimex.tm3.api.TmNetworkException;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.TmServerNotFoundIoException;
import org.brarimex.tm3.api.TmVersionException;

public class MtErrorHandler {
    public static void handleExecutorException(Exception e) throws TmException {
        if (e instanceof HttpClientExecutionException) {
            HttpClientExecutionExceptionType type = ((HttpClientExecutionException) e).getType();
            // Codec problems become parse errors, a bad status is reported as server not found,
            // and encoding problems as a version error.
            if (HttpClientExecutionExceptionType.CODEC.equals(type)) {
                throw new TmParseException(Messages.getString("MtErrorHandler.7"), e); //$NON-NLS-1$
            } else if (HttpClientExecutionExceptionType.STATUS.equals(type)) {
                throw new TmServerNotFoundIoException(Messages.getString("MtErrorHandler.8"), e); //$NON-NLS-1$
            } else if (HttpClientExecutionExceptionType.ENCODING.equals(type)) {
                throw new TmVersionException(Messages.getString("MtErrorHandler.11"), e); //$NON-NLS-1$
            } else if (HttpClientExecutionExceptionType.IO.equals(type)) {
                throw new TmIoException(Messages.getString("MtErrorHandler.12"), e); //$NON-NLS-1$
            } else if (HttpClientExecutionExceptionType.PROTOCOL.equals(type)) {
                throw new TmIoException(Messages.getString("MtErrorHandler.13"), e); //$NON-NLS-1$
            } else {
                throw new TmNetworkException(Messages.getString("MtErrorHandler.9"), e); //$NON-NLS-1$
            }
        } else {
            throw new TmException(Messages.getString("MtErrorHandler.10"), e); //$NON-NLS-1$
        }
    }
}
