package org.brarimex.foundation3.xliff.model;

import org.dom4j.Element;

/**
 * A page group, either read from a document (with its position) or being built.
 */
public class XliffPage extends XliffPageContent {

    public XliffPage(Element pageElement) {
        super(pageElement);
    }

    public XliffPage(Element pageElement, PagePosition pagePosition, XliffDocument xliffDocument) {
        super(pageElement, pagePosition, xliffDocument);
    }
}
