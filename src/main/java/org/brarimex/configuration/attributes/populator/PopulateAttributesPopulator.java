package org.brarimex.configuration.attributes.populator;

import java.util.LinkedHashMap;
import java.util.Map;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.configuration.attributes.PopulateAttributes;

/**
 * Builds the attributes a TM match must carry to be used for a segment: the fixed values, and the
 * document value of each TXLF attribute that has one.
 */
public class PopulateAttributesPopulator extends AbstractAttributesPopulator {

	private final PopulateAttributes _attributes;

	private Map<String, String> _populateAttributes = new LinkedHashMap<String, String>();

	public PopulateAttributesPopulator(PopulateAttributes attributes) {
		_attributes = attributes;
	}

	public void populateAttributes(XliffSegment segment) {
		Map<String, String> result = new LinkedHashMap<String, String>(_attributes.getHardCodedPopulateAttributes());
		putDocumentValues(result, _attributes.getTxlfPopulateAttributes(), segment, _attributes.getFilename(), null);
		_populateAttributes = result;
	}

	public Map<String, String> getPopulateAttributes() {
		return _populateAttributes;
	}
}
