package org.brarimex.tm3.xliff.tools.txlftransformer;

import java.io.File;

/**
 * Result of converting one TXLF file: the XLIFF file written (null when none was) and the error
 * message (null when the conversion went through).
 */
public record XliffConversionData(File txlfFile, File xliffFile, String errorMessage) {
}
