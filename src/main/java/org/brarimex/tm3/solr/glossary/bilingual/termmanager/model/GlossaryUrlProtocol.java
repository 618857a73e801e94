/*
 * Maps each constant to a full URL scheme prefix, including the trailing "://".
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager.model;

public enum GlossaryUrlProtocol {

    LOCAL("file://"), TMGR("tmgr://"), TMGRS("tmgrs://");

    private String _protocol;

    private GlossaryUrlProtocol(String protocol) {
        _protocol = protocol;
    }

    public String getProtocol() {
        return _protocol;
    }
}
