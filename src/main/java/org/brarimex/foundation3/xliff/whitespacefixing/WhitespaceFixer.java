/*
 * Adjusts the whitespace after each segment of a paragraph except the last, based on how the
 * trimmed source and target end. When the target ends in full-width punctuation and the source
 * does not, any whitespace is moved into the source. When the source ends in full-width
 * punctuation and the target ends in Western punctuation with blank whitespace, a space is added
 * to the target. Segments whose whitespace holds elements are left alone.
 */
package org.brarimex.foundation3.xliff.whitespacefixing;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.XliffTag;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Fixes inter-segment target whitespace where source and target punctuation differ (full-width vs Western).
 */
public final class WhitespaceFixer {

    private static final String FE_PUNCTUATION = "\u3001\u3002\uff01\uff0c\uff0e\uff1a\uff1b\uff1f";

    private static final String WESTERN_PUNCTUATION = ".,;:!?";

    public static void fixWhitespace(XliffParagraph paragraph) {
        // The segments are copied into a list so the loop below can tell which segment is the
        // last.
        List<XliffSegment> segments = new ArrayList<>();
        for (XliffSegment segment : paragraph.getSegmentsIterator()) {
            segments.add(segment);
        }
        // The last segment's trailing whitespace ends the paragraph and is left alone.
        for (int i = 0; i < segments.size() - 1; i++) {
            fixSegment(segments.get(i));
        }
    }

    private static void fixSegment(XliffSegment segment) {
        Element segmentElement = segment.getSegmentElement();
        Element source = segmentElement.element(XliffTag.SOURCE.tag());
        Element target = segmentElement.element(XliffTag.TARGET.tag());
        if (target == null || !target.hasContent()) {
            return;
        }
        // This is the last non-whitespace character of all the text inside each element, or 0 when
        // there is none.
        char sourceEnd = lastChar(source.getStringValue());
        char targetEnd = lastChar(target.getStringValue());
        Element whitespace = XliffUtils.getTrailingWsElement(segmentElement);
        String whitespaceText = whitespace == null ? "" : whitespace.getText();
        boolean plainWhitespace = whitespace == null || whitespace.elements().isEmpty();
        if (!plainWhitespace) {
            return;
        }
        if (isFE(targetEnd) && !isFE(sourceEnd) && StringUtils.isNotEmpty(whitespaceText)) {
            moveIntoSource(whitespace, source);
        } else if (isFE(sourceEnd) && WESTERN_PUNCTUATION.indexOf(targetEnd) >= 0 && StringUtils.isBlank(whitespaceText)) {
            if (whitespace != null) {
                moveIntoSource(whitespace, source);
            }
            target.addText(" ");
        }
    }

    private static void moveIntoSource(Element whitespace, Element source) {
        // The content list is copied first because detaching each node changes the list being
        // iterated. normalize then merges the adjacent text nodes in the source.
        for (Node node : new ArrayList<Node>(whitespace.content())) {
            source.add(node.detach());
        }
        source.normalize();
    }

    private static boolean isFE(char c) {
        // The 0 check keeps lastChar's no-character marker from counting as punctuation.
        return c != 0 && FE_PUNCTUATION.indexOf(c) >= 0;
    }

    private static char lastChar(String text) {
        String trimmed = StringUtils.stripEnd(text, null);
        return StringUtils.isEmpty(trimmed) ? 0 : trimmed.charAt(trimmed.length() - 1);
    }
}
