/*
 * Parses XML files with a Xerces SAX parser and collects the problems it reports into a dom4j
 * element. Each validate call builds a new parser and error handler. The parser's EmptyDtdResolver
 * keeps external DTDs from being read. main2 prints each file's errors pretty-printed, or "OK", to
 * stdout in UTF-8. It exits with 1 if any file has errors, on a usage problem or on any exception,
 * and with 0 otherwise.
 */
package org.brarimex.tm3.xml.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.xerces.parsers.SAXParser;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.dom4j.util.XMLErrorHandler;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.tm3.tmx.common.EmptyDtdResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlValidator {

	public static void main(String[] argv) {
		System.exit(main2(argv));
	}

	/**
	 * Any option, -h included, prints the usage text and returns 1. The UTF-8 stream flushes
	 * automatically.
	 */
	public static int main2(String[] argv) {
		boolean hasErrors = false;

		try {
			Arguments getopt = new Arguments();

			getopt.setUsage(new String[] { "Usage: ValidateXML file [files...]", "",
					"Performs generic XML validation on any XML file and writes an error report to stdout (in UTF8).",
					"", "Options:", "\t-h: show this help.", "" });

			getopt.parseArgumentTokens(argv, new char[] {});

			int c;
			if ((c = getopt.getArguments()) != -1) {
				switch (c) {
				case 'h':
				default:
					getopt.printUsage();
					return 1;
				}
			}

			List<String> fileNames = getopt.getAllFiles();
			if (fileNames.size() == 0) {
				System.err.println("No input files found.\n");
				getopt.printUsage();
				return 1;
			}

			XmlValidator validator = new XmlValidator();
			PrintStream out = new PrintStream(System.out, true, "UTF8");

			for (String file : fileNames) {
				Element errors = validator.validate(file);
				// The element has content when the handler recorded at least one warning or error.
				if (errors.hasContent()) {
					hasErrors = true;

					out.println(file + " - errors:");
					XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());

					writer.write(errors);
					out.println();
				} else {
					out.println(file + " - OK");
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			return 1;
		}

		return hasErrors ? 1 : 0;
	}

	public Element validate(InputStream stream) {
		return validate(new InputSource(stream));
	}

	/**
	 * The stream is closed in finally. An unreadable or missing file surfaces as a
	 * RuntimeException rather than as an error element.
	 */
	public Element validate(String filename) {
		InputStream stream = null;
		try {
			stream = new FileInputStream(filename);
			return validate(new InputSource(stream));
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} finally {
			IOUtils.closeQuietly(stream);
		}
	}

	/**
	 * A fresh parser per call lets the same validator check many files in turn.
	 */
	private XMLReader getReader() throws SAXException {

		SAXParser reader = new SAXParser();

		// Register the null-entity-resolver, so that external file isn't
		// touched.
		reader.setEntityResolver(new EmptyDtdResolver());

		return reader;
	}

	/*
	 * Parses the source and returns the errors collected while parsing.
	 */
	private Element validate(InputSource source) {
		// The handler gathers the parser's warnings, errors and fatal errors into one element.
		XMLErrorHandler errorHandler = new XMLErrorHandler();

		// Create a reader
		XMLReader reader;
		try {
			reader = getReader();
			reader.setErrorHandler(errorHandler);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}

		// A fatal error stops the parse with a SAXException. The errors gathered up to that point
		// are returned, so a malformed file yields a non-empty element instead of an exception.
		try {
			reader.parse(source);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			// Parsing failed
			return errorHandler.getErrors();
		}

		return errorHandler.getErrors();
	}
}
