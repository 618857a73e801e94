/*
 * Holds the counters that process fills for one paragraph: segments seen, words, collected
 * repetitions and ignored segments. append adds another bean's four counts into this one so totals
 * can be built across paragraphs. toString reports segments, repeats and ignored, but not words.
 */
package org.brarimex.tm3.frequents.extractor;

import org.brarimex.tm3.analyzer.AnalyzerComponentInfo;

public class FrequentsInfoBean implements AnalyzerComponentInfo {
	private static transient String EOL = System.getProperty("line.separator");

	private int segmentCount;

	private int wordCount;

	/**
	 * Incremented once for each segment the extractor collects, not for every duplicate it sees.
	 */
	private int repetitionCount;

	private int ignoredCount;

	/**
	 * Counts are plain int sums with no overflow check.
	 */
	public void append(FrequentsInfoBean info) {
		segmentCount += info.segmentCount;
		wordCount += info.wordCount;
		repetitionCount += info.repetitionCount;
		ignoredCount += info.ignoredCount;
	}

	public void addSegmentCount() {
		segmentCount++;
	}

	public void addWordCount(int words) {
		wordCount += words;
	}

	public void addRepeatedCount() {
		repetitionCount++;
	}

	public void addIgnored() {
		ignoredCount++;
	}

	public int getSegmentCount() {
		return this.segmentCount;
	}

	public int getWordCount() {
		return this.wordCount;
	}

	public int getRepetitionCount() {
		return this.repetitionCount;
	}

	public int getIgnoredCount() {
		return this.ignoredCount;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("FrequentsInfoBean [");
		sb.append("Total Segments: ").append(getSegmentCount()).append(EOL);
		sb.append("Repeated: ").append(getRepetitionCount()).append(EOL);
		sb.append("Ignored: ").append(getIgnoredCount()).append(EOL);
		sb.append("]");
		return sb.toString();
	}
}
