/*
 * Streams a TMX file through a dom4j SAXReader in handler mode, so each tu element is processed
 * and detached instead of building the whole tree in memory. The /tmx handler records the version,
 * the header handler wraps it with that version, and each finished tu goes to the callback. Only
 * TUs the callback accepts are written, through a TmxWriter that is opened on the first accepted
 * TU. Callers set the attribute option and output folder before readFile, because readFile copies
 * the option into a fresh callback.
 */
package org.brarimex.tm3.tmx.utils.attributes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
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
import org.brarimex.tm3.tmx.utils.attributes.impl.TmxReaderCallbackImpl;
import org.brarimex.tm3.tmx.utils.split.io.TmxWriter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TmxReader implements TmxConstants {
	/**
	 * Set when the root element starts and copied into the header when the header element ends.
	 */
	private String m_tmxVersion;

	/** Name of file being parsed, used to build the target file name */
	private String m_fileName;

	private String m_outputFolder;

	private TmxHeader m_header;

	private TmxReaderCallback m_callback;

	private TmxWriter m_writer;

	private String m_targetFileName;

	private AttributeOption attributeOption;

	/**
	 * Registers the three path handlers before reading; the finally block closes the writer even
	 * when parsing throws.
	 */
	private void parseFile(SAXReader saxReader, InputSource source, MonitoringFileInputStream inputFileStream)
			throws DocumentException {
		SAXReader reader = saxReader;
		MonitoringFileInputStream fileInputStream = inputFileStream;

		reader.addHandler("/tmx", new ElementHandler() {
			@Override
			public final void onEnd(ElementPath theElementPath) {
			}

			@Override
			public final void onStart(ElementPath theElementPath) {
				Element elem = theElementPath.getCurrent();
				m_tmxVersion = elem.attributeValue("version");
			}
		});
		reader.addHandler("/tmx/header", new ElementHandler() {
			@Override
			public final void onEnd(ElementPath theElementPath) {
				Element elem = theElementPath.getCurrent();
				m_header = new TmxHeader(elem);
				m_header.setTmxVersion(m_tmxVersion);

				// Detaching drops the handled element from the in-memory document so memory stays
				// flat for large files.
				elem.detach();
			}

			@Override
			public final void onStart(ElementPath theElementPath) {
			}
		});
		reader.addHandler("/tmx/body/tu", new ElementHandler() {

			@Override
			public final void onEnd(ElementPath theElementPath) {
				Element elem = theElementPath.getCurrent();
				if (m_callback != null) {
					Tu tu = new Tu(elem);
					if (m_callback.handle(tu)) {
						String tuSrcLocale = m_callback.getSourceLanguage();
						// The writer is opened lazily, so a file with no accepted TU produces no
						// output file, and the header uses the source language of the first
						// accepted TU.
						if (m_writer == null) {
							m_targetFileName = getTargetFileName();
							m_writer = new TmxWriter(tuSrcLocale, m_targetFileName);
							try {
								m_writer.writeHeader();
							} catch (IOException e) {
								// ElementHandler.onEnd cannot throw checked exceptions, so the
								// IOException is wrapped in an unchecked one that stops the read.
								throw new IllegalStateException("Could not write TMX header", e);
							}
						}
						if (m_writer != null) {
							m_writer.writeSegment(tu);
						}
					}
				}

				// Detached whether or not it was written, for the same memory reason as the
				// header.
				elem.detach();
			}

			@Override
			public final void onStart(ElementPath theElementPath) {

			}

		});
		try {
			reader.read(source);
		} finally {
			closeTmxWriter();
		}

	}

	/**
	 * Resetting to null lets a later readFile open a new writer for its own target file.
	 */
	private void closeTmxWriter() {
		if (m_writer != null) {
			m_writer.close();
			m_writer = null;
		}
	}

	/**
	 * Each call makes a new callback, hands it the current option and stores the file name for
	 * getTargetFileName. External entities and dynamic validation are turned off, and DTD
	 * references go through TmxDtdResolver.
	 */
	public void readFile(String fileName) throws SAXException, DocumentException, FileNotFoundException {
		m_fileName = fileName;
		m_callback = new TmxReaderCallbackImpl();
		m_callback.setAttributeOption(attributeOption);
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/validation/dynamic", false);
		reader.setEntityResolver(new TmxDtdResolver());
		reader.setValidation(false);
		MonitoringFileInputStream mfs = null;

		try {
			mfs = new MonitoringFileInputStream(fileName);

			InputSource source = new InputSource(mfs);
			parseFile(reader, source, mfs);
		} finally {
			if (mfs != null) {
				IOUtils.closeQuietly(mfs);
			}
		}
	}

	/**
	 * The output name is the input's base name up to the last occurrence of the given character,
	 * plus ".tmx", inside the output folder. If that file already exists, "_new" is inserted
	 * before the extension; only this one alternative is tried.
	 */
	private String getTargetFileName() {
		File file = new File(m_fileName);

		String baseFileName = file.getName();
		baseFileName = baseFileName.substring(0, baseFileName.lastIndexOf(46));
		String targetFileName = this.m_outputFolder + Constants.SEPARATOR + baseFileName + ".tmx";
		if (new File(targetFileName).exists()) {
			targetFileName = this.m_outputFolder + Constants.SEPARATOR + baseFileName + "_new" + ".tmx";
		}
		return targetFileName;
	}

	public void setAttributeOption(AttributeOption attributeOption) {
		this.attributeOption = attributeOption;
	}

	public void setOutputFolder(String m_outputFolder) {
		this.m_outputFolder = m_outputFolder;
	}

}
