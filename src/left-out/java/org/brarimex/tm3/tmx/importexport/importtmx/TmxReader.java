package org.brarimex.tm3.tmx.importexport.importtmx;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.tm3.tmx.common.EditUtil;
import org.brarimex.tm3.tmx.common.TmxDtdResolver;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.importexport.ImportOptions;
import org.brarimex.tm3.tmx.importexport.util.ReaderError;
import org.brarimex.tm3.tmx.importexport.util.ReaderResult;
import org.brarimex.tm3.tmx.importexport.util.ReaderResultQueue;
import org.brarimex.tm3.tmx.utils.XmlEncodingDetector;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Producer side of the import: streams TMX header data into ImportOptions and pushes each TU and
 * each parse problem onto the ReaderResultQueue.
 */
public class TmxReader implements ErrorHandler {

	/**
	 * Written after every kept line, because readLine strips the original line ending.
	 */
	public static final String EOL = System.getProperty("line.separator");

	// file content streamed
	private ReaderResultQueue _queue;
	// import options from an export
	private ImportOptions _importOptions;

	/**
	 * @param queue
	 *            the readerResult queue
	 * @param importOptions
	 *            the import options from an export
	 */
	public TmxReader(ReaderResultQueue queue, ImportOptions importOptions) {
		_queue = queue;
		_importOptions = importOptions;
	}

	/**
	 * Holds a TU element together with the tuv and prop elements collected when it ended.
	 */
	static class TU {
		Element tu;
		List<Element> tuvs;
		List<Element> props;

		public TU(Element element) {
			this.tu = element;
		}

		public Element getTu() {
			return tu;
		}

		public List<Element> getTuvs() {
			return tuvs;
		}

		public void setTuvs(List<Element> tuvs) {
			this.tuvs = tuvs;
		}

		public List<Element> getProps() {
			return props;
		}

		public void setProps(List<Element> props) {
			this.props = props;
		}
	}

	/**
	 * Pre-processes the file: renames it to .bak, reads the backup line by
	 * line, skips blank lines, escapes stray '&' characters, fixes invalid XML
	 * characters and writes each line back to the original file.
	 */
	private void preProcess(File tmxFile, String encoding) throws Exception {
		// get the canonical path (with file name)
		File bakFile = new File(tmxFile.getCanonicalPath() + ".bak");
		// rename the original file to file.ext.bak
		if (tmxFile.renameTo(bakFile)) {
			// Reached only when the rename succeeded; otherwise the file is parsed as it is. The
			// .bak copy is left on disk.
			FileInputStream fis = new FileInputStream(
					bakFile.getCanonicalPath());
			InputStreamReader isr = new InputStreamReader(fis, Charset
					.forName(encoding));
			BufferedReader in = new BufferedReader(isr);

			// The original path is free after the rename, so this creates the rewritten file.
			FileOutputStream fos = new FileOutputStream(
					tmxFile.getCanonicalPath());
			OutputStreamWriter osw = new OutputStreamWriter(fos, Charset
					.forName(encoding));
			BufferedWriter bw = new BufferedWriter(osw);
			String str;
			int ampPosition;// & xml reserved char
			while ((str = in.readLine()) != null) {
				// Blank lines are dropped, so line numbers in later parse messages refer to the
				// rewritten file.
				if (StringUtils.isBlank(str)) {
					continue;
				} else {// clean the line
					// An '&' stays as is when any ';' follows it later on the line, as in "R&D;".
					// Otherwise it becomes "&amp;": "a & b" gives "a &amp; b".
					ampPosition = str.indexOf("&");
					while (ampPosition > -1) {
						// escape '&' when no ';' follows on the line
						if (str.indexOf(";", ampPosition + 1) == -1) {
							str = str.substring(0, ampPosition) + "&amp;"
									+ str.substring(ampPosition + 1);
						}
						// Resumes five characters on, past the length of an "&amp;", so that '&' is
						// not rescanned; after a kept '&' it resumes at the next character.
						ampPosition = str.indexOf("&", ampPosition + (str.startsWith("&amp;", ampPosition) ? 5 : 1));

					}
					// fix characters not allowed in XML
					str = EditUtil.fixInvalidXmlChars(str);
					bw.write(str);
					// add the line separator manually
					bw.write(TmxReader.EOL);

				}
			}
			in.close();
			isr.close();
			fis.close();
			bw.close();
			osw.close();
			fos.close();
		}
	}

