/*
 * Turns the XML replies and request parameters of a term-manager REST service into plain Java
 * values. buildProject and buildProjectList read the response entity as text, parse it with
 * XmlHelper, and pass each project element to getEnabledProject, which returns a two-element array
 * of the TICKET and SHORT_CODE texts, or null when the project's PROJECT_INFO child does not have
 * ENABLED set to true. The buildQueryString overloads and buildRepresentation each fill a Restlet
 * Form through a RestHelper.FormCallback, and RestHelper turns that form into a query string or a
 * request entity.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.model.TransferElement;
import org.brarimex.tm3.util.XmlHelper;
import org.brarimex.tm3.util.rest.RestHelper;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.representation.Representation;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RestUtils {

    /**
     * The root element itself is treated as the single project. The result is null when that
     * project is disabled, so callers must check for null before reading index 0 or 1.
     */
    public static String[] buildProject(Response response)
            throws IOException, SAXException, ParserConfigurationException {
        return getEnabledProject(XmlHelper.getRootElement((response.getEntity().getText())));
    }

    public static List<String[]> buildProjectList(Response response)
            throws IOException, SAXException, ParserConfigurationException {
        List<String[]> projects = new ArrayList<String[]>();
        // Only PROJECT elements found by XmlHelper.getNodes under the root are considered. A null
        // NodeList gives an empty list rather than an exception.
        NodeList children = XmlHelper.getNodes(XmlHelper.getRootElement((response.getEntity().getText())),
                                               TransferElement.PROJECT.getValue());
        if (children != null) {
            int length = children.getLength();
            for (int i = 0; i < length; i++) {
                // The cast assumes every node returned for PROJECT is a DOM Element.
                String[] project = getEnabledProject((Element) children.item(i));
                // Disabled projects come back as null and are dropped, so the list can be shorter
                // than the node count: 3 PROJECT nodes with one disabled give a list of 2.
                if (project != null) {
                    projects.add(project);
                }
            }
        }
        return projects;
    }

    /**
     * Each argument becomes one named form field. The date goes in as the decimal form of the
     * long, the flag as "true" or "false", and the count through String.valueOf.
     */
    public static String buildQueryString(final long afterDate, final String projectId, final Locale sourceLocale,
            final Locale targetLocale, final String userId, final boolean exportForbiddenTerms,
            final String exportFormat, final int blacklistTermsCount) {
        return RestHelper.buildQueryString(new RestHelper.FormCallback() {
            @Override
            public void populateForm(Form form) {
                form.add(TransferElement.AFTER_DATE.getValue(), Long.toString(afterDate));
                form.add(TransferElement.PROJECT_TICKET.getValue(), projectId);
                form.add(TransferElement.SOURCE_LOCALE.getValue(), sourceLocale.toString());
                form.add(TransferElement.TARGET_LOCALE.getValue(), targetLocale.toString());
                form.add(TransferElement.USER_ID.getValue(), userId);
                form.add(TransferElement.EXPORT_FORBIDDEN_TERMS.getValue(), Boolean.toString(exportForbiddenTerms));
                form.add(TransferElement.EXPORT_FORMAT.getValue(), exportFormat);
                form.add(TransferElement.BLACKLIST_TERMS_COUNT.getValue(), String.valueOf(blacklistTermsCount));
                // Always request all descriptions
                form.add(TransferElement.EXPORT_ALL_DESCRIPTIONS.getValue(), String.valueOf(true));
            }
        });
    }

    public static String buildQueryString(final String userId) {
        return RestHelper.buildQueryString(new RestHelper.FormCallback() {
            @Override
            public void populateForm(Form form) {
                form.add(TransferElement.USER_ID.getValue(), userId);
            }
        });
    }

    /**
     * Here the project is identified by its short code, not by the TICKET value that the export
     * overload sends.
     */
    public static String buildQueryString(final String projectShortCode, final String userId) {
        return RestHelper.buildQueryString(new RestHelper.FormCallback() {
            @Override
            public void populateForm(Form form) {
                form.add(TransferElement.PROJECT_SHORT_CODE.getValue(), projectShortCode);
                form.add(TransferElement.USER_ID.getValue(), userId);
            }
        });
    }

    /**
     * The credentials are put into a request entity through RestHelper.buildRepresentation instead
     * of being added to a query string.
     */
    public static Representation buildRepresentation(final String username, final String password) {
        return RestHelper.buildRepresentation(new RestHelper.FormCallback() {
            @Override
            public void populateForm(Form form) {
                form.add(TransferElement.USERNAME.getValue(), username);
                form.add(TransferElement.PASSWORD.getValue(), password);
            }
        });
    }

    private static String[] getEnabledProject(Element project) {
        Element xmlProjectInfo = XmlHelper.getChild(project, TransferElement.PROJECT_INFO.getValue());
        // Boolean.parseBoolean returns true only for "true" in any letter case. Missing text
        // (null), "yes" or "1" all count as disabled.
        if (Boolean.parseBoolean(XmlHelper.getTextValue(xmlProjectInfo, TransferElement.ENABLED.getValue()))) {
            String ticket = XmlHelper.getTextValue(project, TransferElement.TICKET.getValue());
            String shortCode = XmlHelper.getTextValue(project, TransferElement.SHORT_CODE.getValue());
            // The order is fixed: index 0 holds the TICKET text and index 1 the SHORT_CODE text,
            // and callers of both build methods depend on it.
            return new String[] { ticket, shortCode };
        } else {
            return null;
        }
    }
}
