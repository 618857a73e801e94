package org.brarimex.foundation3.xml;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Parses XML into dom4j documents. External DTDs and entities are not loaded, so a DOCTYPE naming
 * a remote DTD needs no network. Every failure is thrown as a RuntimeException.
 */
public class XmlParser {

	private static final String FRAGMENT_ROOT = "fragment";

	public static Document parseXml(String xml) {
		try {
			return createReader().read(new StringReader(xml));
		} catch (DocumentException e) {
			throw new RuntimeException("cannot parse XML: " + e.getMessage(), e);
		}
	}

	/**
	 * A local file path, or else a URL.
	 */
	public static Document parseXmlFile(String fileOrUrl) {
		try {
			File file = new File(fileOrUrl);
			return file.exists() ? createReader().read(file) : createReader().read(fileOrUrl);
		} catch (DocumentException e) {
			throw new RuntimeException("cannot parse XML file " + fileOrUrl + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The stream is read to its end and not closed.
	 */
	public static Document parseInputStream(InputStream input) {
		try {
			return createReader().read(input);
		} catch (DocumentException e) {
			throw new RuntimeException("cannot parse XML stream: " + e.getMessage(), e);
		}
	}

	/**
	 * Parses a fragment (text and elements, with or without one root) and returns a wrapper
	 * element whose content is the fragment.
	 */
	public static Element parseXmlFragment(String xml) {
		return parseXliffFragment(xml, "");
	}

	/** As parseXmlFragment, with namespace declarations put on the wrapper. */
	public static Element parseXliffFragment(String xml, String namespaceDeclarations) {
		return parseXml("<" + FRAGMENT_ROOT + " " + namespaceDeclarations + ">" + xml + "</" + FRAGMENT_ROOT + ">")
				.getRootElement();
	}

	private static SAXReader createReader() {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
		return reader;
	}
}
