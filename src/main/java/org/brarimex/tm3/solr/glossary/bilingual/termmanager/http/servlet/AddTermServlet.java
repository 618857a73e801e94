/*
 * Adds a term pair to a project's glossary. The POST parameters for project, locales, source and
 * target terms with descriptions, and user id go to GlossaryServer.addTerm, and the string it
 * returns is written unchanged as a form-encoded body. The event is logged only after addTerm
 * returns, so a failed add leaves no debug entry and ends in the base class's error form.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.servlet;

import java.io.PrintWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.util.ContentType;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.model.TransferElement;

public class AddTermServlet extends AbstractGlossaryServerServlet {

    private static final Log _logger = LogFactory.getLog(AddTermServlet.class);

    private static final long serialVersionUID = -3343455555838886860L;

    @Override
    protected void execute(HttpServletRequest req, HttpServletResponse resp, PrintWriter responseWriter)
            throws Exception {
        // A missing parameter comes through as null and is passed on unchanged; nothing here
        // checks for it.
        String projectShortCode = req.getParameter(TransferElement.PROJECT_SHORT_CODE.name());
        String sourceLocale = req.getParameter(TransferElement.SOURCE_LOCALE.name());
        String targetLocale = req.getParameter(TransferElement.TARGET_LOCALE.name());
        String sourceTerm = req.getParameter(TransferElement.SOURCE_TERM.name());
        String sourceDescription = req.getParameter(TransferElement.SOURCE_DESCRIPTION.name());
        String targetTerm = req.getParameter(TransferElement.TARGET_TERM.name());
        String targetDescription = req.getParameter(TransferElement.TARGET_DESCRIPTION.name());
        String userId = req.getParameter(TransferElement.USER_ID.name());
        String result = getGlossaryServer().addTerm(projectShortCode, sourceLocale, targetLocale,
                sourceTerm, sourceDescription, targetTerm, targetDescription, userId);
        logEvent(req, projectShortCode, sourceLocale, targetLocale);
        responseWriter.print(result);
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
    protected void logEvent(HttpServletRequest req, String shortCode, String sourceLocale, String targetLocale) {
        Log logger = getMainLogger();
        // The isDebugEnabled check skips building the formatted message when debug logging is off.
        if (logger.isDebugEnabled()) {
            // The pattern comes from the Messages bundle and gets, in order, remote address,
            // remote host, user agent, project code, source locale and target locale.
            logger.debug(String.format(
                    Messages.getString("AddTermServlet.0"),
                    req.getRemoteAddr(),
                    req.getRemoteHost(),
                    req.getHeader(USER_AGENT_HEADER),
                    shortCode,
                    sourceLocale,
                    targetLocale));
        }
    }

}
