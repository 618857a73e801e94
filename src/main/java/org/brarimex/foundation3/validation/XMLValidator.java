/*
 * Parses a document with SAX and, when the resolver's catalog holds schema streams, checks it
 * against them with a W3C XML Schema validator placed between the parser and the caller's content
 * handler. Errors from parsing, schema compiling and validation all go to the one ErrorHandler,
 * and DTD and schema references are resolved through the same ValidationEntityResolver.
 */
package org.brarimex.foundation3.validation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.ValidatorHandler;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Validates a document against the schemas of a ValidationEntityResolver's catalog. */
public class XMLValidator {

	private final ContentHandler _contentHandler;

	private final ErrorHandler _errorHandler;

	private final ValidationEntityResolver _resolver;

	public XMLValidator(ContentHandler contentHandler, ErrorHandler errorHandler, ValidationEntityResolver resolver) {
		_contentHandler = contentHandler;
		_errorHandler = errorHandler;
		_resolver = resolver;
	}

	/**
	 * With an empty catalog (or only missing schema streams) the document is only checked for
	 * well-formedness.
	 */
	public void validate(InputStream input) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness is needed for the schema validator to see element namespaces.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setEntityResolver(_resolver);
		reader.setErrorHandler(_errorHandler);

		List<Source> schemas = new ArrayList<Source>();
		for (Map.Entry<String, InputStream> entry : _resolver.getCatalog().entrySet()) {
			if (entry.getValue() != null) {
				// Each catalog key becomes the schema's system id, so relative references inside
				// that schema resolve against the key.
				schemas.add(new StreamSource(entry.getValue(), entry.getKey()));
			}
		}
		if (schemas.isEmpty()) {
			reader.setContentHandler(_contentHandler);
		} else {
			SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			schemaFactory.setErrorHandler(_errorHandler);
			ValidatorHandler validator = schemaFactory.newSchema(schemas.toArray(new Source[schemas.size()]))
					.newValidatorHandler();
			validator.setErrorHandler(_errorHandler);
			validator.setContentHandler(_contentHandler);
			// The validator receives parser events first and forwards them to _contentHandler.
			reader.setContentHandler(validator);
		}
		reader.parse(new InputSource(input));
	}
}
