/*
 * Describes one page so it can be read again later: the start and length of its group, its id, and
 * its paragraph identifiers in insertion order, keyed by string. The short constructor starts with
 * an empty LinkedHashMap, which callers fill through getParagraphIdentifiersMap. The long
 * constructor stores the given map as it is, so that map's order and later changes show through.
 */
package org.brarimex.foundation3.xliff.model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Byte range of a page group in the working copy and its paragraphs in order.
 */
public class PagePosition {

    private final long _pageStart;

    private final int _pageLength;

    private final String _pageId;

    private final Map<String, ParagraphIdentifier> _paragraphIdentifiersMap;

    public PagePosition(long pageStart, int pageLength, String pageId) {
        this(pageStart, pageLength, new LinkedHashMap<String, ParagraphIdentifier>(), pageId);
    }

    public PagePosition(long pageStart, int pageLength, Map<String, ParagraphIdentifier> paragraphIdentifiersMap,
            String pageId) {
        _pageStart = pageStart;
        _pageLength = pageLength;
        _paragraphIdentifiersMap = paragraphIdentifiersMap;
        _pageId = pageId;
    }

    public long getPageStart() {
        return _pageStart;
    }

    public int getPageLength() {
        return _pageLength;
    }

    public String getPageId() {
        return _pageId;
    }

    public Map<String, ParagraphIdentifier> getParagraphIdentifiersMap() {
        return _paragraphIdentifiersMap;
    }

    public Collection<ParagraphIdentifier> getParagraphIdentifiers() {
        return _paragraphIdentifiersMap.values();
    }

    /**
     * True when the page has paragraphs and every one of them has only hidden segments.
     */
    public boolean areAllParagraphsHidden() {
        // The isEmpty check makes a page with no paragraphs count as not hidden, since allMatch
        // alone returns true for an empty stream.
        return !_paragraphIdentifiersMap.isEmpty() && _paragraphIdentifiersMap.values().stream()
                .allMatch(paragraph -> paragraph.getParagraphPosition().areAllSegmentsHidden());
    }
}
