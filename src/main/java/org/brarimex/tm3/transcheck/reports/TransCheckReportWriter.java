/*
 * Contract for report writers: full reports through createReport, which may throw IOException,
 * consistency reports, report path lookup, and an optional signature.
 */
package org.brarimex.tm3.transcheck.reports;

import java.io.IOException;

public interface TransCheckReportWriter {
    void generateConsistencyReport(TransCheckReportData data);

    @Deprecated
    void generateReport(TransCheckReportData reportData);

    void createReport(TransCheckReportData reportData) throws IOException;

    String getReportFile();

    void setApplicationSignature(String signature);
}
