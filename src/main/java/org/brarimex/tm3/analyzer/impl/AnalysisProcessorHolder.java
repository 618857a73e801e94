/*
 * Mutable holder for a list of analyzer components; the list is stored and returned as given and
 * is null until set.
 */
package org.brarimex.tm3.analyzer.impl;

import java.util.List;

import org.brarimex.tm3.analyzer.AnalyzerComponent;

public class AnalysisProcessorHolder {

    private List<AnalyzerComponent> _analyzerComponents;

    public AnalysisProcessorHolder() {
    }

    public List<AnalyzerComponent> getAnalyzerComponents() {
        return _analyzerComponents;
    }

    public void setAnalyzerComponents(List<AnalyzerComponent> analyzerComponents) {
        this._analyzerComponents = analyzerComponents;
    }
}
