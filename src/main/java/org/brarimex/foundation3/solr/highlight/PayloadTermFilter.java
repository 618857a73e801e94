package org.brarimex.foundation3.solr.highlight;

import org.apache.lucene.util.BytesRef;
import org.brarimex.foundation3.solr.model.highlight.PayloadTerm;

/**
 * Accepts or rejects a term by its payload.
 */
abstract class PayloadTermFilter {

	/**
	 * Accepts terms whose payload byte is 1, which the tag type filter sets on terms without lower
	 * case letters (all upper case, like acronyms).
	 */
	static final PayloadTermFilter UPPER_PAYLOAD_TERM_FILTER = new PayloadTermFilter() {

		@Override
		boolean check(PayloadTerm term) {
			BytesRef payload = term.getPayload();
			return payload != null && payload.length > 0 && payload.bytes[payload.offset] == 1;
		}
	};

	abstract boolean check(PayloadTerm term);
}
