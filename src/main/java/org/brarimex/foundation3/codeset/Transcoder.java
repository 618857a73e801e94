package org.brarimex.foundation3.codeset;

import java.nio.charset.Charset;

public class Transcoder {

	/**
	 * The bytes of text in the given Java encoding; characters it cannot hold become the
	 * encoding's replacement byte(s). An unknown encoding throws.
	 */
	public static byte[] transcode(String text, String javaEncoding) {
		return text.getBytes(Charset.forName(javaEncoding));
	}
}
