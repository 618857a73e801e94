/*
 * A mutable holder of a field name, a field value and a float priority, read by the leverage
 * queries to build their clauses.
 */
package org.brarimex.foundation3.solr.leverage;

public class LeverageAttribute {

	private String _fieldName;

	private String _fieldValue;

	private float _priority;

	/**
	 * The priority stays 0.0f here. As a boost this gives the clause no weight, and
	 * getMaxAttributeScore ignores it.
	 */
	public LeverageAttribute(String fieldName, String fieldValue) {
		_fieldName = fieldName;
		_fieldValue = fieldValue;
	}

	public LeverageAttribute(String fieldName, String fieldValue, float priority) {
		_fieldName = fieldName;
		_fieldValue = fieldValue;
		_priority = priority;
	}

	public String getFieldName() {
		return _fieldName;
	}

	public String getFieldValue() {
		return _fieldValue;
	}

	public float getPriority() {
		return _priority;
	}

	public void setFieldName(String fieldName) {
		_fieldName = fieldName;
	}

	public void setFieldValue(String fieldValue) {
		_fieldValue = fieldValue;
	}

	public void setPriority(float priority) {
		_priority = priority;
	}

}
