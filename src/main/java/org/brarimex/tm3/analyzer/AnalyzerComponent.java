/*
 * Pluggable processing step. It is set up with the configuration and a notification callback, is
 * told about document boundaries, turns each paragraph holder into component-specific info, and is
 * told when the session ends.
 */
package org.brarimex.tm3.analyzer;

import java.util.List;

import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.analyzer.TmServerInfo;

public interface AnalyzerComponent {

    void beginDocument(AnalysisDocument document);

    void endDocument(AnalysisDocument document);

    void endSession();

    public String getComponentId();

    /**
     * Whether the component leverages segments from TMs; only the leverager does.
     */
    default boolean getDoLeverage() {
        return false;
    }

    /**
     * Returns null by default, so callers must allow for no list.
     */
    default List<TmServerInfo> getServerInfos() {
        return null;
    }

    void initialize(AnalyzerConfiguration config, AnalyzerNotificationCallback notification)
            throws InitializeException;

    AnalyzerComponentInfo process(XliffParagraphHolder paragraphHolder)
            throws TmException;

    default void setTotalParagraphCount(int totalParagraphCount) {
    }

    default void setTotalSegmentsCount(int totalSegmentsCount) {
    }
}
