/*
 * Serves POST requests whose custom headers name a version, a command and a key and whose JSON
 * body carries the command's input. doPost copies those headers into an ExecutionObjectHolder and,
 * if any is missing or out of range, answers with only an error header; otherwise it parses the
 * body into the holder, runs the subclass's execute and writes the holder's response object back
 * as JSON. The holder is the only state passed between these steps. Any exception becomes an error
 * header plus an error object built by the error resolver, and every accepted call gets an
 * elapsed-time header.
 */
package org.brarimex.tm3.httpconnector.servlet.impl;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.hc.core5.http.ContentType;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.impl.ErrorResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.ResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.Command;
import org.brarimex.tm3.httpconnector.resolver.model.ExecutionObjectHolder;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsException;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsExceptionValue;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;
import org.brarimex.tm3.httpconnector.util.ExtendedCharArrWriter;
import org.brarimex.tm3.httpconnector.util.HttpConnecorLogHelper;
import org.noggit.JSONParser;
import org.noggit.JSONWriter;
import org.noggit.ObjectBuilder;

public abstract class AbstractServlet extends HttpServlet {

    /**
     * Size of the char buffer allocated per accepted request and shared by the JSON parser on
     * input and the JSON writer on output; reading always finishes before writing reuses it.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    private static final long serialVersionUID = -158548139950049152L;

    /**
     * Taken from the ResolverFactory singleton at construction; subclasses reach it through
     * getResolverFactory to convert between JSON objects and API types for a given protocol
     * version.
     */
    private final IResolverFactory _resolverFactory;

    public AbstractServlet() {
        super();

        this._resolverFactory = ResolverFactory.getInstance();
    }

    protected abstract void execute(ExecutionObjectHolder holder) throws OperationsException;

    /**
     * A null result means the gs4tr-cmd header was missing or named no known command, which
     * checkRequestHeaders rejects.
     */
    protected Command getCommand(ExecutionObjectHolder holder) {
        return Command.get(holder.getRequestHeaderMap().get("gs4tr-cmd"));
    }

    protected String getKey(ExecutionObjectHolder holder) {
        return holder.getRequestHeaderMap().get("gs4tr-key");
    }

    protected abstract Log getLogger();

    protected IResolverFactory getResolverFactory() {
        return this._resolverFactory;
    }

    /**
     * A missing header (null) or non-numeric text such as "v2" makes parseInt throw, so the result
     * falls back to 0, which the header check then rejects as out of range.
     */
    protected int getVersion(ExecutionObjectHolder holder) {
        int ver = 0;

        try {
            ver = Integer.parseInt(holder.getRequestHeaderMap().get("gs4tr-ver"));
        } catch (Exception e) {
            ver = 0;
        }

        return ver;
    }

