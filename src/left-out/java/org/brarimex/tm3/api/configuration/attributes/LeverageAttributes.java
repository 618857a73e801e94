/*
 * Adds two lists of attribute names to the inherited attribute settings, one for empty queries and
 * one for txlf penalization. Both start null, and the getters and setters pass the same list
 * reference in and out without copying it.
 */
package org.brarimex.tm3.api.configuration.attributes;

import java.util.List;

public class LeverageAttributes extends AbstractAttributes {
	private List<String> _emptyQueryAttributes;

	private List<String> _txlfPenalizationAttributes;

	public List<String> getEmptyQueryAttributes() {
		return _emptyQueryAttributes;
	}

	public List<String> getTxlfPenalizationAttributes() {
		return _txlfPenalizationAttributes;
	}

	public void setEmptyQueryAttributes(List<String> emptyQueryAttributes) {
		_emptyQueryAttributes = emptyQueryAttributes;
	}

	public void setTxlfPenalizationAttributes(List<String> txlfPenalizationAttributes) {
		_txlfPenalizationAttributes = txlfPenalizationAttributes;
	}
}
