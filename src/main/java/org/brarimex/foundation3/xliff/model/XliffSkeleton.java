/*
 * Supplies skeleton content as a stream from one of three places: a byte range of the document's
 * working copy file, the text of the skeleton element, or an external skeleton file. The
 * constructor used decides the path, because only the document-based one sets the document that
 * getValue checks first, and only the file-based one sets the skeleton file.
 */
package org.brarimex.foundation3.xliff.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.commons.io.IOUtils;
import org.dom4j.Element;
import org.brarimex.foundation3.io.ChunkInputStream;

/**
 * Java representation of the <b>\<skeleton></b> tag.<br>
 * The skeleton content is read either from the XLIFF document itself or from an external skeleton file.
 * 
 */
public class XliffSkeleton
	extends XliffElement {

	private Element _skeletonElement;
	private File _skeletonFile;
	private XliffDocument _document;

	protected XliffSkeleton(Element skeletonElement, File skeletonFile) {
		this._skeletonFile = skeletonFile;
		this._skeletonElement = skeletonElement;
	}

	protected XliffSkeleton(Element skeletonElement, XliffDocument document) {
		this._skeletonElement = skeletonElement;
		this._document = document;
	}

	public File getSkeletonFile() {
		return _skeletonFile;
	}

	public InputStream getValue() {
		InputStream input = null;

		XliffDocument document = getDocument();
		if (document != null) {
			XliffHeader header = document.getHeader();
			long internalSkeletonStarts = header.getInternalSkeletonStarts();
			long internalSkeletonEnds = header.getInternalSkeletonEnds();

			// Any nonzero header offset means the skeleton lies inside the working copy, so that
			// byte range is streamed; when both offsets are 0, the element's own text is used
			// instead.
			if (internalSkeletonStarts != 0 || internalSkeletonEnds != 0) {
				RandomAccessFile randomAccessFile;
				try {
					randomAccessFile = new RandomAccessFile(document.getXliffWorkingCopyFile(), "r");
					input = new ChunkInputStream(randomAccessFile, internalSkeletonStarts, internalSkeletonEnds);
				}
				catch (FileNotFoundException e) {
					document.dispose();
					throw new RuntimeException(e);
				}
			}
			else {
				Element skeleton = getXmlElement();
				String skeletonText = skeleton.getText();
				// IOUtils.toInputStream(String) encodes the text with the platform default
				// charset.
				input = IOUtils.toInputStream(skeletonText);
			}
		}
		else {
			// otherwise try to get from file
			try {
				File skeletonFile = getSkeletonFile();
				// A null or missing file is not an error here: getValue then returns null, so
				// callers must check the result.
				if (skeletonFile != null && skeletonFile.exists()) {
					input = new FileInputStream(skeletonFile);
				}
			}
			catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		// The returned stream is not closed here; the caller owns it and must close it.
		return input;

	}

	private XliffDocument getDocument() {
		return _document;
	}

	@Override
	protected Element getXmlElement() {
		return this._skeletonElement;
	}
}
