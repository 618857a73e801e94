package org.brarimex.foundation3.solr.model.concordance;

/**
 * How a concordance query matches: DEFAULT accepts parts of words, EXACT only whole words and
 * PHRASE only the whole query as consecutive words.
 */
public enum ConcordanceType {
	DEFAULT, EXACT, PHRASE
}
