package org.brarimex.tm3.solr.tm.model;

public enum TmUrlProtocol {

    TM("tm://"), TMS("tms://"), LOCAL("file://"), GLTM("gltm://"), WF("wf://");

    private String _value;

    private TmUrlProtocol(final String value) {
        _value = value;
    }

    public String getValue() {
        return _value;
    }
}