	/**
	 * uses DOM4j streaming capabilities: all nodes are read, processed and
	 * detached from the DOM structure (removed) to avoid keeping memory
	 * @throws Exception
	 */
	public void analyse(File tmxFile) throws Exception {

		InputStream is = new BufferedInputStream(new FileInputStream(tmxFile
				.getAbsolutePath()));
		// Detected before preProcess rewrites the file, and also used as the charset for that
		// rewrite.
		String encoding = XmlEncodingDetector.getEncoding(is);
		is.close();
		if (encoding != null) {
			_importOptions.setEncoding(encoding);
		}
		
		// first pre process
		preProcess(tmxFile, encoding);

		SAXReader reader = new SAXReader(
				"org.apache.xerces.parsers.SAXParser", true);
		// Make sure Xerces parser is used
		reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
		// do not resolve external entities
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// User our own DTD resolver.
		reader.setEntityResolver(new TmxDtdResolver());
		reader.setErrorHandler(this);
		// Validation is off here despite the constructor flag, so the DTD is loaded through the
		// resolver but not enforced.
		reader.setValidation(false);

		// node /tmx the file's root
		reader.addHandler("/tmx", new ElementHandler() {
			public void onStart(ElementPath elementPath) {
				Element element = elementPath.getCurrent();
				// Recorded at the start of the root, before any header or TU handler runs.
				_importOptions.setVersion(element.attributeValue("version"));

			}

			public void onEnd(ElementPath elementPath) {
			}
		});
		// node /tmx/header
		reader.addHandler("/tmx/header", new ElementHandler() {
			public void onStart(ElementPath elementPath) {
			}

			public void onEnd(ElementPath elementPath) {
				// process a header
				Element element = (Element) elementPath.getCurrent();
				// Detaching first does not affect reading: TmxHeader.init reads from the detached
				// element.
				element.detach();

				TmxHeader tmxHeader = new TmxHeader();
				tmxHeader.init(element);
				if (StringUtils.isNotBlank(tmxHeader.getDeclaredEncoding())) {
					_importOptions.setDeclaredEncoding(tmxHeader
							.getDeclaredEncoding());
				}
				if (StringUtils.isNotBlank(tmxHeader.getCreationTool())) {
					String tool = tmxHeader.getCreationTool();
					if (StringUtils.isNotBlank(tmxHeader
							.getCreationToolVersion())) {
						tool += " " + tmxHeader.getCreationToolVersion();
					}
					_importOptions.setTools(tool);
				}
				if (StringUtils.isNotBlank(tmxHeader.getDatatype())) {
					_importOptions.setTypeOfData(tmxHeader.getDatatype());
				}
				if (StringUtils.isNotBlank(tmxHeader.getSegtype())) {
					_importOptions.setKindOfSegmentation(tmxHeader.getSegtype());
				}
				if (StringUtils.isNotBlank(tmxHeader.getOriginalFormat())) {
					_importOptions.setOriginalTmFormat(tmxHeader
							.getOriginalFormat());
				}
				if (StringUtils.isNotBlank(tmxHeader.getSourceLang())) {
					// The declared source language is stored in upper case.
					_importOptions.setDeclaredSourceLanguage(tmxHeader
							.getSourceLang().toUpperCase());
				}
				// The header props are set even when blank, unlike the fields above.
				_importOptions.setHeaderUser(tmxHeader
						.getPropValue("header-user"));
				_importOptions.setHeaderAttribute1(tmxHeader
						.getPropValue("header-attribute1"));
				_importOptions.setHeaderAttribute2(tmxHeader
						.getPropValue("header-attribute2"));
				_importOptions.setHeaderAttribute3(tmxHeader
						.getPropValue("header-attribute3"));
				_importOptions.setHeaderAttribute4(tmxHeader
						.getPropValue("header-attribute4"));
			}
		});
		// node /tmx/body/tu
		reader.addHandler("/tmx/body/tu", new ElementHandler() {
			public void onStart(ElementPath elementPath) {
				// Each TU yields two results: this start marker holding the bare element, then the
				// TU holder from onEnd.
				ReaderResult rr = new ReaderResult();
				rr.setResultObject((Element) elementPath.getCurrent());
				rr.setOnStart(true);
				if (_queue.put(rr) == true) {
					return;
				}
			}

			public void onEnd(ElementPath elementPath) {
				// process a node
				ReaderResult rr = new ReaderResult();
				Element tu = (Element) elementPath.getCurrent();

				// '//tuv' and '//prop' search the whole document. It holds only this TU because
				// the header and every earlier TU have been detached.
				List<Element> tuvs = tu.selectNodes("//tuv");
				List<Element> props = tu.selectNodes("//prop");
				TU otu = new TU(tu);
				otu.setTuvs(tuvs);
				otu.setProps(props);

				rr.setResultObject(otu);
				rr.setOnStart(false);
				_queue.put(rr);
				// clean the node from memory
				tu.detach();
			}

		});
		try {
			// read the file with streaming and call the predefined handlers
			reader.read(tmxFile);

		}
		// TMX PARSER EXCEPTIONS BEFORE ENDING THE ANALYSE
		catch (DocumentException dexc) {
			// A parse failure becomes a "fatalerror" result, so the consumer sees it and
			// producerDone below still runs.
			String message = dexc.getMessage();
			ReaderError error = new ReaderError(message);
			ReaderResult rr = new ReaderResult();
			rr.setResultObject(error);
			rr.setError("fatalerror");
			_queue.put(rr);

		}
		// ANALYSE IS FINISHED : inform the monitor to stop the generation
		// process
		_queue.producerDone();

	}// end analyse

