/*
 * Lists term highlight kinds: exact or fuzzy, each with or without a match, and none. It also
 * offers a membership test.
 */
package org.brarimex.tm3.api.glossary;

public enum HighlightedTermType {
	EXACT, EXACT_NO_MATCH, FUZZY, FUZZY_NO_MATCH, NO_HIGHLIGHT;

	/**
	 * Returns true at the first entry identical to toTest. A null or empty array yields false, and
	 * a null toTest matches only a null entry.
	 */
	public static boolean isTypeMatching(HighlightedTermType toTest, HighlightedTermType... matches) {

		boolean matchFound = false;

		if (matches != null) {

			for (HighlightedTermType match : matches) {
				if (match == toTest) {
					matchFound = true;
					return matchFound;
				}
			}
		}

		return matchFound;
	}

}
