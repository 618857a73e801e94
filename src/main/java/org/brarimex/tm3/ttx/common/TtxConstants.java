/*
 * Constants for reading TTX documents: version strings with matching integer codes, the element
 * and attribute names of the format, and the fixed values some attributes take. TtxClean uses
 * ROOTELEMENT and FRONTMATTER to build its parser handler paths. It writes "Body", "Raw", "Tu",
 * "Tuv" and "ut" as literals, so changing those constants here does not change what TtxClean
 * matches.
 */
package org.brarimex.tm3.ttx.common;

public interface TtxConstants
{

	/*
	 * TTX Version/DTD Identification Strings.
	 */
	static final String TTX_10 = "1.0";

	static final String TTX_20 = "2.0";

	static final String TTX_DTD_10 = "TODO";

	static final String TTX_DTD_20 = "TODO";

	/**
	 * Integer version codes are the version strings scaled by 100, so "1.0" maps to 100 and "2.0"
	 * to 200, and versions can be compared as integers.
	 */
	static final int TTX_VERSION_10 = 100;

	static final int TTX_VERSION_20 = 200;

	/*
	 * TTX Element Identification Strings.
	 */

	static final String ROOTELEMENT = "TRADOStag";

	static final String VERSION = "Version";

	/**
	 * Element whose end event TtxClean uses to build its TtxHeader.
	 */
	static final String FRONTMATTER = "FrontMatter";

	static final String TOOLSETTINGS = "ToolSettings";

	static final String CREATIONDATE = "CreationDate";

	static final String CREATIONTOOL = "CreationTool";

	static final String CREATIONTOOLVERSION = "CreationToolVersion";

	static final String USERSETTINGS = "UserSettings";

	static final String DATATYPE = "DataType";

	static final String O_ENCODING = "O-Encoding";

	static final String SETTINGSNAME = "SettingsName";

	static final String SETTINGSPATH = "SettingsPath";

	static final String SETTINGSRELATIVEPATH = "SettingsRelativePath";

	static final String SOURCELANGUAGE = "SourceLanguage";

	static final String TARGETLANGUAGE = "TargetLanguage";

	static final String TARGETDEFAULTFONT = "TargetDefaultFont";

	static final String SOURCEDOCUMENTPATH = "SourceDocumentPath";

	static final String PLUGININFO = "PlugInInfo";

	static final String BODY = "Body";

	/**
	 * Element under Body holding the document content; TtxClean treats it as the root of the text
	 * it writes out.
	 */
	static final String RAW = "Raw";

	//dependent df
	static final String DF = "df";

	//independent ut
	static final String UT = "ut";

	//translation unit
	static final String TU = "Tu";

	//translation unit variant
	static final String TUV = "Tuv";

	static final String LANG = "Lang";

	/**
	 * Attribute name; CLASS_PI below is one of its fixed values.
	 */
	static final String CLASS = "Class";

	/* Values defined for Trados */

	static final String CLASS_PI = "procinstr";

	static final String STYLE = "Style";

	/**
	 * Value for the Style attribute.
	 */
	static final String STYLE_EXTERNAL = "external";

	// a child of ut
	static final String DISPLAYTEXT = "DisplayText";

	/**
	 * Attribute name whose fixed values are TYPE_START and TYPE_END.
	 */
	static final String TYPE = "Type";

	/* Values defined for Trados */

	static final String TYPE_START = "start";

	static final String TYPE_END = "end";

	static final String LEFTEDGE = "LeftEdge";

	/**
	 * EDGE_SPLIT and EDGE_ANGLE below are the values for LeftEdge and RightEdge.
	 */
	static final String RIGHTEDGE = "RightEdge";

	/* Values defined for Trados */

	static final String EDGE_SPLIT = "split";

	/* Valid for leftEdge and rightEdge */
	static final String EDGE_ANGLE = "angle";

	static final String MATCHPERCENT = "MatchPercent";

	static final String ORIGIN = "Origin";
}
