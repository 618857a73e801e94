package org.brarimex.tm3.tmx.convertprocessor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts WorldServer TMX content: turns the tag elements of each segment into numbered <ut> elements.
 */
@SuppressWarnings("unchecked")
public class WorldServerConverter extends AbstractXmlConvertProcessor {
    static Logger logger = LoggerFactory.getLogger(WorldServerConverter.class);
	/** The official name of this tool (fixer). */
	public static final String s_TOOLNAME = "TDC WorldServerConverter";
	
	/** The official version of this tool (fixer). */
	public static final String s_TOOLVERSION = "1.0";
	
	public static final String USER_ALIGN = "ALIGN!";
	public static final String USER_SYSTEM = "system";
	
	@Override
	public void process(String fileName, String locale) throws IOException {
		Document doc = getDocument(fileName);
		if (process(doc, locale)) {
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
		String creationtool;
		speak("Fixer: " + s_TOOLNAME);
		logger.debug("Fixer: " + s_TOOLNAME);
		if (doc == null) {
			speak("No document (null)");
			logger.info("No document (null)");
			return false;
		} else {
	        // set the target locale
	        this.m_targetLocale = trgLocale;

	        // get some document properties
	        Element root = doc.getRootElement();
	        Element header = root.element("header");
	        this.m_header = new TmxHeader(header);
	        creationtool = header.attributeValue("creationtool");
	        this.m_sourceLocale = header.attributeValue("srclang");

	        // free form warning if the tm is NOT from WorldServer
	        if (!StringUtils.containsIgnoreCase(creationtool, "WorldServer")) {
	            StringBuffer sb = new StringBuffer();
	            sb.append(this.getClass().getName() + " : Warning: content is from ");
	            sb.append(creationtool);
	            speak(sb.toString());
	            logger.warn(sb.toString());
	        }

	        // process
	        
	        Element body = root.element("body");
	        Iterator<Element> i = body.elementIterator("tu");
	        while (i.hasNext()) {
	            this.m_entryCount++;
	            Element tu = i.next();
	            // There is no per-TU catch here, so an exception in one TU aborts the whole
	            // document. In main2 it also ends the run with -1.
	            convertTu(tu);
	        }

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

	private void convertTu(Element tu) {
		// Only TUs for which preProcessTu returns false are converted.
		if (!preProcessTu(tu)) {
			// Get the source and target segments
		    Element sourceTuv = getTuv(tu, m_sourceLocale);
		    Element targetTuv = getTuv(tu, m_targetLocale);
		    Element sourceSeg = sourceTuv.element("seg");
		    Element targetSeg = targetTuv.element("seg");
		    convertTmxTagsToUt(sourceSeg);
		    convertTmxTagsToUt(targetSeg);
		}
	}
	/**
	 * change all the child tag elements into <ut x="nn"> tag elements
	 * @param seg is the source or target TUV segment element.
	 */
	private void convertTmxTagsToUt( Element seg )
	{
		// Only direct child elements are renamed. Tags nested inside them keep their names and
		// attributes.
		List<Element> tags = seg.elements();
		int max = tags.size();
		for ( int i = 0; i < max; i++ )
		{
			Element tag = tags.get(i);
			// Only the name and attributes change, and the element keeps its content.
			tag.setName("ut");
			// All original attributes are dropped, so x is the only one left.
			tag.attributes().clear();
			// Numbering is 1-based in document order, so three tags get x="1", "2" and "3". Source
			// and target are numbered independently, which means x values correspond by position,
			// not by any original id.
			tag.addAttribute("x", String.valueOf(i+1) );
		}
	}
	/**
	 * Main entry point.
	 * 
	 * @param argv
	 *            arguments.
	 */
	public static void main(String[] argv) {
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
					"Usage: java WorldSereverConvertor -t targetlocale file.tmx [files...]",
					"",
					"Converts WorldServer TMX",
					"\tThe declared source locale is used for source.",
					"\t-t targetlocale: specifies the TU's target locale.",
					"\t-h: show this help.                                      ",
					"                                                           " });
			getopt.parseArgumentTokens(argv, new char[] { 'c', 't' });

			int c;
			while ((c = getopt.getArguments()) != -1) {
				switch (c) {
				case 'c':
					continue;
				case 't':

					// Get parameter
					targetLocale = getopt.getStringParameter();
					continue;

				default:
					getopt.printUsage();
					return 1;
				}
			}

			// One instance handles every file, so the counters in the summary accumulate across
			// files.
			WorldServerConverter sdlCvt = new WorldServerConverter();
			sdlCvt.setListener(new CommandLineListener());

			// check for target locale
			if (StringUtils.isEmpty(targetLocale)) {
				sdlCvt
						.speak("Target locale not specified, use '-t targetlocale'.");
				return 1;
			}

			// find TMX files
			List<String> fileNames = getopt.getAllFiles();
			fileNames = DirectoryUtils.enumerateFiles(fileNames,
					new String[] { ".tmx" });
			if (fileNames.size() == 0) {
				getopt.printUsage();
				return 1;
			}

			sdlCvt.setTargetLocale(targetLocale);
			for (String fileName1 : fileNames) {
				File inputFile = new File(fileName1);
				// The output is written next to the input, so "a.tmx" gives "a.tmx.xml".
				File outputFile = new File(inputFile
						.getParent(), inputFile.getName() + ".xml");
				sdlCvt.validateDocument(inputFile.getPath());
				Document doc = sdlCvt.getDocument(inputFile.getPath());
				sdlCvt.process(doc, targetLocale);
				sdlCvt.writeDocument(doc, outputFile.getPath());
				sdlCvt.speak("Output: " + outputFile.getAbsolutePath());
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			return -1;
		}
		return 0;
	}
}
