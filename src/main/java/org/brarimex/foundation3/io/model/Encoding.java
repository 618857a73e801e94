package org.brarimex.foundation3.io.model;

/**
 * Text encodings that files are read and written in; getEncoding gives the Java charset name.
 */
public enum Encoding {

	UTF_8("UTF-8"), UTF_16LE("UTF-16LE"), UTF_16BE("UTF-16BE"), UTF_32BE("UTF-32BE"), UTF_32LE("UTF-32LE"),
	WINDOWS_1252("windows-1252");

	private final String _encoding;

	private Encoding(String encoding) {
		_encoding = encoding;
	}

	public String getEncoding() {
		return _encoding;
	}
}
