/*
 * Collects the per-file outcome of one report run for the caller. The reporter calls addFileStat
 * once for each input file, in input order, passing either the file's segment counts or the error
 * that stopped that file. It returns this object after the report is written. The nested stats
 * objects can only be created through the add methods, because their constructors are private, and
 * nothing can change them afterwards. The report path is fixed at construction.
 */
package org.brarimex.tm3.transcheckext.segmentchanges;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the runtime information extracted from the report process
 *
 */
public class SegmentChangesStatistics {

    public static class SegmentChangesStats {
        private String    fileName;
        private Throwable exception;

        private int       segmentCount;
        private int       segmentWithChangesCount;

        /**
         * Success form: the exception stays null, and that is how a reader tells the two forms
         * apart.
         */
        private SegmentChangesStats(String fileName,
                                    int segmentCount,
                                    int segmentWithChangesCount) {
            this.fileName = fileName;
            this.segmentCount = segmentCount;
            this.segmentWithChangesCount = segmentWithChangesCount;
        }

        /**
         * Failure form: both counts stay 0, so read getException before trusting the numbers.
         */
        private SegmentChangesStats(String fileName, Throwable exception) {
            this.fileName = fileName;
            this.exception = exception;
        }

        public Throwable getException() {
            return exception;
        }

        public String getFileName() {
            return fileName;
        }

        public int getSegmentCount() {
            return segmentCount;
        }

        public int getSegmentWithChangesCount() {
            return segmentWithChangesCount;
        }
    }

    /**
     * Kept in the order the files were added; getFileStats returns this same list object, so
     * changes a caller makes to it show up here.
     */
    private List<SegmentChangesStats> fileStats = new ArrayList<>();

    private Throwable                 exception;

    private String                    reportFile;

    /**
     * The reporter passes its output path here before any file is parsed; the value is only stored
     * and returned.
     */
    public SegmentChangesStatistics(String reportFile) {
        this.reportFile = reportFile;
    }

    public void addFileStat(String filename,
                            int segmentCount,
                            int segmentWithChangesCount) {
        SegmentChangesStats stats =
                new SegmentChangesStats(filename,
                                        segmentCount,
                                        segmentWithChangesCount);
        fileStats.add(stats);
    }

    public void addFileStat(String filename, Throwable exception) {
        SegmentChangesStats stats =
                new SegmentChangesStats(filename, exception);
        fileStats.add(stats);
    }

    /**
     * Gets exception thrown by the segment engine. In this case, there's no
     * status for each file in the collection of FileStats
     * 
     * @return exception from engine, null if no exception thrown
     */
    public Throwable getException() {
        return exception;
    }

    public List<SegmentChangesStats> getFileStats() {
        return fileStats;
    }

    public String getReportFile() {
        return reportFile;
    }
}
