/*
 * Opens a session for a project. The project code, user name and password parameters go to
 * GlossaryServer.connect, and ServletUtils writes the returned server information as a
 * form-encoded body. Logging happens before the connect call, so attempts are logged whether or
 * not they succeed.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.servlet;

import java.io.PrintWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.util.ContentType;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.util.ServletUtils;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.model.TransferElement;

public class ConnectServlet extends AbstractGlossaryServerServlet {

    private static final Log _logger = LogFactory.getLog(ConnectServlet.class);

    private static final long serialVersionUID = 1L;

    @Override
    protected void execute(HttpServletRequest req, HttpServletResponse resp, PrintWriter responseWriter)
            throws Exception {
        String projectShortCode = req.getParameter(TransferElement.PROJECT_SHORT_CODE.name());
        String username = req.getParameter(TransferElement.USERNAME.name());
        String password = req.getParameter(TransferElement.PASSWORD.name());
        // Arguments map to logEvent's parameters by position: the third carries the user name and
        // the fourth the password.
        logEvent(req, projectShortCode, username, password);
        ServletUtils.writeServerInfo(responseWriter, getGlossaryServer().connect(projectShortCode, username,
                password));
    }

    @Override
    protected ContentType getContentType() {
        return ContentType.APPLICATION_WWW_FORM;
    }

    @Override
    protected Log getMainLogger() {
        return _logger;
    }

    @Override
    protected void logEvent(HttpServletRequest req, String shortCode, String username, String password) {
        Log logger = getMainLogger();
        if (logger.isDebugEnabled()) {
            // The format gets client address, host, user agent and the user name only; shortCode
            // and the last argument are not passed to it.
            logger.debug(String.format(
                    Messages.getString("ConnectServlet.0"), //$NON-NLS-1$
                    req.getRemoteAddr(),
                    req.getRemoteHost(),
                    req.getHeader(USER_AGENT_HEADER),
                    username));
        }
    }

}
