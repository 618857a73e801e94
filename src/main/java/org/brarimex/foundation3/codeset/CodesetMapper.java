package org.brarimex.foundation3.codeset;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

import org.apache.commons.lang.StringUtils;

/**
 * Maps IANA codeset names (and their aliases) to Java charset names.
 */
public class CodesetMapper {

	/**
	 * The canonical Java name, e.g. "UTF-8" for "utf8" or "windows-1252" for "cp1252"; null for a
	 * blank or unknown name.
	 */
	public static String getJavaEncoding(String ianaEncoding) {
		if (StringUtils.isBlank(ianaEncoding)) {
			return null;
		}
		try {
			String name = ianaEncoding.trim();
			return Charset.isSupported(name) ? Charset.forName(name).name() : null;
		} catch (IllegalCharsetNameException e) {
			return null;
		}
	}
}
