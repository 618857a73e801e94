/*
 * Builds one attribute map per segment. It uses either the newer settings (fixed query values, the
 * non-empty document values of the listed TXLF names, and optionally the neighbouring segments'
 * texts) or the legacy TxlfAttributes selection. Until populateAttributes has run,
 * getCleanupAttributes returns an empty map.
 */
package org.brarimex.configuration.attributes.populator;

import java.util.LinkedHashMap;
import java.util.Map;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.configuration.attributes.CleanupAttributes;

/** Builds the attributes the cleaner writes with each TU. */
public class CleanupAttributesPopulator extends AbstractAttributesPopulator {

	private final CleanupAttributes _attributes;

	private Map<String, String> _cleanupAttributes = new LinkedHashMap<String, String>();

	public CleanupAttributesPopulator(CleanupAttributes attributes) {
		_attributes = attributes;
	}

	public void populateAttributes(XliffSegment segment, boolean contextMode, String dataType) {
		Map<String, String> result;
		if (_attributes.isNewAttributesEnabled()) {
			result = new LinkedHashMap<String, String>();
			if (_attributes.getHardCodedQueryAttributes() != null) {
				// Fixed values go in first, so a listed TXLF name with a non-empty document value
				// overwrites a fixed value of the same name.
				result.putAll(_attributes.getHardCodedQueryAttributes());
			}
			putDocumentValues(result, _attributes.getTxlfQueryAttributes(), segment, _attributes.getFilename(), dataType);
			// Neighbour texts are left out in context mode; the legacy path keeps the same rule by
			// getting !contextMode as its withNeighbours flag.
			if (_attributes.isAddPrevNextSegment() && !contextMode) {
				putNeighbours(result, segment);
			}
		} else {
			result = legacyAttributes(_attributes.getTxlfAttributes(), segment, dataType, !contextMode);
		}
		_cleanupAttributes = result;
	}

	/**
	 * A new map on each populateAttributes call.
	 */
	public Map<String, String> getCleanupAttributes() {
		return _cleanupAttributes;
	}
}
