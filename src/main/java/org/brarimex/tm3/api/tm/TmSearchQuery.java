/*
 * Bundles the inputs of a search request: raw and clean source text, previous and next checksums,
 * an attribute map, a segment id, a result cap that starts at 50 and a context-match flag. The
 * no-argument and five-argument constructors both set the flag to true, and only the six-argument
 * form lets a caller start with it false. Equality and hashing cover every field except that flag,
 * so two queries that differ only in it compare equal and hash alike.
 */
package org.brarimex.tm3.api.tm;

import java.io.Serializable;
import java.util.Map;

public class TmSearchQuery implements Serializable {
	
	/**
	 * An explicit serialVersionUID stops deserialization from rejecting streams because of a
	 * recomputed default id; changing it makes previously serialized queries unreadable.
	 */
	private static final long serialVersionUID = -2918802216499858898L;
	
	private String _rawSource;
	private String _cleanSource;
	private String _previousChecksum;
	private String _nextChecksum;
	/**
	 * The map is stored by reference in the constructors and the setter, so later changes to the
	 * caller's map show up here and also in equals and hashCode.
	 */
	private Map<String, String> _attributes;
	private String _segmentId;
	/**
	 * No constructor assigns this, so every new query starts at 50 until setMaxResults is called.
	 */
	private int _maxResults = 50;
	private boolean _canBeContextMatch;

	public TmSearchQuery() {
		_canBeContextMatch = true;
	}
	
	/**
	 * Leaves the segment id null and max results at 50, with context matching enabled.
	 */
	public TmSearchQuery(String rawSource, String cleanSource,
			String previousChecksum, String nextChecksum,
			Map<String, String> attributes) {
		_rawSource = rawSource;
		_cleanSource = cleanSource;
		_previousChecksum = previousChecksum;
		_nextChecksum = nextChecksum;
		_attributes = attributes;
		_canBeContextMatch = true;
	}
	
	/**
	 * This is the only constructor that takes the context flag from the caller; like the others,
	 * it leaves the segment id null and max results at 50.
	 */
	public TmSearchQuery(String rawSource, String cleanSource,
			String previousChecksum, String nextChecksum,
			Map<String, String> attributes, boolean canBeContextMatch) {
		_rawSource = rawSource;
		_cleanSource = cleanSource;
		_previousChecksum = previousChecksum;
		_nextChecksum = nextChecksum;
		_attributes = attributes;
		_canBeContextMatch = canBeContextMatch;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		TmSearchQuery other = (TmSearchQuery) obj;
		// Map.equals compares entries, not the map type or insertion order, so a HashMap and a
		// TreeMap holding the same pairs match here.
		if (_attributes == null) {
			if (other._attributes != null) {
				return false;
			}
		} else if (!_attributes.equals(other._attributes)) {
			return false;
		}
		if (_cleanSource == null) {
			if (other._cleanSource != null) {
				return false;
			}
		} else if (!_cleanSource.equals(other._cleanSource)) {
			return false;
		}
		if (_maxResults != other._maxResults) {
			return false;
		}
		if (_nextChecksum == null) {
			if (other._nextChecksum != null) {
				return false;
			}
		} else if (!_nextChecksum.equals(other._nextChecksum)) {
			return false;
		}
		if (_previousChecksum == null) {
			if (other._previousChecksum != null) {
				return false;
			}
		} else if (!_previousChecksum.equals(other._previousChecksum)) {
			return false;
		}
		if (_rawSource == null) {
			if (other._rawSource != null) {
				return false;
			}
		} else if (!_rawSource.equals(other._rawSource)) {
			return false;
		}
		if (_segmentId == null) {
			if (other._segmentId != null) {
				return false;
			}
		} else if (!_segmentId.equals(other._segmentId)) {
			return false;
		}
		return true;
	}

	public Map<String, String> getAttributes() {
		return _attributes;
	}

	public String getCleanSource() {
		return _cleanSource;
	}

	public int getMaxResults() {
		return _maxResults;
	}

	public String getNextChecksum() {
		return _nextChecksum;
	}

	public String getPreviousChecksum() {
		return _previousChecksum;
	}

	public String getRawSource() {
		return _rawSource;
	}
	
	public String getSegmentId() {
		return _segmentId;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((_attributes == null) ? 0 : _attributes.hashCode());
		result = prime * result
				+ ((_cleanSource == null) ? 0 : _cleanSource.hashCode());
		// The int cap is added directly. The other fields are folded in the same order in which
		// equals checks them, but only the set of fields must match equals for the hashes to stay
		// consistent.
		result = prime * result + _maxResults;
		result = prime * result
				+ ((_nextChecksum == null) ? 0 : _nextChecksum.hashCode());
		result = prime
				* result
				+ ((_previousChecksum == null) ? 0 : _previousChecksum
						.hashCode());
		result = prime * result
				+ ((_rawSource == null) ? 0 : _rawSource.hashCode());
		result = prime * result
				+ ((_segmentId == null) ? 0 : _segmentId.hashCode());
		return result;
	}

	public boolean isCanBeContextMatch() {
		return _canBeContextMatch;
	}

	public void setAttributes(Map<String, String> attributes) {
		_attributes = attributes;
	}

	/**
	 * The flag takes no part in hashCode, so a query already stored as a hash key can still be
	 * found after this setter changes it.
	 */
	public void setCanBeContextMatch(boolean canBeContextMatch) {
		_canBeContextMatch = canBeContextMatch;
	}

	public void setCleanSource(String cleanSource) {
		_cleanSource = cleanSource;
	}

	/**
	 * There is no range check, so a zero or negative value is stored as given.
	 */
	public void setMaxResults(int maxResults) {
		_maxResults = maxResults;
	}

	public void setNextChecksum(String nextChecksum) {
		_nextChecksum = nextChecksum;
	}

	public void setPreviousChecksum(String previousChecksum) {
		_previousChecksum = previousChecksum;
	}

	public void setRawSource(String rawSource) {
		_rawSource = rawSource;
	}
	
	public void setSegmentId(String segmentId) {
		_segmentId = segmentId;
	}
}
