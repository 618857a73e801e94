/*
 * Returns token type strings for the given text.
 */
package org.brarimex.tm3.leveragesupport;

import java.util.List;

public interface SegmentTokenizer {

	List<String> getTokenTypes(String text);
}
