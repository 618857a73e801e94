/*
 * Holds a mutable description of a long range on a named field: its start and end, whether each
 * end is included, and a priority. Equality and hashing compare all six fields, and toString
 * renders them in a query-like syntax. Nothing checks that from is at most to.
 */
package org.brarimex.foundation3.solr.leverage;

/**
 * A long range on one field with its priority, for example a date attribute. The priority stays
 * 0, adding no boost, until set.
 */
public class LeverageRangeAtribute {

	private String _fieldName;
	private long _from;
	private long _to;
	private boolean _includeStart;
	private boolean _includeEnd;
	private float _priority;

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		LeverageRangeAtribute other = (LeverageRangeAtribute) obj;
		// The priority is compared with Float.compare, so NaN equals NaN and 0.0 differs from
		// -0.0. This matches the floatToIntBits value that hashCode uses.
		return _from == other._from && _to == other._to && _includeStart == other._includeStart
				&& _includeEnd == other._includeEnd && Float.compare(_priority, other._priority) == 0
				&& ((_fieldName == null) ? other._fieldName == null : _fieldName.equals(other._fieldName));
	}

	public String getFieldName() {
		return _fieldName;
	}

	public long getFrom() {
		return _from;
	}

	public float getPriority() {
		return _priority;
	}

	public long getTo() {
		return _to;
	}

	@Override
	public int hashCode() {
		int result = 31 + ((_fieldName == null) ? 0 : _fieldName.hashCode());
		result = 31 * result + Long.hashCode(_from);
		result = 31 * result + Long.hashCode(_to);
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = 31 * result + (_includeStart ? 1231 : 1237);
		result = 31 * result + (_includeEnd ? 1231 : 1237);
		return 31 * result + Float.floatToIntBits(_priority);
	}

	public boolean isIncludeEnd() {
		return _includeEnd;
	}

	public boolean isIncludeStart() {
		return _includeStart;
	}

	public void setFieldName(String fieldName) {
		_fieldName = fieldName;
	}

	public void setFrom(long from) {
		_from = from;
	}

	public void setIncludeEnd(boolean includeEnd) {
		_includeEnd = includeEnd;
	}

	public void setIncludeStart(boolean includeStart) {
		_includeStart = includeStart;
	}

	public void setPriority(float priority) {
		_priority = priority;
	}

	public void setTo(long to) {
		_to = to;
	}

	/**
	 * For example "DATE:[10,20]^2.0".
	 */
	@Override
	public String toString() {
		// The start bracket is '[' when the start is included and '{' when it is not, and likewise
		// for the end. With all defaults the string is "null:{0,0}^0.0".
		return _fieldName + ':' + (_includeStart ? '[' : '{') + _from + ',' + _to + (_includeEnd ? ']' : '}') + '^'
				+ _priority;
	}
}
