package org.brarimex.tm3.segmenter;

import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;

/**
 * Splits paragraph holders or plain text into segments, following the given configuration.
 */
public interface Segmenter {

    /**
     * Segments the paragraph.
     * 
     * @param document the paragraph holder
     * @return segment count
     */
    int segment(XliffParagraphHolder document);

    List<String> segment(String content);

    void setConfiguration(Configuration config);
}
