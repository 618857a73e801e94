/*
 * Contract for one document handed to the analyzer: its file, names, type and any recorded error.
 * The default methods return null, so implementations override only the optional values they hold.
 */
package org.brarimex.tm3.analyzer;

import java.io.File;

public interface AnalysisDocument {

    default String getCleanupLeveragePathToTxlfFile() {
        return null;
    }

    public File getFile();

    public String getName();

    public String getOriginalFileName();

    default String getPhaseName() {
        return null;
    }

    public Throwable getThrowable();

    default String getTxlfFileName() {
        return null;
    }

    public String getType();

    public void setThrowable(Throwable throwable);
}
