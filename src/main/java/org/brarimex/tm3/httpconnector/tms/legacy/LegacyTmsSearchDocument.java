/*
 * Describes one stored translation-unit document for the Solr binder. Each field is tied by @Field
 * to a name from LegacyTmsConnectorConstants, so the binder fills it from, or writes it to, the
 * field of that name. The revision, the text pair, the neighbour checksums, the workgroup, the
 * stored attributes, the creation and modification user and date, and the cleanup counter are all
 * kept as nullable wrapper types or strings. equals and hashCode combine the superclass state with
 * all twelve fields, so two documents match only when every field is equal or null on both sides.
 */
package org.brarimex.tm3.httpconnector.tms.legacy;

import org.apache.solr.client.solrj.beans.Field;
import org.brarimex.foundation3.solr.binder.BaseSolrDocument;

public class LegacyTmsSearchDocument extends BaseSolrDocument {

	/**
	 * The revision is bound to REVISION_FIELD, which STANDARD_RETURN_SET does not contain, so it
	 * is only filled when a request asks for that field.
	 */
	@Field(LegacyTmsConnectorConstants.REVISION_FIELD)
	private String _revision;
	@Field(LegacyTmsConnectorConstants.ATTRIBUTES_STORED)
	private String _attributes;
	@Field(LegacyTmsConnectorConstants.SOURCE)
	private String _source;
	@Field(LegacyTmsConnectorConstants.TARGET)
	private String _target;
	@Field(LegacyTmsConnectorConstants.PREVIOUS_MD5_CHECKSUM)
	private String _previousMd5Checksum;
	@Field(LegacyTmsConnectorConstants.NEXT_MD5_CHECKSUM)
	private String _nextMd5Checksum;
	@Field(LegacyTmsConnectorConstants.WORKGROUP)
	private String _workgroup;
	@Field(LegacyTmsConnectorConstants.CREATION_USER)
	private String _creationUser;
	/**
	 * Both dates are held as Long, so a document without the field keeps null rather than 0.
	 */
	@Field(LegacyTmsConnectorConstants.CREATION_DATE)
	private Long _creationDate;
	@Field(LegacyTmsConnectorConstants.MODIFICATION_USER)
	private String _modificationUser;
	@Field(LegacyTmsConnectorConstants.MODIFICATION_DATE)
	private Long _modificationDate;
	/**
	 * Integer lets an absent counter stay null, and equals and hashCode treat null as its own
	 * value.
	 */
	@Field(LegacyTmsConnectorConstants.CLEANUP_COUNTER)
	private Integer cleanupCounter;

