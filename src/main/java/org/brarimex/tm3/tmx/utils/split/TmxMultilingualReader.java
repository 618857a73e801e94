/*
 * Streams a multilingual TMX file through dom4j element handlers and splits its translation units
 * into one TMX file per source/target language pair. readFile configures the parser and opens the
 * input stream, then parseFile registers handlers that record the version and header and pass each
 * tu to a callback. Each unit the callback accepts goes to a writer created lazily for the
 * language pair the callback reports. The set of pairs, the writer map and the per-pair counts are
 * shared fields filled during the read. All writers are closed when reading ends, and a summary is
 * printed to standard error afterwards.
 */
package org.brarimex.tm3.tmx.utils.split;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.tm3.tmimportexport.Constants;
import org.brarimex.tm3.tmimportexport.MonitoringFileInputStream;
import org.brarimex.tm3.tmx.common.TmxConstants;
import org.brarimex.tm3.tmx.common.TmxDtdResolver;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.tmx.utils.split.io.TmxReaderCallback;
import org.brarimex.tm3.tmx.utils.split.io.TmxWriter;
import org.brarimex.tm3.tmx.utils.split.io.impl.TmxReaderCallbackImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TmxMultilingualReader implements TmxConstants {

    private static final Logger LOGGER = LoggerFactory.getLogger(TmxMultilingualReader.class);

    /**
     * Set when the tmx element starts, so it is already available when the header handler copies
     * it into m_header.
     */
    private String m_tmxVersion;
    private String m_fileName;
    private String m_outputFolder;

    /**
     * Counts every tu element reached, whether or not the callback accepts it, so this total can
     * exceed the sum of the per-pair counts.
     */
    private volatile int tuCount;
    private TmxHeader m_header;
    private TmxReaderCallback m_callback;

    /**
     * Every pair the callback reported, including one whose writer failed to open; closing and
     * reporting both iterate this set.
     */
    private Set<LanguagePair> languagePairs = new HashSet<LanguagePair>();
    /**
     * Holds only writers whose header was written without an IOException.
     */
    private Map<LanguagePair, TmxWriter> tmxWriterMap = new HashMap<LanguagePair, TmxWriter>();
    private Map<LanguagePair, Integer> tuCountMap = new HashMap<LanguagePair, Integer>();

    @SuppressWarnings("unchecked")
	private void parseFile(SAXReader p_reader, InputSource p_input, final MonitoringFileInputStream p_stream) throws DocumentException {

        SAXReader reader = p_reader;
        final MonitoringFileInputStream stream = p_stream;

        reader.addHandler("/tmx", new ElementHandler() {
        	// Processing after the tmx element
        	public final void onEnd(ElementPath path) {}

        	// Processing of tmx elements
        	public final void onStart(ElementPath path) {
	                Element element = path.getCurrent();
	                m_tmxVersion = element.attributeValue("version");
        	}
        });

        reader.addHandler("/tmx/header", new ElementHandler() {
        	// Processing after the header element
        	public final void onEnd(ElementPath path) {
	                Element element = path.getCurrent();
	                m_header = new TmxHeader(element);
	                m_header.setTmxVersion(m_tmxVersion);
	                // Detaching the header after copying it keeps it out of the in-memory tree.
	                element.detach();
        	}
        	// Processing of header elements
        	public final void onStart(ElementPath path) {}
        });

	    reader.addHandler( "/tmx/body/tu", new ElementHandler() {
	        // Processing after the tu element
	        public final void onEnd( ElementPath path ) {
	                shout();
	                Element element = path.getCurrent();

	                /*
	                 * Let TmxReaderCallback process one TU at a time:
	                 * 1. Send TU to the callback for processing.
	                 * 2. If callback.handle() succeeds, write the TU to the file of its language pair
	                 */
	    		    if (m_callback != null) {
	    		         Tu tu = new Tu(element);
		                 // A unit is written only when handle returns true; its pair is then built
		                 // from the source and target languages the callback reports.
		                 if (m_callback.handle(tu)) {
		                	 
		                   String tuSrcLocale = m_callback.getSourceLanguage();
		                   String tuTgtLocale = m_callback.getTargetLanguage();
		                   
		                   LanguagePair pair = new LanguagePair(tuSrcLocale, tuTgtLocale);
		                   initialize(pair);
		                   TmxWriter m_writer = getWriterByLocales(pair);
		                   // A null writer means its header could not be written, so the unit is
		                   // dropped and not counted for the pair.
		                   if( m_writer != null ) {
		                	   m_writer.writeSegment( tu );
		                	   incrementTuCount(pair);
		                   }
		                 }
	    		    }

	                // Detaching each finished unit stops the reader from keeping the whole body in
	                // memory.
	                element.detach();
	        }
	        // Processing of tu elements
	        public final void onStart( ElementPath path ) {}

	        private final void shout() {
	            tuCount++;
	        }
	    });

	    try {
	        // Reading runs all the handlers above in document order.
	        reader.read(p_input);
	    } finally {
	        // All pair writers are closed once reading ends, whether or not it succeeded.
	        closeTmxWriter();
	    }

    } //parseFile

    /**
     * Records the pair and, while no writer is stored for it, creates one and writes its header;
     * if the header write throws, the writer is closed and not stored, so each later unit of that
     * pair tries to open it again.
     */
    private void initialize(LanguagePair pair) {
		if( !languagePairs.contains(pair)) {
	    	languagePairs.add(pair);
	    }

	    if( !tmxWriterMap.containsKey(pair) ) {

	    	String sourceLocale = pair.getSourceLanguage();
	    	String m_targetFileName = getTargetFileName(m_fileName, pair);
	    	TmxWriter m_writer = new TmxWriter(sourceLocale, m_targetFileName);
	    	try {
				m_writer.writeHeader();
				tmxWriterMap.put( pair, m_writer );
			} catch (IOException ex) {
				m_writer.close();
			}
	    }
    }

    /**
     * Pairs without a stored writer are skipped.
     */
    private void closeTmxWriter() {
    	for(LanguagePair pair : languagePairs ) {
    		TmxWriter m_writer = tmxWriterMap.get( pair );
    		if( m_writer != null )
    			m_writer.close();
    	}
    }
    
    private TmxWriter getWriterByLocales( LanguagePair pair ) {
    	return tmxWriterMap.get( pair );
    }

    private void incrementTuCount(LanguagePair pair) {
        // A pair not yet counted starts from 0, so its first written unit stores 1.
        int cnt = tuCountMap.getOrDefault(pair, 0);
        cnt += 1;
        tuCountMap.put(pair, cnt);
    }
    /**
     * Read the tmx document using the SAXReader class with handlers.
     */
    public void readFile(String p_fileName) throws SAXException, DocumentException, FileNotFoundException
    {
        // Kept for getTargetFileName and the report.
        m_fileName = p_fileName;
        // A fresh callback is used for each read.
        m_callback = new TmxReaderCallbackImpl();

        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/validation/dynamic", false);
        reader.setEntityResolver(new TmxDtdResolver());
        reader.setValidation(false);

        MonitoringFileInputStream stream = null;
        try {
            stream = new MonitoringFileInputStream(p_fileName);
            InputSource src = new InputSource(stream);
            parseFile(reader, src, stream);
        } finally {
            if (stream != null)
            {
                IOUtils.closeQuietly(stream);
            }
        }
        // Reached only when reading did not throw.
        printReport();
    }

    private void printReport()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append("File: ").append( m_fileName ).append("\n");
    	sb.append("Source: ").append( getSourceLocale() ).append("\n");
    	sb.append("Total TUs: ").append( tuCount ).append("\n");
    	sb.append("Total Locales: ").append( languagePairs.size() ).append("\n");
    	for(LanguagePair pair : languagePairs ) {
    		String sourceLocale = pair.getSourceLanguage();
    		String targetLocale = pair.getTargetLanguage();
    		int tuCount = tuCountMap.getOrDefault(pair, 0);
    		sb.append(sourceLocale).append(" <> ").append(targetLocale).append(": Tus: ").append(tuCount).append("\n");
    	}
        System.err.println(sb.toString());
    }

    /**
     * Returns the one shared source language when every pair has the same source, "*all*" when
     * sources differ, and an empty string when no pair was recorded.
     */
    private String getSourceLocale() {
        Set<String> sourceLocaleSet = new HashSet<String>();
        String res = "", sourceLocale = "";
        for(LanguagePair pair : languagePairs) {
        	sourceLocale = pair.getSourceLanguage();
        	res = sourceLocale;
        	sourceLocaleSet.add(sourceLocale);
        }
        if( sourceLocaleSet.size() > 1 )
        	res = "*all*";
        return res;
    }

    /**
     * Builds the output path for a pair from the input's base name cut at its first dot; for
     * example, input memory.v2.tmx with source de and target en gives memory_de_en.tmx, joined by
     * Constants.SEPARATOR to the folder.
     */
    public String getTargetFileName(String p_fileName, LanguagePair pair)
    {
    	String sourceLocale = pair.getSourceLanguage();
    	String targetLocale = pair.getTargetLanguage();
        File file = new File(p_fileName);
        File parFile = file.getAbsoluteFile().getParentFile();

        String targetFileName = "";

        String folderPath = parFile.getAbsolutePath();
        String baseFileName = file.getName();
        int dotIndex = baseFileName.indexOf('.');
        if (dotIndex >= 0)
            baseFileName = baseFileName.substring(0,dotIndex);

        // A non-empty output folder replaces the input file's own directory.
        if (StringUtils.isNotEmpty(m_outputFolder))
        {
            targetFileName = m_outputFolder + Constants.SEPARATOR + baseFileName + "_" + sourceLocale + "_" + targetLocale + ".tmx";
        } else
        {
            targetFileName = folderPath + Constants.SEPARATOR + baseFileName + "_" + sourceLocale + "_" + targetLocale + ".tmx";
        }

        return targetFileName;
    }

    public void setOutputFolder(String p_outputFolder) {
        m_outputFolder = p_outputFolder;
    }
}
