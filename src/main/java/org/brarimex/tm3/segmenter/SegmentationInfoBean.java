/*
 * Holds the number of segments produced by segmentation and reports it as analyzer component info;
 * counts from several results can be summed with append.
 */
package org.brarimex.tm3.segmenter;

import org.brarimex.tm3.analyzer.AnalyzerComponentInfo;

public class SegmentationInfoBean implements AnalyzerComponentInfo {

    /**
     * Segment count
     */
    private int segmentCount;

    /**
     * Constructor
     */
    public SegmentationInfoBean() {
        // The no-argument constructor leaves the count at the int default of zero.
        super();
    }

    /**
     * Constructor
     * 
     * @param segmentCount
     */
    public SegmentationInfoBean(int segmentCount) {
        this.segmentCount = segmentCount;
    }

    /**
     * Append
     * 
     * @param info
     */
    public void append(SegmentationInfoBean info) {
        // Adds the other bean's count into this one, so appending a bean with 2 to one with 3
        // gives 5; a null argument throws NullPointerException.
        this.segmentCount += info.getSegmentCount();
    }

    /**
     * Get segment count
     * 
     * @return segmentCount
     */
    public int getSegmentCount() {
        return this.segmentCount;
    }

    /**
     * Set segment count
     * 
     * @param segmentCount
     */
    public void setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SegmentationInfoBean[");
        sb.append("segments=").append(this.segmentCount);
        sb.append("]");
        return sb.toString();
    }
}