	/**
	 * Take the info to warn user.
	 */
	public void error(SAXParseException parseException) throws SAXException {
		// The "<br>" separators format the message for HTML display. The same layout is used for
		// every severity.
		String message = "Ligne : " + parseException.getLineNumber() + "<br>"
				+ "Uri : " + parseException.getSystemId() + "<br>"
				+ "Message : " + parseException.getMessage();
		ReaderError error = new ReaderError(message);
		ReaderResult rr = new ReaderResult();
		rr.setResultObject(error);
		// The severity strings "error", "fatalerror" and "warning" tell the consumer which handler
		// produced the result.
		rr.setError("error");
		_queue.put(rr);
	}

	/**
	 * Take the info to warn user.
	 */
	public void fatalError(SAXParseException parseException)
			throws SAXException {
		String message = "Ligne : " + parseException.getLineNumber() + "<br>"
				+ "Uri : " + parseException.getSystemId() + "<br>"
				+ "Message : " + parseException.getMessage();
		ReaderError error = new ReaderError(message);
		ReaderResult rr = new ReaderResult();
		rr.setResultObject(error);
		rr.setError("fatalerror");
		_queue.put(rr);
	}

	/**
	 * Take the info to warn user.
	 */
	public void warning(SAXParseException parseException) throws SAXException {
		String message = "Ligne : " + parseException.getLineNumber() + "<br>"
				+ "Uri : " + parseException.getSystemId() + "<br>"
				+ "Message : " + parseException.getMessage();
		ReaderError error = new ReaderError(message);
		ReaderResult rr = new ReaderResult();
		rr.setResultObject(error);
		rr.setError("warning");
		_queue.put(rr);
	}

}
