/*
 * Two choices for how finely diffs are highlighted: by character or by word.
 */
package org.brarimex.tm3.transcheck.reports;

public enum TransCheckDiffHighlightOption {
    CHARACTER_BASED, WORD_BASED
}
