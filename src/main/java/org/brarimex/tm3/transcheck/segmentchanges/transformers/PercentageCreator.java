/*
 * Builds two-decimal percentage strings, or "N/A" when the input gives no valid percentage.
 */
package org.brarimex.tm3.transcheck.segmentchanges.transformers;

public class PercentageCreator {

	private static final String UNKNOWN = "N/A";
	private static final String PERCENT = "%";

	/**
	 * For example, 3 of 8 gives "37.50%"; a negative nominator or a denominator of zero or less
	 * gives "N/A".
	 */
	public String create(long nominator, long denominator) {
		String result = UNKNOWN;
		if (nominator >= 0 && denominator > 0) {
			result = String.format("%.2f%s", (double) nominator / denominator * 100, PERCENT);
		}

		return result;
	}

	/**
	 * Takes a value already in percent, so it is not scaled; a negative or NaN value gives "N/A".
	 */
	public String create(double percent) {
		String result = UNKNOWN;
		if (percent >= 0) {
			result = String.format("%.2f%s", percent, PERCENT);
		}

		return result;
	}
}
