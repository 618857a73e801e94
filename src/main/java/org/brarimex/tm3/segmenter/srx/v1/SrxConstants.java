/*
 * Element and attribute names of SRX 1.0 markup, shared by the rule, map and header classes that
 * implement this interface, so parsing and XML output spell them alike.
 */
package org.brarimex.tm3.segmenter.srx.v1;

/**
 * Constants used in implementing the segmentation rules.
 * 
 *
 */
public interface SrxConstants {

    static final String SRX_10 = "1.0";

    static final String SRX_DTD_10 = "srx.dtd";

    /**
     * Integer form of the version, which getSrxDtdVersion returns for any input.
     */
    static final int SRX_VERSION_10 = 100;

    static final String SRX = "srx";

    static final String VERSION = "version";

    static final String HEADER = "header";

    static final String NAME = "name";

    /**
     * Rule reads "yes" or "true" as a break and writes back "yes" or "no".
     */
    static final String BREAK = "break";

    static final String SEGMENTSUBFLOW = "segmentsubflow";

    static final String INCLUDEFORMATTING = "includeformatting";

    static final String BODY = "body";

    static final String LANGUAGERULES = "languagerules";

    static final String LANGUAGERULE = "languagerule";

    /**
     * Appears on both languagerule and languagemap, linking each map to its rules by name.
     */
    static final String LANGUAGERULENAME = "languagerulename";

    static final String MAPRULES = "maprules";

    static final String MAPRULE = "maprule";

    static final String MAPRULENAME = "maprulename";

    static final String RULE = "rule";

    static final String LANGUAGEPATTERN = "languagepattern";

    static final String LANGUAGEMAP = "languagemap";

    static final String BEFOREBREAK = "beforebreak";

    static final String AFTERBREAK = "afterbreak";
}
