/*
 * A TF-IDF similarity whose stored norm is the field's token count, truncated to a long, while
 * decodeNormValue always returns 1. tf is a square root, idf is log(numDocs / (docFreq + 1)) + 1,
 * and coord is the plain overlap fraction.
 */
package org.brarimex.foundation3.solr.subdocument;

import org.apache.lucene.index.FieldInvertState;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.search.similarities.TFIDFSimilarity;
import org.apache.lucene.util.BytesRef;

public class SubdocumentSimilarity extends TFIDFSimilarity {

	public static final Similarity INSTANCE = new SubdocumentSimilarity();

	@Override
	public float coord(int overlap, int maxOverlap) {
		return (float) overlap / maxOverlap;
	}

	@Override
	public float decodeNormValue(long norm) {
		return 1;
	}

	@Override
	public long encodeNormValue(float f) {
		return (long) f;
	}

	@Override
	public float idf(long docFreq, long numDocs) {
		// With numDocs 100 and docFreq 9, this gives ln(10) + 1, about 3.30.
		return (float) (Math.log(numDocs / (double) (docFreq + 1)) + 1.0);
	}

	@Override
	public float lengthNorm(FieldInvertState state) {
		int numTerms = state.getLength();
		// Lengths above 255 (or negative) are stored as 0: a 12-token field stores 12, a 300-token
		// field stores 0.
		if (numTerms > 255 || numTerms < 0)
			numTerms = 0;
		return numTerms;
	}

	@Override
	public float queryNorm(float sumOfSquaredWeights) {
		return (float) (1.0 / Math.sqrt(sumOfSquaredWeights));
	}

	@Override
	public float scorePayload(int doc, int start, int end, BytesRef payload) {
		return 1;
	}

	@Override
	public float sloppyFreq(int distance) {
		// An exact match (distance 0) counts 1, and distance 3 counts 0.25.
		return 1.0f / (distance + 1);
	}

	@Override
	public float tf(float freq) {
		return (float) Math.sqrt(freq);
	}

}
