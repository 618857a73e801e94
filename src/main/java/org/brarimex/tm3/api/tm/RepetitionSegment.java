/*
 * Holds a segment identifier, two forms of its source text and its target as a mutable value
 * object. Equality and the hash code both depend on all four strings, so two instances are equal
 * when every field matches or both sides are null. Because the setters change fields that hashCode
 * reads, an instance changed after it was put into a hash-based set or map will no longer be found
 * there.
 */
package org.brarimex.tm3.api.tm;

public class RepetitionSegment {

	private String _segmentId;
	private String _cleanSource;
	private String _rawSource;
	private String _target;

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
		// Comparing exact runtime classes, rather than using instanceof, makes a subclass instance
		// unequal to this one even with identical fields, which keeps equals symmetric.
		if (getClass() != obj.getClass()) {
			return false;
		}
		RepetitionSegment other = (RepetitionSegment) obj;
		// Each field is compared null-safely: two nulls match, a null and a non-null differ, and
		// otherwise String.equals decides.
		if (_cleanSource == null) {
			if (other._cleanSource != null) {
				return false;
			}
		} else if (!_cleanSource.equals(other._cleanSource)) {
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
		if (_target == null) {
			if (other._target != null) {
				return false;
			}
		} else if (!_target.equals(other._target)) {
			return false;
		}
		return true;
	}

	public String getCleanSource() {
		return _cleanSource;
	}

	public String getRawSource() {
		return _rawSource;
	}

	public String getSegmentId() {
		return _segmentId;
	}

	public String getTarget() {
		return _target;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Folds the same four fields that equals compares with a multiplier of 31, and a null
		// contributes 0; with every field null the result is 31*31*31*31 = 923521.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((_cleanSource == null) ? 0 : _cleanSource.hashCode());
		result = prime * result
				+ ((_rawSource == null) ? 0 : _rawSource.hashCode());
		result = prime * result
				+ ((_segmentId == null) ? 0 : _segmentId.hashCode());
		result = prime * result + ((_target == null) ? 0 : _target.hashCode());
		return result;
	}

	public void setCleanSource(String cleanSource) {
		_cleanSource = cleanSource;
	}

	public void setRawSource(String rawSource) {
		_rawSource = rawSource;
	}

	public void setSegmentId(String segmentId) {
		_segmentId = segmentId;
	}

	public void setTarget(String target) {
		_target = target;
	}
}
