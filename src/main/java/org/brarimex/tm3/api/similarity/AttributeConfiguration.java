/*
 * Serializable holder for one attribute filter: an attribute name, a comparison operator and a
 * list of string values, all stored exactly as given.
 */
package org.brarimex.tm3.api.similarity;

import java.io.Serializable;
import java.util.List;

/**
 * Has no equals override, so lists of these compare element by identity.
 */
public class AttributeConfiguration implements Serializable {
	
	/**
	 * Serial version for this class
	 */
	private static final long serialVersionUID = 1L;

	private String _attributeName;

	private AttributeComparationOperator _operator;

	private List<String> _values;

	public String getAttributeName() {
		return _attributeName;
	}

	public AttributeComparationOperator getOperator() {
		return _operator;
	}
	
	public List<String> getValues() {
		return _values;
	}

	public void setAttributeName(String attributeName) {
		_attributeName = attributeName;
	}

	public void setOperator(AttributeComparationOperator operator) {
		_operator = operator;
	}
	
	/**
	 * Keeps the caller's list reference; no copy is made.
	 */
	public void setValues(List<String> values) {
		_values = values;
	}
}
