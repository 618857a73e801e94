package org.brarimex.tm3.tmx.convertprocessor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Level-one TMX converter: reads the header locales and pre-processes every TU.
 */
@SuppressWarnings("unchecked")
public class TmxLevelOneConverter extends AbstractXmlConvertProcessor {
    static Logger logger = LoggerFactory.getLogger(TmxLevelOneConverter.class);
	/** The official name of this tool (fixer). */
	public static final String s_TOOLNAME = "TDC TmxLevelOneConverter";
	
	/** The official version of this tool (fixer). */
	public static final String s_TOOLVERSION = "1.0";
	
	@Override
	public void process(String fileName, String locale) throws IOException {
		Document doc = getDocument(fileName);
		if (process(doc, locale)) {
			// The input file is rewritten in place, but only when processing reports success. A
			// null document is never written.
			writeDocument(doc, fileName);
		}
	}

	@Override
	public boolean process(InputStream xml, Writer writer, String locale)
			throws IOException {
		Document doc = getDocument(xml);
		if (doc == null) {
			return false;
		} else if (process(doc, locale)) {
			writeDocument(doc, writer);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Processes the XML.
	 * 
	 * @param doc
	 *            a DOM4J document.
	 * @return process status.
	 */
	@Override
	public boolean process(Document doc, String trgLocale) {
		speak("Fixer: " + s_TOOLNAME);
		logger.debug("Fixer: " + s_TOOLNAME);
		if (doc == null) {
			speak("No document (null)");
			logger.warn("No document (null)");
			return false;
		} else {
			Element root = doc.getRootElement();
	        Element header = root.element("header");
	        if (header == null) {
	            return false;
	        }
	        m_header = new TmxHeader(header);
	        // A TMX without a header or body element makes this method return false.
	        m_sourceLocale = header.attributeValue("srclang");
	        m_targetLocale = trgLocale;
	        Element body = root.element("body");
	        if (body == null) {
	            return false;
	        }
	        // Only direct "tu" children of body are visited. Each one is counted before
	        // preProcessTu runs, so m_entryCount also includes units that come out unchanged.
	        Iterator<Element> i = body.elementIterator("tu");
	        while (i.hasNext()) {
	            // Neither counter is reset in this method. main2 resets both before each file, so
	            // its summary line covers only the current file.
	            m_entryCount++;
	            Element tu = i.next();
	            preProcessTu(tu);
	        }
			// Example: "TUs processed=120, errors=0".
			StringBuffer sb = new StringBuffer();
			sb.append("TUs processed=");
			sb.append(Integer.toString(m_entryCount));
			sb.append(", errors=");
			sb.append(Integer.toString(m_errorCount));
			speak(sb.toString());
			logger.debug(sb.toString());
			return true;
		}
	}

	/**
	 * Main entry point.
	 * 
	 * @param argv
	 *            arguments.
	 */
	public static void main(String[] argv) {
		// main2 returns 0 on success, 1 for a usage error or when no .tmx file is found, and -1
		// for any exception.
		System.exit(main2(argv));
	}

	/**
	 * Main function which returns an exit status
	 * 
	 * @param argv
	 *            arguments.
	 * @return the exit status to be returned to the system.
	 */
	public static int main2(String[] argv) {
		String targetLocale = null;

		try {
			Arguments getopt = new Arguments();
			getopt.setUsage(new String[] {
					"Usage: java TmxLevelOneConvertor [files...]",
					"",
					"Currently a \"do nothing\" processor. "
							+ "The caller is expected to copy the file if that's what they want to do.",
					"\t-h: show this help.                                      ",
					"                                                           " });
			getopt.parseArgumentTokens(argv, new char[] { 'c', 't' });

			int c;
			while ((c = getopt.getArguments()) != -1) {
				switch (c) {
				case 'c':
					continue;
				default:
					getopt.printUsage();
					return 1;
				}
			}

			TmxLevelOneConverter tmxLevelOneCvt = new TmxLevelOneConverter();
			tmxLevelOneCvt.setListener(new CommandLineListener());

			List<String> fileNames = getopt.getAllFiles();
			fileNames = DirectoryUtils.enumerateFiles(fileNames,
					new String[] { ".tmx" });
			if (fileNames.size() == 0) {
				getopt.printUsage();
				return 1;
			}

			tmxLevelOneCvt.setTargetLocale(targetLocale);
			for (String fileName1 : fileNames) {
				File inputFile = new File(fileName1);
				// The output goes next to the input with ".xml" appended, so "a.tmx" becomes
				// "a.tmx.xml" and the input is left as it is.
				File outputFile = new File(inputFile
						.getParent(), inputFile.getName() + ".xml");
				tmxLevelOneCvt.m_entryCount = 0;
				tmxLevelOneCvt.m_errorCount = 0;
				tmxLevelOneCvt.validateDocument(inputFile.getPath());
				Document doc = tmxLevelOneCvt.getDocument(inputFile.getPath());
				tmxLevelOneCvt.process(doc, targetLocale);
				tmxLevelOneCvt.writeDocument(doc, outputFile.getPath());
				tmxLevelOneCvt.speak("Output: " + outputFile.getAbsolutePath());
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			return -1;
		}
		return 0;
	}
}
