/*
 * Names the SRX 2.0 elements and attributes and holds its version markers, shared by the classes
 * that implement this interface.
 */
package org.brarimex.tm3.segmenter.srx.v2;

/**
 * Version values and element and attribute names used in SRX rules files.
 */
public interface SrxConstants
{
    String SRX_20 = "2.0";

    /**
     * This schema name is what SrxHeader.getSrxDtdFromVersion returns for any version string.
     */
    String SRX_XSD_20 = "srx20.xsd";

    /**
     * This is the number SrxHeader.getSrxDtdVersion returns, whatever argument it gets.
     */
    int SRX_VERSION_20 = 200;

    String SRX = "srx";

    String VERSION = "version";

    String HEADER = "header";

    String NAME = "name";

    String BREAK = "break";

    String SEGMENTSUBFLOW = "segmentsubflow";

    String CASCADE = "cascade";

    String BODY = "body";

    String LANGUAGERULES = "languagerules";

    String LANGUAGERULE = "languagerule";

    String LANGUAGERULENAME = "languagerulename";

    String MAPRULES = "maprules";

    String MAPRULENAME = "maprulename";

    String LANGUAGEMAP = "languagemap";

    String RULE = "rule";

    String LANGUAGEPATTERN = "languagepattern";

    String BEFOREBREAK = "beforebreak";

    String AFTERBREAK = "afterbreak";
}
