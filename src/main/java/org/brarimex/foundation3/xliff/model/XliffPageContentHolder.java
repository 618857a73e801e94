package org.brarimex.foundation3.xliff.model;

/**
 * Holds the page a builder is currently filling.
 */
public class XliffPageContentHolder {

    private final XliffPageContent _content;

    public XliffPageContentHolder(XliffPageContent content) {
        _content = content;
    }

    public XliffPageContent getContent() {
        return _content;
    }
}
