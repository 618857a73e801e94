/*
 * Searches glossary terms for several segments in one request. ConversionUtils turns the segment
 * text into a segment map and the comma-separated source and target locale values into lists.
 * These go as arrays to GlossaryServer.batchSegmentTermsSearch, together with the two fuzzy flags
 * and the user id, and ServletUtils writes the result as plain text. Logging comes before the
 * search, so a request is logged even when the search throws.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.servlet;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.util.ContentType;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.util.ServletUtils;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.model.TransferElement;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.util.ConversionUtils;

public class BatchSearchSegmentTermsServlet extends AbstractGlossaryServerServlet {

    private static final Log _logger = LogFactory.getLog(BatchSearchSegmentTermsServlet.class);

    private static final long serialVersionUID = 1L;

    @Override
    protected void execute(HttpServletRequest req, HttpServletResponse resp, PrintWriter responseWriter)
            throws Exception {
        String segments = req.getParameter(TransferElement.SEGMENTS.name());
        String sourceLocalesCsv = req.getParameter(TransferElement.SOURCE_LOCALES.name());
        String targetLocalesCsv = req.getParameter(TransferElement.TARGET_LOCALES.name());
        // Boolean.parseBoolean gives false for a missing parameter or any value other than a
        // case-insensitive "true", so both flags default to off.
        boolean includeFuzzy = Boolean.parseBoolean(req.getParameter(TransferElement.INCLUDE_FUZZY.name()));
        boolean markCaseDiffFuzzy = Boolean.parseBoolean(req.getParameter(TransferElement.CASE_DIFF_FUZZY
                .name()));
        String userId = req.getParameter(TransferElement.USER_ID.name());
        // buildSegmentMap decides the format the segments parameter must follow; if it throws, the
        // request ends in the base class's 500 error form.
        Map<String, String> segmentMap = ConversionUtils.buildSegmentMap(segments);
        List<Locale> sourceLocales = ConversionUtils.buildLocaleList(sourceLocalesCsv);
        List<Locale> targetLocales = ConversionUtils.buildLocaleList(targetLocalesCsv);
        logEvent(req, null, sourceLocalesCsv, targetLocalesCsv);
        // toArray(new Locale[0]) yields Locale arrays sized to each list.
        ServletUtils.writeSegmentSearchResult(responseWriter, getGlossaryServer().batchSegmentTermsSearch(segmentMap,
                sourceLocales.toArray(new Locale[0]), targetLocales.toArray(new Locale[0]), includeFuzzy,
                markCaseDiffFuzzy, userId));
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
            // No project code applies here, so the message gets only the client details and the
            // two raw locale strings as they arrived.
            logger.debug(String.format(
                    Messages.getString("BatchSearchSegmentTermsServlet.0"), //$NON-NLS-1$
                    req.getRemoteAddr(),
                    req.getRemoteHost(),
                    req.getHeader(USER_AGENT_HEADER),
                    sourceLocale,
                    targetLocale));
        }
    }

}
