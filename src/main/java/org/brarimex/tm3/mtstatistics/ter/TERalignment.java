package org.brarimex.tm3.mtstatistics.ter;

/**
 * Result of a Translation Edit Rate computation: the edits (word shifts, insertions, deletions and
 * substitutions) that turn the hypothesis into the reference, and the reference length in words.
 */
public class TERalignment {

	public double numEdits;

	public double numWords;

	/**
	 * Edits per reference word, so 0 is a perfect hypothesis and values above 1 are possible. An
	 * empty reference gives 1 when anything had to be edited, else 0.
	 */
	public double score() {
		if (numWords <= 0) {
			return numEdits > 0 ? 1.0 : 0.0;
		}
		return numEdits / numWords;
	}
}
