/*
 * Base for the glossary HTTP endpoints, and it handles POST only. doPost sets a UTF-8 content type
 * chosen by the subclass, then hands the request and the response writer to the subclass's
 * execute. The shared GlossaryServer is read once from a servlet context attribute in init, and
 * subclasses reach it through getGlossaryServer. Any exception from execute is logged through the
 * subclass's logger and replaced by a 500 response that carries a form with an error code and a
 * message.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.brarimex.foundation3.core.utils.StringPair;
import org.brarimex.foundation3.io.model.Encoding;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.GlossaryServer;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.util.ContentType;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.util.ServletUtils;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.model.ResourceLocator;
import org.brarimex.tm3.util.rest.ErrorCode;
import org.brarimex.tm3.util.rest.TransferElement;

public abstract class AbstractGlossaryServerServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected static final String USER_AGENT_HEADER = "User-Agent";

    /**
     * Set in init and stays null if the context attribute is absent, so the attribute must be
     * stored before the container initializes this servlet.
     */
    private GlossaryServer _glossaryServer;

    @Override
    public void init() throws ServletException {
        _glossaryServer = (GlossaryServer)getServletContext().getAttribute(ResourceLocator.GLOSSARY_SERVER.getValue());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        try {
            // The content type is set before getWriter is called so that the writer encodes with
            // the UTF-8 charset.
            resp.setContentType(getContentType().getValue() + "; charset=" + Encoding.UTF_8.getEncoding());
            PrintWriter writer = resp.getWriter();
            execute(req, resp, writer);
        } catch (Exception e) {
            // A subclass may return null here; the error then goes unlogged, but the error
            // response is still sent.
            Log logger = getMainLogger();
            if (logger != null) {
                String message = e.getMessage();
                if (message == null) {
                    message = "Unexpected error occurred.";
                }
                logger.error(message, e);
            }
            // reset drops headers and any output buffered by execute, so the error form does not
            // follow partial results; if the response is already committed, reset throws
            // IllegalStateException and that escapes doPost.
            resp.reset();
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.setContentType(ContentType.APPLICATION_WWW_FORM.getValue()
                    + "; charset=" + Encoding.UTF_8.getEncoding());
            PrintWriter writer = resp.getWriter();
            try {
                // The error code comes from ErrorCode for the thrown exception, and the message is
                // the raw exception message, not the fallback text used for logging.
                ServletUtils.writeForm(writer, new StringPair(
                        TransferElement.ERROR_CODE.name(),
                        Integer.toString(ErrorCode.getErrorCode(e).getCode())),
                        new StringPair(TransferElement.ERROR_MESSAGE.name(), e
                                .getMessage()));
            } finally {
                // The writer is closed even if writing the form throws.
                writer.close();
            }
        }
    }

    /**
     * Reads parameters, calls the glossary server and writes the result to responseWriter; any
     * exception it throws becomes the 500 error form built in doPost.
     */
    protected abstract void execute(HttpServletRequest req, HttpServletResponse resp, PrintWriter responseWriter) throws Exception;

    protected abstract ContentType getContentType();

    protected GlossaryServer getGlossaryServer() {
        return _glossaryServer;
    }

    protected abstract Log getMainLogger();

    /**
     * Debug hook that each subclass implements; what the three strings mean varies by subclass,
     * and each one picks which of them reach its message.
     */
    protected abstract void logEvent(HttpServletRequest req, String shortCode, String sourceLocale, String targetLocale);

}
