package org.brarimex.tm3.tmx.recognizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.tm3.tmx.common.EmptyDtdResolver;
import org.brarimex.tm3.tmx.common.TmxDtdResolver;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.utils.MyErrorHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared base for the creationtool recognizers. It provides parse helpers, status messages through
 * the listener, and header-only reading. getTmxHeaderInfo writes instance fields.
 */
public abstract class AbstractTmxRecognizeProcessor implements
		TmxRecognizeProcessor {

	static Logger logger = LoggerFactory
			.getLogger(AbstractTmxRecognizeProcessor.class);

	protected static final Object TMX = "tmx";

	public static final String VALIDATE_TMX = "tmx.splitall.validate";

	private ProcessStatusListener m_listener;

	private boolean m_indent = false;

	/* The version of the TMX specification */
	String m_tmxVersion;

	/**
	 * Set only by getTmxHeaderInfo, which clears it first, so it holds the header of the last file
	 * read.
	 */
	TmxHeader m_tmxHeader;

	/**
	 * Case-insensitive. Each match begins with a backslash followed by 1 to 32 letters, the form
	 * of an RTF control word.
	 */
	private static Pattern re_rtfControlWordIndicator = Pattern
			.compile(
					"(\\\\[a-z]{1,32}[[ ]*[\\d]*[[-][\\d]*]?[^\\\\\\D*][^\\\\\\W*]]*)",
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public AbstractTmxRecognizeProcessor() {
	}

	@Override
	public void setListener(ProcessStatusListener listener) {
		m_listener = listener;
	}

	public void setIndent() {
		m_indent = true;
	}

	/**
	 * Does nothing without a listener, and an IOException from the listener is dropped. After
	 * setIndent every message starts with a tab.
	 */
	public void speak(String message) {
		if (m_listener != null) {
			try {
				m_listener.listen(0, 0, (m_indent ? "\t" : "") + message);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Validating parse with entities resolved by TmxDtdResolver. Returns null on any failure,
	 * after reporting it; the main methods call it only for those messages.
	 */
	public Document validateDocument(String fileName) {
		try {
			SAXReader reader = new SAXReader();
			reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
			reader.setEntityResolver(new TmxDtdResolver());
			reader.setValidation(true);

			return reader.read(new File(fileName));
		} catch (Throwable ex) {
			speak("File `" + fileName
					+ "' not found or not valid XML, ignoring ("
					+ ex.getMessage() + ")");
			logger.info(
					"File `" + fileName + "' not found or not valid XML, ignoring.",
					ex);
		}

		return null;
	}

	/**
	 * Non-validating parse that returns null on any failure, reported as an error.
	 */
	public Document getDocument(String fileName) {
		try {
			SAXReader reader = new SAXReader();
			reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
			/*
			 * To force dom4j to silently ignore all dtds
			 */
			reader.setEntityResolver(new EmptyDtdResolver());
			reader.setValidation(false);

			return reader.read(new File(fileName));
		} catch (Throwable ex) {
			speak("ERROR: " + ex.getMessage() + " : File `"
					+ fileName);
			logger.error("File: " + fileName, ex);
		}

		return null;
	}

	/**
	 * Reads the stream to its end into a temp file and parses that. The temp file stays until the
	 * JVM exits on success and is deleted at once on failure.
	 */
	public Document getDocument(InputStream stream) {
		File temp = null;
		try {
			temp = File.createTempFile("dump-of-inmemory-inputstream", ".tmp");
			// Delete temp file when program exits
			temp.deleteOnExit();

			// lets dump the content of the inputstream to temp
			OutputStream _output = new FileOutputStream(temp);
			try {
				IOUtils.copy(stream, _output);
			} finally {
				// Closed before parsing so every copied byte is on disk when the reader opens the
				// file.
				_output.close();
			}

			SAXReader reader = new SAXReader();
			reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
			/*
			 * To force dom4j to silently ignore all dtds
			 */
			reader.setEntityResolver(new EmptyDtdResolver());
			reader.setValidation(false);

			return reader.read(temp);
		} catch (Throwable ex) {
			speak("InputStream does not contain valid XML, ignoring ("
					+ ex.getMessage() + ")");
			logger.info("InputStream does not contain valid XML, ignoring.", ex);
			// Also absorbs the NullPointerException raised when createTempFile failed and temp is
			// still null.
			try {
				// temp.deleteOnExit() will get it on program exits
				temp.delete();
			} catch (Throwable e) {
			}
		}
		return null;
	}

	/**
	 * Concludes if the tu refers to rtf content by looking for rtf control
	 * words in its segments.
	 */
	@SuppressWarnings("unchecked")
	public boolean isRtf(final Element tu, final String defaultDataType,
			boolean debug) {

		Matcher m = null;
		int ctlWordCnt = 0;
		int rtfTuvCnt = 0;
		String tuDataType = "";
		String tuvDataType = "";

		// Datatype mismatches are only reported; they never change the result.
		tuDataType = tu.attributeValue("datatype");

		if (StringUtils.isNotBlank(defaultDataType)
				&& StringUtils.isNotBlank(tuDataType)
				&& !(tuDataType.equalsIgnoreCase(defaultDataType))) {
			StringBuffer sb = new StringBuffer();

			sb.append("The header declared TU dataType (").append(
					defaultDataType);
			sb.append(")").append(" differs from the TU datatype (");
			sb.append(tuDataType).append(")");
			
			speak(sb.toString());
			logger.info(sb.toString());
		}

		List<Element> elements = tu.elements("tuv");
		for (Element tuv : elements) {

			tuvDataType = tuv.attributeValue("datatype");

			// When the tu and tuv datatypes differ, the header comparison for that tuv is skipped.
			if (StringUtils.isNotBlank(tuDataType)
					&& StringUtils.isNotBlank(tuvDataType)
					&& !(tuDataType.equalsIgnoreCase(tuvDataType))) {
				StringBuffer sb = new StringBuffer();

				sb.append("The datatype declared on the TU (").append(
						tuDataType);
				sb.append(")").append(
						" differs from the datatype declared on a TUV (");
				sb.append(tuvDataType).append(")");

				speak(sb.toString());
				logger.info(sb.toString());
			} else if (StringUtils.isNotBlank(defaultDataType)
					&& StringUtils.isNotBlank(tuvDataType)
					&& !(tuvDataType.equalsIgnoreCase(defaultDataType))) {
				StringBuffer sb = new StringBuffer();

				sb.append("The header declared TU dataType (").append(
						defaultDataType);
				sb.append(")").append(" differs from the TUV datatype (");
				sb.append(tuvDataType).append(")");

				speak(sb.toString());
				logger.info(sb.toString());
			}

			// Each tuv must contain a seg. The whole serialized seg, markup included, is scanned.
			Element sourceSeg = tuv.element("seg");

			if (debug) {
				System.out.println("SEG: " + sourceSeg.asXML());
			}

			//////////////////////////
			// If we hit at least one control word, it's likely rtf.
			//////////////////////////
			m = re_rtfControlWordIndicator.matcher(sourceSeg.asXML());

			/*
			 * Count the control words in the segment. If there are none, not
			 * rtf.
			 */
			ctlWordCnt = 0;

			while (m.find()) {
				ctlWordCnt++;
				if (debug) {
					System.out.println(m.group().toString());
				}
			}

			// Only whether a tuv has any match counts. A tu without tuv elements gives false.
			if (ctlWordCnt >= 1) {
				rtfTuvCnt++;
			}

			if (debug) {
				// ctlWordCnt is reset for the next tuv, so this increment does not affect the
				// result.
				System.out.println((ctlWordCnt++ >= 1 ? "TRUE: " : "FALSE: "));
			}

		}
		/*
		 * The tu counts as rtf if at least one tuv is marked as rtf.
		 */
		return rtfTuvCnt >= 1;
	}
	
	/**
	 * Reads only up to the end of the header, stopping the parse by throwing from a handler. Every
	 * error is swallowed, so this returns null if no header could be read from the file.
	 */
	public TmxHeader getTmxHeaderInfo(File f) {
		m_tmxHeader = null;
		m_tmxVersion = null;
		SAXReader reader = new SAXReader();

	try {
		reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
		reader.setEntityResolver(new TmxDtdResolver());
		reader.setValidation(false);

		MyErrorHandler myErrHandler = new MyErrorHandler();
		reader.setErrorHandler(myErrHandler);

		// Get the <tmx> element information (just for the TMX version)
		reader.addHandler("/tmx", new ElementHandler() {
			public void onStart(ElementPath path) {
				Element element = path.getCurrent();

				m_tmxVersion = element.attributeValue("version");
			}

			public void onEnd(ElementPath path) {

			}
		});

		// Get only the header
		reader.addHandler("/tmx/header", new ElementHandler() {
			public void onStart(ElementPath path) {
			}

			public void onEnd(ElementPath path) {

				Element element = path.getCurrent();

				m_tmxHeader = new TmxHeader(element);
				m_tmxHeader.setTmxVersion(m_tmxVersion);

				// To force dom4j to stop reading the whole doc.
				throw new RuntimeException();
			}
		});
		
		
		// The handler's exception surfaces here and lands in the empty catch, so the rest of the
		// file is never parsed.
		reader.read(f);
		
		
	} catch (Throwable ex) {

	}
	
	return m_tmxHeader;
	}

}
