/*
 * Maps each request to its path string. Every value starts with a slash; some paths live under
 * /rest/ while others sit directly at the root. getValue returns the path exactly as it is
 * declared.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager.model;

public enum ResourceLocator {

    ADD_TERM("/addTerm"), BATCH_SEGMENT_TERMS_SEARCH("/batchSegmentTermsSearch"), CONCORDANCE_SEARCH("/concordanceSearch"), CONNECT(
            "/connect"), DETAILED_EXPORT("/rest/detailedExport"), DISCONNECT(
                    "/disconnect"), GLOSSARY_SERVER("/glossary"), LOGIN("/rest/login"), LOGOUT("/rest/logout"),
    PROJECT_BY_SHORT_CODE("/rest/projectByShortcode"), SEARCH_SEGMENT_BLACKLIST_TERMS(
            "/searchSegmentBlacklistTerms"), SEARCH_SEGMENT_TERMS("/searchSegmentTerms"), USER_PROJECTS(
                    "/rest/userProjects");

    private String _value;

    private ResourceLocator(String value) {
        _value = value;
    }

    public String getValue() {
        return _value;
    }
}
