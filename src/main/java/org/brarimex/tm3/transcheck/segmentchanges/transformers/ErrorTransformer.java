/*
 * Wraps an error message in an immutable single-entry map under the key "text".
 */
package org.brarimex.tm3.transcheck.segmentchanges.transformers;

import java.util.Collections;

public class ErrorTransformer {

	private static final String TEXT = "text";

	public Object transform(String error) {
		return Collections.singletonMap(TEXT, error);
	}
}
