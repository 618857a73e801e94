package org.brarimex.foundation3.io.model;

/**
 * What FileUtils.getStatus found out about a text file.
 */
public class FileStatus {

	private final Encoding _encoding;

	public FileStatus(Encoding encoding) {
		_encoding = encoding;
	}

	public Encoding getEncoding() {
		return _encoding;
	}
}
