/*
 * Wraps one whitespace element of a paragraph. update rebuilds whitespace content through
 * XliffUtils and replaces the held element's children in place, so the element stays attached
 * where it is. getElementCopy returns a copy, so changes to it do not reach the held element.
 */
package org.brarimex.foundation3.xliff.model;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.xliff.XliffUtils;

public class XliffWhitespace extends AbstractXliffContent {

    private Element _whitespaceElement;

    protected XliffWhitespace(Element whitespaceElement, XliffParagraph paragraph) {
        super(paragraph);
        _whitespaceElement = whitespaceElement;
    }

    public Element getElementCopy() {
        return provideXliffContent().createCopy();
    }

    @Override
    public void update(TranslatableContentBuilder.TranslatableContent content) {
        Element newTarget = XliffUtils.createWhitespaceElement(content.getContent());
        List<Node> targetContent = provideXliffContent().content();
        // Clearing first means the new nodes replace the old children instead of being added after
        // them.
        targetContent.clear();
        targetContent.addAll(newTarget.content());
    }

    @Override
    protected Element provideXliffContent() {
        return _whitespaceElement;
    }
}
