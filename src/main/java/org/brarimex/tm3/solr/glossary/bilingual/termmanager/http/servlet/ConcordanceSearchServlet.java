/*
 * Runs a concordance text search over one source and target locale pair and returns one page of
 * matching terms. Request parameters fill a GlossaryConcordanceQuery with the text, the
 * exact-match and case-sensitivity flags, the paging values and which side of the term pair to
 * match. GlossaryServer.concordanceSearch runs that query for the user, and ServletUtils writes
 * the resulting Page as plain text. A malformed number or match location throws before the search
 * and surfaces as the base class's error form.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.servlet;

import java.io.PrintWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.glossary.GlossaryConcordanceQuery;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.util.ContentType;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.util.ServletUtils;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.model.TransferElement;

public class ConcordanceSearchServlet extends AbstractGlossaryServerServlet {

    private static final Log _logger = LogFactory.getLog(ConcordanceSearchServlet.class);

    private static final long serialVersionUID = 1L;

    @Override
    protected void execute(HttpServletRequest req, HttpServletResponse resp, PrintWriter responseWriter)
            throws Exception {
        String text = req.getParameter(TransferElement.TEXT.name());
        // The locales are read from the single-valued SOURCE_LOCALE and TARGET_LOCALE parameters,
        // and makeLocale below turns each one into one Locale.
        String sourceLocalesCsv = req.getParameter(TransferElement.SOURCE_LOCALE.name());
        String targetLocalesCsv = req.getParameter(TransferElement.TARGET_LOCALE.name());
        boolean exactMatch = Boolean.parseBoolean(req.getParameter(TransferElement.EXACT_MATCH.name()));
        boolean caseSensitive = Boolean.parseBoolean(req.getParameter(TransferElement.CASE_SENSITIVE.name()));
        // Offset and maxResults are required: a missing or non-numeric value makes
        // Integer.parseInt throw NumberFormatException, which doPost turns into the 500 error
        // form. Values that do parse go to the query unchecked.
        int offset = Integer.parseInt(req.getParameter(TransferElement.OFFSET.name()));
        int maxResults = Integer.parseInt(req.getParameter(TransferElement.MAX_RESULTS.name()));
        String userId = req.getParameter(TransferElement.USER_ID.name());
        String matchLocation = req.getParameter(TransferElement.MATCH_LOCATION.name());
        // A missing or empty MATCH_LOCATION falls back to SOURCE_AND_TARGET. Any other value must
        // exactly match an enum constant name such as "SOURCE_AND_TARGET", or valueOf throws
        // IllegalArgumentException and the request fails.
        QueryMatchLocation location = StringUtils.isNotEmpty(matchLocation) ? QueryMatchLocation
                .valueOf(matchLocation) : QueryMatchLocation.SOURCE_AND_TARGET;
        Locale sourceLocale = Locale.makeLocale(sourceLocalesCsv);
        Locale targetLocale = Locale.makeLocale(targetLocalesCsv);
        GlossaryConcordanceQuery query = new GlossaryConcordanceQuery();
        query.setQuery(text);
        query.setExactMatch(exactMatch);
        query.setCaseSensitive(caseSensitive);
        query.setOffset(offset);
        query.setMaxResults(maxResults);
        query.setLocation(location);
        // Logged before the search runs, so failed searches are logged too.
        logEvent(req, null, sourceLocalesCsv, targetLocalesCsv);
        Page<Term> page = getGlossaryServer().concordanceSearch(sourceLocale, targetLocale, query, userId);
        ServletUtils.writeSegmentSearchResult(responseWriter, page);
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
                    Messages.getString("ConcordanceSearchServlet.0"), //$NON-NLS-1$
                    req.getRemoteAddr(),
                    req.getRemoteHost(),
                    req.getHeader(USER_AGENT_HEADER),
                    sourceLocale,
                    targetLocale));
        }
    }

}
