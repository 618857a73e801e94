package org.brarimex.foundation3.xliff.model;

import org.dom4j.Element;

/**
 * A model object that wraps one XML element of the document.
 */
public abstract class XliffElement {

    protected abstract Element getXmlElement();
}
