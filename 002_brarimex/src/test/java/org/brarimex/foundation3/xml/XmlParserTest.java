package org.brarimex.foundation3.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class XmlParserTest {

	@Test
	void fragmentsAreWrappedAndMustBeWellFormed() {
		Element root = XmlParser.parseXliffFragment("a <gs4tr:x id='1'/> b <g>c</g>", "xmlns:gs4tr=\"urn:x\"");
		assertEquals(2, root.elements().size());
		assertEquals("a  b ", root.getText());
		assertEquals("urn:x", root.element("x").getNamespaceURI());
		assertThrows(RuntimeException.class, () -> XmlParser.parseXmlFragment("<bpt>open"));
	}

	@Test
	void externalDtdIsNotFetched() {
		String tmx = "<!DOCTYPE tmx SYSTEM \"http://unreachable.invalid/tmx14.dtd\"><tmx version='1.4'/>";
		assertEquals("1.4", XmlParser.parseXml(tmx).getRootElement().attributeValue("version"));
	}
}
