/*
 * Converts an exception raised during HTTP execution into the matching TM exception, keeping the
 * original as its cause. The method always throws. Execution failures are mapped by their type,
 * and any other exception becomes a plain TmException.
 */
package org.brarimex.tm3.wfa.util;

import org.brarimex.foundation3.httpclient.model.HttpClientExecutionException;
import org.brarimex.foundation3.httpclient.model.HttpClientExecutionExceptionType;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmIoException;
import org.brarimex.tm3.api.TmNetworkException;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.TmServerNotFoundIoException;
import org.brarimex.tm3.api.TmVersionException;

public class WfaErrorHandler {

	public static void handleExecutorException(Exception e) throws TmException {
		if (e instanceof HttpClientExecutionException) {

			HttpClientExecutionExceptionType type = ((HttpClientExecutionException) e).getType();

			if (HttpClientExecutionExceptionType.CODEC.equals(type)) {
				throw new TmParseException(Messages.getString("WfaErrorHandler.7"), e); //$NON-NLS-1$
			} else if (HttpClientExecutionExceptionType.STATUS.equals(type)) {
				// A bad HTTP status is reported as a server-not-found error.
				throw new TmServerNotFoundIoException(Messages.getString("WfaErrorHandler.8"), e); //$NON-NLS-1$
			} else if (HttpClientExecutionExceptionType.ENCODING.equals(type)) {
				// An encoding failure is reported as a version mismatch.
				throw new TmVersionException(Messages.getString("WfaErrorHandler.11"), e); //$NON-NLS-1$
			} else if (HttpClientExecutionExceptionType.IO.equals(type)) {
				throw new TmIoException(Messages.getString("WfaErrorHandler.12"), e); //$NON-NLS-1$
			} else if (HttpClientExecutionExceptionType.PROTOCOL.equals(type)) {
				throw new TmIoException(Messages.getString("WfaErrorHandler.13"), e); //$NON-NLS-1$
			} else {
				// Any other type, including a null type, falls back to a network exception.
				throw new TmNetworkException(Messages.getString("WfaErrorHandler.9"), e); //$NON-NLS-1$
			}
		} else {
			throw new TmException(Messages.getString("WfaErrorHandler.10"), e); //$NON-NLS-1$
		}
	}

}
