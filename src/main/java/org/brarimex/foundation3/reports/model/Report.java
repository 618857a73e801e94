package org.brarimex.foundation3.reports.model;

import java.util.Map;

/**
 * One report to render: its name, the values of its template parameters and the output format
 * (pdf, html, csv or xml).
 */
public class Report {

    private String _name;

    private String _outputFormat;

    private Map<String, ?> _parameters;

    public String getName() {
        return _name;
    }

    public String getOutputFormat() {
        return _outputFormat;
    }

    public Map<String, ?> getParameters() {
        return _parameters;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setOutputFormat(String outputFormat) {
        _outputFormat = outputFormat;
    }

    public void setParameters(Map<String, ?> parameters) {
        _parameters = parameters;
    }
}
