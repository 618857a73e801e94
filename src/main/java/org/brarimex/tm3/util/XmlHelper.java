package org.brarimex.tm3.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The <code>XmlHelper</code> class provides utility functions for working with
 * DOM trees.
 */
public class XmlHelper {
    /**
     * Creates a new XML element at the specified <code>parent</code>
     * location
     * 
     * @param xmlDocument
     *            The document to which the element should be added
     * @param parent
     *            The proposed parent of the new element
     * @param name
     *            The name assigned to the new element
     * @param value
     *            The value assigned to the new element
     * @return The newly created child element
     */
    public static Element attachElement(Document xmlDocument,
	    Element parent, String name, String value) {
	Element element = xmlDocument.createElement(name);
	element.setTextContent(value);
	parent.appendChild(element);
	return element;
    }
    
    /**
     * Creates a new XML root element
     * 
     * @param xmlDocument
     *            The document to which the element should be added
     * @param name
     *            The name assigned to the new element
     * @return The newly created root element
     */
    public static Element attachRootElement(Document xmlDocument,
	    String name) {
	// Under DOM rules a document holds only one root element, so appendChild throws a DOMException
	// if one already exists.
	Element element = xmlDocument.createElement(name);
	xmlDocument.appendChild(element);
	return element;
    }

    /**
     * Returns the first descendant <code>Element</code> of the specified
     * <code>Element</code> with the given name
     * 
     * @param element
     *            The element from which to retrieve the element with the
     *            given name
     * @param tagName
     *            The name of the element to retrieve
     * @return The first descendant element with the specified name, or
     *         <code>null</code> if there is none.
     */
    public static Element getChild(Element element, String tagName) {
	// The search covers all descendants in document order, not just direct children, so the match
	// may be nested several levels down.
	NodeList nl = getNodes(element, tagName);

	if (nl != null && nl.getLength() > 0) {
	    return (Element) nl.item(0);
	} else {
	    return null;
	}
    }

    /**
     * Retrieves a list of descendant <code>Element</code>s with the given
     * name below the given element in the DOM tree.
     * 
     * @param element
     *            The parent node for which to retrieve the descendants of a
     *            certain type
     * @param tagName
     *            The type of element to retrieve from the parent node
     * @return All nodes below the given <code>element</code> with the given
     *         name, or <code>null</code> if the element is <code>null</code>
     *         or the name is empty.
     */
    public static NodeList getNodes(Element element, String tagName) {
	// Returns null rather than an empty list for a null element or empty name. Under DOM, "*"
	// matches every element.
	return (element == null || StringUtils.isEmpty(tagName)) ? null
		: element.getElementsByTagName(tagName);
    }

    /**
     * Returns the root element of the given XML document
     * 
     * @param xml
     *            The input source that provides the data to parse
     * @return The root element contained in the source
     * @throws SAXException
     *             The root document was not well formed
     * @throws IOException
     *             The input data could not be read
     * @throws ParserConfigurationException
     *             The XML-compatible parser/factory could not be created
     *             properly
     */
    public static Element getRootElement(InputSource xml) throws SAXException,
	    IOException, ParserConfigurationException {
	// A source with only a system ID is not parsed and yields null.
	if (xml != null && (xml.getByteStream() != null || xml.getCharacterStream() != null)) {
	    // A new factory is used per call, and the features below are set before the builder is
	    // created. The factory is not namespace-aware, so tag lookups match names as written,
	    // prefix included, e.g. "ns:item".
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    // do not resolve external entities or DTDs
	    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
	    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
	    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
	    dbf.setXIncludeAware(false);
	    dbf.setExpandEntityReferences(false);
	    Document document = dbf.newDocumentBuilder().parse(xml);
	    return document.getDocumentElement();
	} else {
	    return null;
	}
    }

    /**
     * Returns the root element found in the given input stream
     * 
     * @param xml
     *            The input stream that provides the data to parse
     * @return The root element contained in the stream
     * @throws SAXException
     *             The root document was not well formed
     * @throws IOException
     *             The input data could not be read
     * @throws ParserConfigurationException
     *             The XML-compatible parser/factory could not be created
     *             properly
     */
    public static Element getRootElement(InputStream xml) throws SAXException,
	    IOException, ParserConfigurationException {
	// A null stream returns null instead of throwing.
	return xml == null ? null : getRootElement(new InputSource(xml));
    }

    /**
     * Returns the root element found in the given string
     * 
     * @param xml
     *            The string to parse
     * @return The root element contained in the string
     * @throws SAXException
     *             The root document was not well formed
     * @throws IOException
     *             The input data could not be read
     * @throws ParserConfigurationException
     *             The XML-compatible parser/factory could not be created
     *             properly
     */
    public static Element getRootElement(String xml) throws SAXException,
	    IOException, ParserConfigurationException {
	// A null string returns null. An empty string is handed to the parser.
	return xml == null ? null : getRootElement(new InputSource(
		new StringReader(xml)));
    }

    /**
     * Returns the value of the first child node of the first descendant
     * <code>Element</code> with the specified name below the given
     * <code>Element</code> in the DOM tree.
     * 
     * @param element
     *            The element from which to retrieve the nested element
     * @param tagName
     *            The name of the nested element to retrieve
     * @return The value of the first node nested directly beneath the
     *         element with the given name, or <code>null</code>
     */
    public static String getTextValue(Element element, String tagName) {
	// Only the first matching descendant is read, and only its first child node. For
	// "<a>x<b/>y</a>" the result is "x".
	NodeList nl = getNodes(element, tagName);
	String textVal = null;

	if (nl != null && nl.getLength() > 0) {
	    Node node = nl.item(0); // get element
	    if (node != null) {
		Node textNode = node.getFirstChild(); // get Text data node
		// An empty element has no child and gives null. A first child that is an element also
		// gives null, since its node value is null.
		if (textNode != null) {
		    textVal = textNode.getNodeValue();
		}
	    }
	}

	return textVal;
    }
}
