package org.brarimex.foundation3.solr.model.analyzer;

/**
 * Tokenizers (up to UUID) and token filters an analysis chain is built from. The ordinals are
 * packed 5 bits each into field names, so the order must not change.
 */
public enum TokenStreamType {
	STANDARD, FSTANDARD, THAI, JAPANESE, WHITESPACE, KEYWORD, SIMPLE, ATTRIBUTE, CHARACTER, CONCORDANCE, UUID,
	TAGTYPE, LOWERCASE, CASEFOLD, STEM, FOLD, KANA_COMBINE, NORM_NFKC_CF, NORM_NFKC, NORM_NFC, FULL_SHINGLE, ULOWERCASE
}
