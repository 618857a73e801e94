package org.brarimex.foundation3.solr.model.analyzer;

/**
 * Coarse classes of a code point, as ICUHelper.getCharacterType gives them.
 */
public enum CharacterType {
	WHITESPACE, HAN, HANGUL, KANA, LETTER, DIGIT, SYMBOL
}
