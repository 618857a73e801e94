/*
 * Fills three attribute maps for a leverage query on one segment: query, penalization and client
 * prioritization. populateAttributes must run first for each segment, because the getters only
 * return what the last call built, and they return empty maps before any call.
 */
package org.brarimex.configuration.attributes.populator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.configuration.attributes.LeverageAttributes;

/** Builds the query, penalization and client prioritization attributes of a leverage query for one segment. */
public class LeverageAttributesPopulator extends AbstractAttributesPopulator {

	private final LeverageAttributes _attributes;

	private Map<String, String> _queryAttributes = new LinkedHashMap<String, String>();

	private Map<String, String> _penalizationAttributes = new LinkedHashMap<String, String>();

	private Map<String, String> _clientPrioritizationAttributes = new LinkedHashMap<String, String>();

	public LeverageAttributesPopulator(LeverageAttributes attributes) {
		_attributes = attributes;
	}

	/**
	 * Replaces the three maps with new ones, so maps handed out earlier stay as they were.
	 */
	public void populateAttributes(XliffSegment segment, String dataType) {
		String filename = _attributes.getFilename();
		_queryAttributes = new LinkedHashMap<String, String>();
		_penalizationAttributes = new LinkedHashMap<String, String>();
		_clientPrioritizationAttributes = new LinkedHashMap<String, String>();
		if (!_attributes.isNewAttributesEnabled()) {
			// The legacy selection never adds neighbour texts here, and returning early leaves the
			// penalization and client prioritization maps empty.
			_queryAttributes = legacyAttributes(_attributes.getTxlfAttributes(), segment, dataType, false);
			return;
		}
		if (_attributes.getHardCodedQueryAttributes() != null) {
			_queryAttributes.putAll(_attributes.getHardCodedQueryAttributes());
		}
		List<String> txlf = _attributes.getTxlfQueryAttributes();
		if (txlf != null) {
			for (String name : txlf) {
				// Unlike putDocumentValues, this keeps every listed TXLF name even without a
				// document value, storing an empty string, so a name "x" with no value still
				// yields x -> "". It also overwrites a fixed value of the same name.
				_queryAttributes.put(name, StringUtils.defaultString(documentValue(segment, name, filename, dataType)));
			}
		}
		// Empty query attributes add only non-empty document values, so such a name can replace a
		// value set above only when the document has one.
		putDocumentValues(_queryAttributes, _attributes.getEmptyQueryAttributes(), segment, filename, dataType);
		putDocumentValues(_penalizationAttributes, _attributes.getTxlfPenalizationAttributes(), segment, filename, dataType);
		putDocumentValues(_clientPrioritizationAttributes, _attributes.getClientPrioritizationAttributes(), segment,
				filename, dataType);
	}

	public Map<String, String> getQueryAttributes() {
		return _queryAttributes;
	}

	public Map<String, String> getPenalizationAttributes() {
		return _penalizationAttributes;
	}

	public Map<String, String> getClientPrioritizationAttributes() {
		return _clientPrioritizationAttributes;
	}
}
