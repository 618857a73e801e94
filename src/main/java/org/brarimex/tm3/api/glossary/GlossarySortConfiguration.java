/*
 * Holds a map of primary attributes for glossary sorting. The no-argument constructor leaves the
 * map null, and the other constructor stores the given map without copying it.
 */
package org.brarimex.tm3.api.glossary;

import java.util.Map;

public class GlossarySortConfiguration {

	private Map<String, String> _primaryAttributes;

	public GlossarySortConfiguration() {
	}

	public GlossarySortConfiguration(Map<String, String> primaryAttributes) {
		_primaryAttributes = primaryAttributes;
	}

	public Map<String, String> getPrimaryAttributes() {
		return _primaryAttributes;
	}

	public void setPrimaryAttributes(Map<String, String> primaryAttributes) {
		_primaryAttributes = primaryAttributes;
	}
}
