/*
 * Ends a user's session. The USER_ID parameter goes to GlossaryServer.disconnect, and if that
 * returns without throwing, the plain-text body is the literal true; failures go through the base
 * class's error form instead.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.servlet;

import java.io.PrintWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.util.ContentType;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.model.TransferElement;

public class DisconnectServlet extends AbstractGlossaryServerServlet {

    private static final Log _logger = LogFactory.getLog(DisconnectServlet.class);

    private static final long serialVersionUID = 1L;

    @Override
    protected void execute(HttpServletRequest req, HttpServletResponse resp, PrintWriter responseWriter)
            throws Exception {
        String userId = req.getParameter(TransferElement.USER_ID.name());
        // No project or locale data applies, so all three values are null, and logEvent below does
        // not use them.
        logEvent(req, null, null, null);
        getGlossaryServer().disconnect(userId);
        // print(boolean) writes the text "true", the only success body this endpoint produces.
        responseWriter.print(true);
    }

    @Override
    protected ContentType getContentType() {
        return ContentType.TEXT_PLAIN;
    }

    @Override
    protected Log getMainLogger() {
        return _logger;
    }

    @Override
    protected void logEvent(HttpServletRequest req, String shortCode, String sourceLocale, String targetLocale) {
        Log logger = getMainLogger();
        if (logger.isDebugEnabled()) {
            logger.debug(String.format(
                    Messages.getString("DisconnectServlet.0"), //$NON-NLS-1$
                    req.getRemoteAddr(),
                    req.getRemoteHost(),
                    req.getHeader(USER_AGENT_HEADER)));
        }
    }

}
