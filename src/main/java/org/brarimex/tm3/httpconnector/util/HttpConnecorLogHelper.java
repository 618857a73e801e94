/*
 * Writes debug logs around connector command execution and servlet requests. The second
 * logExecution runs a command through the adapter and times it only when debug logging is on.
 * writeDebugToLog then dumps the elapsed time, the request and response headers, and both bodies
 * rendered as indented JSON by getJSON. The first logExecution logs already-measured data for an
 * incoming servlet request, together with its remote address, host and user agent.
 */
package org.brarimex.tm3.httpconnector.util;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.brarimex.foundation3.httpclient.impl.StreamingExecutor;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.httpconnector.client.ClientAdapter;
import org.brarimex.tm3.httpconnector.client.JSONCommand;
import org.brarimex.tm3.httpconnector.resolver.model.ExecutionObjectHolder;
import org.noggit.CharArr;
import org.noggit.JSONWriter;

public class HttpConnecorLogHelper {

    private static final String USER_AGENT_HEADER = "User-Agent";

    public static final void logExecution(HttpServletRequest req, Log logger, long time,
                                          ExecutionObjectHolder holder) {
        // Nothing is built when debug logging is off, so the JSON rendering costs nothing in
        // normal runs.
        if (logger.isDebugEnabled()) {
            logBasicRequestParams(req, logger);
            writeDebugToLog(logger, time, holder);
        }
    }

    public static void logExecution(Log logger, StreamingExecutor executor, JSONCommand cmd,
                                    ClientAdapter adapter) throws TmException {
        try {
            if (!logger.isDebugEnabled()) {
                adapter.execute(executor, cmd);
            } else {
                // The finally block logs timing and payloads even when execute throws, so a failed
                // call is logged with whatever the holder contains.
                long time = System.currentTimeMillis();
                try {
                    adapter.execute(executor, cmd);
                } finally {
                    time = System.currentTimeMillis() - time;
                    ExecutionObjectHolder holder = cmd.getHolder();
                    writeDebugToLog(logger, time, holder);
                }
            }
        } catch (Exception e) {
            // Every exception is logged at debug level and rethrown unchanged; precise rethrow
            // keeps the throws clause at TmException.
            if (logger.isDebugEnabled()) {
                logger.debug("Execution exception. ", e);
            }
            throw e;
        }
    }

    private static String getJSON(Object obj) {
        // A null object gives an empty body line instead of the JSON text null.
        if (obj == null) {
            return "";
        }

        char[] buffer = new char[8192];
        CharArr out = new CharArr(buffer, 0, 0);
        // The second argument sets an indent of two, so nested maps and lists are printed across
        // several lines.
        JSONWriter jsonWriter = new JSONWriter(out, 2);
        jsonWriter.write(obj);
        return out.toString();

    }

    private static void logBasicRequestParams(HttpServletRequest req, Log logger) {
        logger.debug(String.format("V2 servlet from remote address: [%s], remote host: [%s], user agent: [%s]",
                                   req.getRemoteAddr(),
                                   req.getRemoteHost(),
                                   req.getHeader(USER_AGENT_HEADER)));
    }

    private static void writeDebugToLog(Log logger, long time, ExecutionObjectHolder holder) {
        StringBuilder builder = new StringBuilder();
        builder.append("Command execution.").append("\n"); //$NON-NLS-1$//$NON-NLS-2$
        builder.append("Elapsed Time: ").append(time).append("ms\n"); //$NON-NLS-1$//$NON-NLS-2$
        builder.append("Request Headers: ") //$NON-NLS-1$
               .append(holder.getRequestHeaderMap().toString())
               .append("\n"); //$NON-NLS-1$
        builder.append("Request Body: ") //$NON-NLS-1$
               .append("\n") //$NON-NLS-1$
               .append(getJSON(holder.getRequestObject())).append("\n"); //$NON-NLS-1$
        builder.append("Response Headers: ") //$NON-NLS-1$
               .append(holder.getResponseHeaderMap().toString())
               .append("\n"); //$NON-NLS-1$
        builder.append("Response Body: ") //$NON-NLS-1$
               .append("\n") //$NON-NLS-1$
               .append(getJSON(holder.getResponseObject())).append("\n"); //$NON-NLS-1$

        logger.debug(builder.toString());
    }
}