    /**
     * doPost calls this before writing the body, because headers set after the response is flushed
     * would no longer reach the client.
     */
    private void addResponseHeaders(ExecutionObjectHolder holder, HttpServletResponse resp) {
        for (Map.Entry<String, String> entry : holder.getResponseHeaderMap().entrySet()) {
            resp.setHeader(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Checks version, then command, then key, and stops at the first failure, so gs4tr-err names
     * only that first problem; only when all three pass is OK stored there, and doPost replaces it
     * if reading or execution later throws.
     */
    private boolean checkRequestHeaders(ExecutionObjectHolder holder, HttpServletRequest req) {
        putFiltered(holder.getRequestHeaderMap(), req, "gs4tr-ver", "gs4tr-cmd", "gs4tr-key");

        // First check for the version (supported range is 1..9)
        int version = getVersion(holder);
        // Example: a client sending version 0 gets the VERSION error and gs4tr-ver set to
        // CURRENT_VERSION, telling it which version the server speaks.
        if (version < 1 || version > ResolverContext.CURRENT_VERSION) {
            holder.getResponseHeaderMap().put("gs4tr-err", OperationsExceptionValue.VERSION.getName());
            holder.getResponseHeaderMap().put("gs4tr-ver", Integer.toString(ResolverContext.CURRENT_VERSION));
            return false;
        }

        // The accepted version is echoed back, and it may be lower than CURRENT_VERSION.
        holder.getResponseHeaderMap().put("gs4tr-ver", Integer.toString(version));

        // Now we check the command
        Command command = getCommand(holder);
        if (command == null) {
            holder.getResponseHeaderMap().put("gs4tr-err", OperationsExceptionValue.EXECUTION.getName());
            return false;
        }

        // Key
        String key = getKey(holder);
        // An empty or absent key is reported as an authorization error, not as an execution error.
        if (StringUtils.isEmpty(key)) {
            holder.getResponseHeaderMap().put("gs4tr-err", OperationsExceptionValue.AUTHORIZATION.getName());
            return false;
        }

        // All right, everything is okay
        holder.getResponseHeaderMap().put("gs4tr-err", OperationsExceptionValue.OK.getName());
        return true;
    }

    /**
     * The error body is built from the exception message alone, with the error resolver for the
     * client's version and no resolver context.
     */
    private Object getErrorObject(Exception e, int version) {
        return getResolverFactory().getResolver(ErrorResolver.class, version).set(e.getMessage(), null);
    }

    /**
     * Only headers that are present are copied, so an absent one is simply not in the map and
     * later lookups get null for it.
     */
    private void putFiltered(Map<String, String> map, HttpServletRequest req, String... filter) {
        for (String key : filter) {
            String val = req.getHeader(key);

            if (val != null) {
                map.put(key, val);
            }
        }
    }

    /**
     * Parses the whole body as one JSON value into generic objects such as maps and lists; a parse
     * failure is logged and rethrown as IOException, which doPost's general catch reports as an
     * EXECUTION error.
     */
    private void readFrom(HttpServletRequest req, ExecutionObjectHolder holder, char[] buff) throws IOException {
        try {
            holder.setRequestObject(
                    ObjectBuilder.getVal(new JSONParser(req.getReader(), buff)));
        } catch (Exception e) {
            getLogger().error(e.getMessage(), e);
            throw new IOException(Messages.getString("AbstractServlet.1"), //$NON-NLS-1$
                    e);
        }
    }

    /**
     * Serializes the response object through a writer backed by the shared buffer, then flushes it
     * and the servlet buffer so the response is committed; the servlet writer is closed even when
     * serialization fails.
     */
    private void writeTo(HttpServletResponse resp, char[] buff, ExecutionObjectHolder holder) throws IOException {
        PrintWriter writer = resp.getWriter();

        try {
            ExtendedCharArrWriter out = new ExtendedCharArrWriter(buff, 0, 0, writer);
            // A negative indent size makes noggit's JSONWriter emit compact JSON without
            // pretty-printing.
            JSONWriter jsonWriter = new JSONWriter(out, -1);
            jsonWriter.write(holder.getResponseObject());
            out.flush();

            // We don't forget to flush the response
            resp.flushBuffer();
        } catch (Exception e) {
            getLogger().error(e.getMessage(), e);
            throw new IOException(Messages.getString("AbstractServlet.2"), //$NON-NLS-1$
                    e);
        } finally {
            writer.close();
        }
    }

    /**
     * Every response is declared JSON, but a request that fails the header check gets headers
     * only, while an accepted one always gets a body: either execute's result or an error object.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType(ContentType.APPLICATION_JSON.toString());

        ExecutionObjectHolder holder = new ExecutionObjectHolder();

        if (checkRequestHeaders(holder, req)) {
            char[] buff = new char[BUFFER_SIZE];

            // The timer starts before the body is read, so the elapsed time covers parsing and
            // execution but not writing the response.
            long time = System.currentTimeMillis();

            try {
                readFrom(req, holder, buff);

                // An OperationsException carries a value naming the precise error; any other
                // exception, including parse failures from readFrom, is reported generically as
                // EXECUTION.
                execute(holder);
            } catch (OperationsException e) {
                if (getLogger().isErrorEnabled()) {
                    getLogger().error(Messages.getString("AbstractServlet.0"), //$NON-NLS-1$
                            e);
                }

                // Let's indicate we know what exactly happened
                holder.getResponseHeaderMap().put("gs4tr-err", e.getValue().getName());

                // Also let's set the error object
                int version = getVersion(holder);
                // Replaces any response object execute may have set before failing, so the client
                // sees only the error.
                holder.setResponseObject(getErrorObject(e, version));
            } catch (Exception e) {
                if (getLogger().isErrorEnabled()) {
                    getLogger().error(Messages.getString("AbstractServlet.3"), //$NON-NLS-1$
                            e);
                }

                // Let's indicate we know what exactly happened
                holder.getResponseHeaderMap().put("gs4tr-err", OperationsExceptionValue.EXECUTION.getName());

                // Also let's set the error object
                int version = getVersion(holder);
                holder.setResponseObject(getErrorObject(e, version));
            } finally {
                // Runs on success and failure alike, so every accepted request gets a gs4tr-elt
                // header and a log entry.
                time = System.currentTimeMillis() - time;

                // Set the elapsed time header
                holder.getResponseHeaderMap().put("gs4tr-elt", Long.toString(time));

                // Log our execution
                HttpConnecorLogHelper.logExecution(req, getLogger(), time, holder);
            }

            // Add the response headers
            addResponseHeaders(holder, resp);

            // Finally, lets's write to the servlet output
            writeTo(resp, buff, holder);
        } else {
            // Add the response headers
            addResponseHeaders(holder, resp);
        }
    }

}