	/**
	 * A document is equal only to an object of exactly the same class. The superclass state and
	 * all twelve fields must also match, with two nulls counting as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// obj.getClass() below is reached only after super.equals returns true, so this relies on
		// the superclass returning false for null.
		if (!super.equals(obj)) {
			return false;
		}
		// This is an exact class test, not instanceof, so an instance of a subclass never equals
		// an instance of this class.
		if (getClass() != obj.getClass()) {
			return false;
		}
		LegacyTmsSearchDocument other = (LegacyTmsSearchDocument) obj;
		// Each field follows the same pattern: null equals only null, and otherwise String, Long
		// or Integer equals decides. The first field that differs ends the comparison.
		if (_attributes == null) {
			if (other._attributes != null) {
				return false;
			}
		} else if (!_attributes.equals(other._attributes)) {
			return false;
		}
		if (_creationDate == null) {
			if (other._creationDate != null) {
				return false;
			}
		} else if (!_creationDate.equals(other._creationDate)) {
			return false;
		}
		if (_creationUser == null) {
			if (other._creationUser != null) {
				return false;
			}
		} else if (!_creationUser.equals(other._creationUser)) {
			return false;
		}
		if (_modificationDate == null) {
			if (other._modificationDate != null) {
				return false;
			}
		} else if (!_modificationDate.equals(other._modificationDate)) {
			return false;
		}
		if (_modificationUser == null) {
			if (other._modificationUser != null) {
				return false;
			}
		} else if (!_modificationUser.equals(other._modificationUser)) {
			return false;
		}
		if (_nextMd5Checksum == null) {
			if (other._nextMd5Checksum != null) {
				return false;
			}
		} else if (!_nextMd5Checksum.equals(other._nextMd5Checksum)) {
			return false;
		}
		if (_previousMd5Checksum == null) {
			if (other._previousMd5Checksum != null) {
				return false;
			}
		} else if (!_previousMd5Checksum.equals(other._previousMd5Checksum)) {
			return false;
		}
		if (_revision == null) {
			if (other._revision != null) {
				return false;
			}
		} else if (!_revision.equals(other._revision)) {
			return false;
		}
		if (_source == null) {
			if (other._source != null) {
				return false;
			}
		} else if (!_source.equals(other._source)) {
			return false;
		}
		if (_target == null) {
			if (other._target != null) {
				return false;
			}
		} else if (!_target.equals(other._target)) {
			return false;
		}
		if (_workgroup == null) {
			if (other._workgroup != null) {
				return false;
			}
		} else if (!_workgroup.equals(other._workgroup)) {
			return false;
		}
		// The cleanup counter is compared as an Integer object, so 0 and null differ.
		if (cleanupCounter == null) {
			if (other.cleanupCounter != null) {
				return false;
			}
		} else if (!cleanupCounter.equals(other.cleanupCounter)) {
			return false;
		}
		return true;
	}

	public String getAttributes() {
		return _attributes;
	}

	public Integer getCleanupCounter() {
		return cleanupCounter;
	}

	public Long getCreationDate() {
		return _creationDate;
	}

	public String getCreationUser() {
		return _creationUser;
	}

	public Long getModificationDate() {
		return _modificationDate;
	}

	public String getModificationUser() {
		return _modificationUser;
	}

	public String getNextMd5Checksum() {
		return _nextMd5Checksum;
	}

	public String getPreviousMd5Checksum() {
		return _previousMd5Checksum;
	}

	public String getRevision() {
		return _revision;
	}

	public String getSource() {
		return _source;
	}

	public String getTarget() {
		return _target;
	}

	public String getWorkgroup() {
		return _workgroup;
	}

	/**
	 * This hashes the same fields as equals, so equal documents get equal hashes. A null field
	 * adds 0 at its step. For example, with a superclass hash h and all twelve fields null, the
	 * result is h times 31 to the twelfth power, wrapped to an int.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((_attributes == null) ? 0 : _attributes.hashCode());
		result = prime * result + ((_creationDate == null) ? 0 : _creationDate.hashCode());
		result = prime * result + ((_creationUser == null) ? 0 : _creationUser.hashCode());
		result = prime * result + ((_modificationDate == null) ? 0 : _modificationDate.hashCode());
		result = prime * result + ((_modificationUser == null) ? 0 : _modificationUser.hashCode());
		result = prime * result + ((_nextMd5Checksum == null) ? 0 : _nextMd5Checksum.hashCode());
		result = prime * result + ((_previousMd5Checksum == null) ? 0 : _previousMd5Checksum.hashCode());
		result = prime * result + ((_revision == null) ? 0 : _revision.hashCode());
		result = prime * result + ((_source == null) ? 0 : _source.hashCode());
		result = prime * result + ((_target == null) ? 0 : _target.hashCode());
		result = prime * result + ((_workgroup == null) ? 0 : _workgroup.hashCode());
		result = prime * result + ((cleanupCounter == null) ? 0 : cleanupCounter.hashCode());
		return result;
	}

	public void setAttributes(String attributes) {
		_attributes = attributes;
	}

	/**
	 * The parameter has the same name as the field, which has no underscore prefix, so the
	 * assignment needs this.
	 */
	public void setCleanupCounter(Integer cleanupCounter) {
		this.cleanupCounter = cleanupCounter;
	}

	public void setCreationDate(Long creationDate) {
		_creationDate = creationDate;
	}

	public void setCreationUser(String creationUser) {
		_creationUser = creationUser;
	}

	public void setModificationDate(Long modificationDate) {
		_modificationDate = modificationDate;
	}

	public void setModificationUser(String modificationUser) {
		_modificationUser = modificationUser;
	}

	public void setNextMd5Checksum(String nextMd5Checksum) {
		_nextMd5Checksum = nextMd5Checksum;
	}

	public void setPreviousMd5Checksum(String previousMd5Checksum) {
		_previousMd5Checksum = previousMd5Checksum;
	}

	public void setRevision(String revision) {
		_revision = revision;
	}

	public void setSource(String source) {
		_source = source;
	}

	public void setTarget(String target) {
		_target = target;
	}

	public void setWorkgroup(String workgroup) {
		_workgroup = workgroup;
	}
}
