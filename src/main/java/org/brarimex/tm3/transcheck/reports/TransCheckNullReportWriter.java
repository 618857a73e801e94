/*
 * Implements TransCheckReportWriter with every method doing nothing, so checks can run without
 * producing a report. getReportFile returns null, which callers must handle.
 */
package org.brarimex.tm3.transcheck.reports;

import java.io.IOException;

public class TransCheckNullReportWriter implements TransCheckReportWriter {

    @Override
    public void createReport(TransCheckReportData reportData) throws IOException {
        // no implementation
    }

    @Override
    public void generateConsistencyReport(TransCheckReportData reportData) {
        // no implementation
    }

    @Override
    public void generateReport(TransCheckReportData reportData) {
        // no implementation
    }

    @Override
    public String getReportFile() {
        return null;
    }

    @Override
    public void setApplicationSignature(String signature) {
        // no implementation
    }
}
