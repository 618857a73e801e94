/*
 * Maps failures met by the HTTP connector onto TmException subtypes. handleExecutorException
 * classifies errors from the HTTP client by their type. getException and assertCommand turn the
 * error code and message a JSONCommand carries into a matching exception. assertVersion checks a
 * protocol version range. shouldDelegate tells the caller whether a given failure is one where the
 * call should be delegated.
 */
package org.brarimex.tm3.httpconnector.util;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.httpclient.model.HttpClientExecutionException;
import org.brarimex.foundation3.httpclient.model.HttpClientExecutionExceptionType;
import org.brarimex.tm3.api.TmDisabledException;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmNetworkException;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.TmRemoteServerException;
import org.brarimex.tm3.api.TmServerNotFoundIoException;
import org.brarimex.tm3.api.TmUnauthenticatedIoException;
import org.brarimex.tm3.api.TmVersionException;
import org.brarimex.tm3.httpconnector.client.ClientAdapter;
import org.brarimex.tm3.httpconnector.client.JSONCommand;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsExceptionValue;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class ErrorHandler {

    private static final Log LOG = LogFactory.getLog(ClientAdapter.class);

    /**
     * True for a server-not-found failure at any version, or for a version mismatch when the
     * version is below 2. For example, a TmVersionException with version 1 delegates, but with
     * version 2 it does not. Only the delegating cases are logged as warnings.
     */
    public static boolean shouldDelegate(TmException e, String name, int version) {
        boolean result = (e instanceof TmServerNotFoundIoException
                || ((e instanceof TmVersionException) && (version < 2)));

        if (LOG.isWarnEnabled() && result) {
            LOG.warn(String.format(Messages.getString("ErrorHandler.6"), //$NON-NLS-1$
                                   e.getClass().getName(), name));
        }
        return result;
    }

    /**
     * Never returns normally. Codec errors become TmParseException, status errors become
     * TmServerNotFoundIoException, other client error types become TmNetworkException, and
     * anything else becomes a plain TmException, each with the original as its cause.
     */
    public static void handleExecutorException(Exception e) throws TmException {

        if (e instanceof HttpClientExecutionException) {
            HttpClientExecutionExceptionType type = ((HttpClientExecutionException) e).getType();
            if (HttpClientExecutionExceptionType.CODEC.equals(type)) {
                throw new TmParseException(Messages.getString("ErrorHandler.7") //$NON-NLS-1$
                        , e);
            } else if (HttpClientExecutionExceptionType.STATUS.equals(type)) {
                throw new TmServerNotFoundIoException(Messages.getString("ErrorHandler.8") //$NON-NLS-1$
                        , e);
            } else {
                throw new TmNetworkException(Messages.getString("ErrorHandler.9") //$NON-NLS-1$
                        , e);
            }
        } else {
            throw new TmException(Messages.getString("ErrorHandler.10") //$NON-NLS-1$
                    , e);
        }
    }

    public static void assertVersion(int version) throws TmException {
        // Accepts 0 up to ResolverContext.CURRENT_VERSION inclusive; a negative or higher version
        // is rejected.
        if (version < 0 || version > ResolverContext.CURRENT_VERSION) {
            throw new TmException(String.format(Messages.getString("ErrorHandler.11"), Integer.toString(version))); //$NON-NLS-1$
        }
    }

    public static void assertCommand(JSONCommand cmd) throws TmException {
        OperationsExceptionValue error = cmd.getError();
        String errorMessage = cmd.getErrorMessage();

        // A null result means the command succeeded, so nothing is thrown.
        TmException exception = getException(error, errorMessage);

        if (exception != null) {
            throw exception;
        }
    }

    public static TmException getException(OperationsExceptionValue error, String errorMessage) {

        // A missing error code is treated as a remote server failure, and this exception has no
        // cause even when a message was supplied.
        if (error == null) {
            return new TmRemoteServerException(Messages.getString("ErrorHandler.0")); //$NON-NLS-1$
        }

        TmException tmException = null;
        // A non-empty server message becomes the cause of whichever exception is returned below;
        // an empty or null message leaves the cause null.
        if (StringUtils.isNotEmpty(errorMessage)) {
            tmException = new TmException(errorMessage);
        }

        switch (error) {
            // OK returns null even when a message is present, so that message is dropped.
            case OK:
                return null;
            case AUTHENTICATION:
                return new TmUnauthenticatedIoException(Messages
                        .getString("ErrorHandler.1"), tmException); //$NON-NLS-1$
            case AUTHORIZATION:
                return new TmUnauthenticatedIoException(Messages.getString("ErrorHandler.2") //$NON-NLS-1$
                        , tmException);
            case VERSION:
                return new TmVersionException(Messages.getString("ErrorHandler.5") //$NON-NLS-1$
                        , tmException);
            case DISABLED:
                return new TmDisabledException(Messages.getString("ErrorHandler.12") //$NON-NLS-1$
                        , tmException);
            // Any code without its own case falls back to a remote server exception.
            default:
                return new TmRemoteServerException(Messages.getString("ErrorHandler.4") //$NON-NLS-1$
                        , tmException);
        }
    }

}
