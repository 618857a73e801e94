package org.brarimex.tm3.statistics.util;

/**
 * Lists the report templates; each display name serves ReportHelper both as the report name and as
 * the classpath template file name.
 */
public enum StatisticsReport {
    ANALYZER_REPORT("Analyzer Report"), TM_STATISTICS_REPORT("TM Statistics Report"),
    WF_FAST_ANALYSIS_REPORT_WORDS_BASE("Wf Fast Analysis Report Words Base");

    private String _reportName;

    private StatisticsReport(String reportName) {
        _reportName = reportName;
    }

    public String getReportName() {
        return _reportName;
    }
}
