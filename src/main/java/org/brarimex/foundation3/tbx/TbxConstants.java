/*
 * Shared defaults and namespace bindings for TBX handling: a fallback id, language and type, the
 * accepted file extensions, and the prefix and URI pairs for the gs4tr extension and xml
 * namespaces.
 */
package org.brarimex.foundation3.tbx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.brarimex.foundation.locale.Locale;

public class TbxConstants {

	public static final int DEFAULT_ID = -1;
	public static final Locale DEFAULT_LANGUAGE = Locale.US;
	public static final String DEFAULT_ROOT_ATTRIBUTE = "TBX";
	public static final String DEFAULT_TYPE = "N/A";
	
	/**
	 * Lowercase and without a dot; the list itself can be changed.
	 */
	public static final List<String> ALLOWED_TBX_EXTENSIONS = new ArrayList<String>(Arrays.asList("xml", "tbx"));
	
	public static final String GS4TR_PREFIX = "gs4tr";
	public static final String GS4TR_URI = "http://www.brarimex.org/schema/xliff-ext";
	public static final String XML_PREFIX = "xml";
	public static final String XML_URI = "http://www.w3.org/XML/1998/namespace";
}
