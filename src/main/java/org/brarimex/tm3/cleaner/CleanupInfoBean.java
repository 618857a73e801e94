/*
 * Tallies the outcome of a cleanup run: per-category segment counts, free-text messages and a TM
 * URL array. Callers raise counters one at a time or by a given amount and read them through the
 * getters. append folds several beans together by adding another bean's counts and messages into
 * the receiving one. toString renders the counts as text.
 */
package org.brarimex.tm3.cleaner;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.tm3.analyzer.AnalyzerComponentInfo;

public class CleanupInfoBean implements AnalyzerComponentInfo {
    /**
     * Platform line separator, so toString output differs between systems.
     */
    private static transient String EOL = System.getProperty("line.separator");
    private int segmentCount;
    private int cleanedCount;
    private int updatedCount;
    private int notUpdatedCount;
    private int ignoredCount;
    private int errorCount;
    private int emptyTargetCount;
    private int targetTooLongCount;
    /**
     * Set through setTmUrl or, while still null, taken by reference from the first appended bean
     * that has one.
     */
    private String[] tmUrl;
    private ArrayList<String> messages = new ArrayList<>();

    /**
     * info must not be null. Counts are summed field by field, e.g. 3 updated plus 2 updated gives
     * 5, and int sums past Integer.MAX_VALUE wrap negative. The other bean's messages go after the
     * existing ones, and duplicates are kept.
     */
    public void append(CleanupInfoBean info) {
        if (tmUrl == null) {
            tmUrl = info.getTmUrl();
        }
        segmentCount += info.segmentCount;
        cleanedCount += info.cleanedCount;
        updatedCount += info.updatedCount;
        notUpdatedCount += info.notUpdatedCount;
        ignoredCount += info.ignoredCount;
        errorCount += info.errorCount;
        emptyTargetCount += info.emptyTargetCount;
        targetTooLongCount += info.targetTooLongCount;
        messages.addAll(info.messages);
    }

    public void addSegmentCount() {
        segmentCount++;
    }

    /**
     * count is added as given, so a negative value lowers the total.
     */
    public void addSegmentCount(int count) {
        segmentCount += count;
    }

    public void addCleanedCount() {
        cleanedCount++;
    }

    public void addUpdateSuccess() {
        updatedCount++;
    }

    public void addUpdateSuccess(int count) {
        updatedCount += count;
    }

    public void addNotUpdated() {
        notUpdatedCount++;
    }

    public void addNotUpdated(int count) {
        notUpdatedCount += count;
    }

    public void addIgnored() {
        ignoredCount++;
    }

    public void addUpdateError() {
        errorCount++;
    }

    public void addUpdateErrors(int count) {
        errorCount += count;
    }

    public void addEmptyTarget() {
        emptyTargetCount++;
    }

    public void addTargetTooLongError() {
        targetTooLongCount++;
    }

    public void addMessage(String msg) {
        messages.add(msg);
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter this bean.
     */
    public List<String> getMessages() {
        return messages;
    }

    public int getCleanedCount() {
        return cleanedCount;
    }

    public int getNotUpdatedCount() {
        return notUpdatedCount;
    }

    public int getSegmentCount() {
        return segmentCount;
    }

    public int getUpdatedCount() {
        return updatedCount;
    }

    public int getIgnoredCount() {
        return ignoredCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public int getEmptyTargetCount() {
        return emptyTargetCount;
    }

    public int getTargetTooLongCount() {
        return targetTooLongCount;
    }

    @Override
    public String toString() {
        // Yields e.g. "CleanupInfoBean [Total Segments: 4" then EOL, then "Cleaned: 1" and one
        // line per further count, each ending in EOL, closed by "]".
        StringBuilder sb = new StringBuilder();
        sb.append("CleanupInfoBean [");
        sb.append("Total Segments: ").append(getSegmentCount()).append(EOL);
        sb.append("Cleaned: ").append(this.getCleanedCount()).append(EOL);
        sb.append("Updated: ").append(this.getUpdatedCount()).append(EOL);
        sb.append("Not Updated: ").append(this.getNotUpdatedCount()).append(EOL);
        sb.append("Ignored: ").append(this.getIgnoredCount()).append(EOL);
        sb.append("Errors: ").append(this.getErrorCount()).append(EOL);
        sb.append("Target Too Long: ").append(this.getTargetTooLongCount()).append(EOL);
        sb.append("]");

        return sb.toString();
    }

    public String[] getTmUrl() {
        return tmUrl;
    }

    public void setTmUrl(String[] tmUrl) {
        this.tmUrl = tmUrl;
    }
}
