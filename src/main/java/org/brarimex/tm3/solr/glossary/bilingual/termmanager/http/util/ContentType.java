/*
 * Two MIME type strings that HttpUtils sends in request headers and matches against response
 * Content-Type headers.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.util;

public enum ContentType {

    APPLICATION_WWW_FORM("application/x-www-form-urlencoded"), TEXT_PLAIN("text/plain");

    private String _value;

    private ContentType(String value) {
        _value = value;
    }

    public String getValue() {
        return _value;
    }
}
