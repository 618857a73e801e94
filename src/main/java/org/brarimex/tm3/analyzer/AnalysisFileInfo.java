/*
 * Read-only view of the paths and file names tied to one analysed file.
 */
package org.brarimex.tm3.analyzer;

public interface AnalysisFileInfo {
    String getCleanupLeveragePathToTxlfFile();

    String getPathToFile();

    String getSortFilename();

    String getTxlfFilename();
}
