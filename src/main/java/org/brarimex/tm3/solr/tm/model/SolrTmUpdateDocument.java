/*
 * Write-side SolrJ bean for a TM entry: each member is bound by @Field to one fixed Solr field.
 * Each member holds a map instead of a plain value, which is the shape SolrJ sends as a Solr
 * atomic update; a key such as "set" names the operation applied to that field. Source and target
 * go to the single stored SOURCE_STRING_STORE and TARGET_STRING_STORE fields, not to the
 * sort-store fields that the search document reads. No workgroup field is bound here.
 */
package org.brarimex.tm3.solr.tm.model;

import static org.brarimex.tm3.solr.tm.model.SolrTmFieldConstants.ATTRIBUTES_STORED;
import static org.brarimex.tm3.solr.tm.model.SolrTmFieldConstants.CLEANUP_COUNTER;
import static org.brarimex.tm3.solr.tm.model.SolrTmFieldConstants.CREATION_DATE;
import static org.brarimex.tm3.solr.tm.model.SolrTmFieldConstants.CREATION_USER;
import static org.brarimex.tm3.solr.tm.model.SolrTmFieldConstants.MODIFICATION_DATE;
import static org.brarimex.tm3.solr.tm.model.SolrTmFieldConstants.MODIFICATION_USER;
import static org.brarimex.tm3.solr.tm.model.SolrTmFieldConstants.NEXT_MD5_CHECKSUM;
import static org.brarimex.tm3.solr.tm.model.SolrTmFieldConstants.PREVIOUS_MD5_CHECKSUM;
import static org.brarimex.tm3.solr.tm.model.SolrTmFieldConstants.SOURCE;
import static org.brarimex.tm3.solr.tm.model.SolrTmFieldConstants.TARGET;

import java.util.Map;

import org.apache.solr.client.solrj.beans.Field;
import org.brarimex.foundation3.solr.binder.BaseRevertableUpdateSolrDocument;

public class SolrTmUpdateDocument extends BaseRevertableUpdateSolrDocument {

	/**
	 * The previous and next checksum fields are sent as update maps like every other member. Their
	 * values are whatever the caller puts in the maps.
	 */
	@Field(PREVIOUS_MD5_CHECKSUM)
	private Map<String, Object> _previousMd5Checksum;

	@Field(NEXT_MD5_CHECKSUM)
	private Map<String, Object> _nextMd5Checksum;

	/**
	 * This is bound to the single field SOURCE_STRING_STORE, unlike the wildcard list that the
	 * search document reads back.
	 */
	@Field(SOURCE)
	private Map<String, Object> _source;

	/**
	 * This uses the same single-field binding as _source, here for the stored target field.
	 */
	@Field(TARGET)
	private Map<String, Object> _target;

	@Field(ATTRIBUTES_STORED)
	private Map<String, Object> _attributes;

	@Field(CREATION_USER)
	private Map<String, Object> _creationUser;

	@Field(CREATION_DATE)
	private Map<String, Object> _creationDate;

	@Field(MODIFICATION_USER)
	private Map<String, Object> _modificationUser;

	@Field(MODIFICATION_DATE)
	private Map<String, Object> _modificationDate;

	/**
	 * This field is included in equals and hashCode but not in toString.
	 */
	@Field(CLEANUP_COUNTER)
	private Map<String, Object> _cleanupCounter;

	/**
	 * After super.equals and an exact class check, each field is compared null-safely. Maps are
	 * compared with Map.equals, so two maps with the same entries match whatever their
	 * implementation class.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		SolrTmUpdateDocument other = (SolrTmUpdateDocument) obj;
		if (_attributes == null) {
			if (other._attributes != null)
				return false;
		} else if (!_attributes.equals(other._attributes))
			return false;
		if (_cleanupCounter == null) {
			if (other._cleanupCounter != null)
				return false;
		} else if (!_cleanupCounter.equals(other._cleanupCounter))
			return false;
		if (_creationDate == null) {
			if (other._creationDate != null)
				return false;
		} else if (!_creationDate.equals(other._creationDate))
			return false;
		if (_creationUser == null) {
			if (other._creationUser != null)
				return false;
		} else if (!_creationUser.equals(other._creationUser))
			return false;
		if (_modificationDate == null) {
			if (other._modificationDate != null)
				return false;
		} else if (!_modificationDate.equals(other._modificationDate))
			return false;
		if (_modificationUser == null) {
			if (other._modificationUser != null)
				return false;
		} else if (!_modificationUser.equals(other._modificationUser))
			return false;
		if (_nextMd5Checksum == null) {
			if (other._nextMd5Checksum != null)
				return false;
		} else if (!_nextMd5Checksum.equals(other._nextMd5Checksum))
			return false;
		if (_previousMd5Checksum == null) {
			if (other._previousMd5Checksum != null)
				return false;
		} else if (!_previousMd5Checksum.equals(other._previousMd5Checksum))
			return false;
		if (_source == null) {
			if (other._source != null)
				return false;
		} else if (!_source.equals(other._source))
			return false;
		if (_target == null) {
			if (other._target != null)
				return false;
		} else if (!_target.equals(other._target))
			return false;
		return true;
	}

	/**
	 * This returns the map itself, not a copy, so changes the caller makes show up in this
	 * document and in its hashCode. The other getters behave the same way.
	 */
	public Map<String, Object> getAttributes() {
		return _attributes;
	}

	public Map<String, Object> getCleanupCounter() {
		return _cleanupCounter;
	}

	public Map<String, Object> getCreationDate() {
		return _creationDate;
	}

	public Map<String, Object> getCreationUser() {
		return _creationUser;
	}

	public Map<String, Object> getModificationDate() {
		return _modificationDate;
	}

	public Map<String, Object> getModificationUser() {
		return _modificationUser;
	}

	public Map<String, Object> getNextMd5Checksum() {
		return _nextMd5Checksum;
	}

	public Map<String, Object> getPreviousMd5Checksum() {
		return _previousMd5Checksum;
	}

	public Map<String, Object> getSource() {
		return _source;
	}

	public Map<String, Object> getTarget() {
		return _target;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// This uses the same ten fields as equals, with 0 for null. Because the maps can be
		// changed, the hash changes whenever a stored map is modified.
		result = prime * result + ((_attributes == null) ? 0 : _attributes.hashCode());
		result = prime * result + ((_cleanupCounter == null) ? 0 : _cleanupCounter.hashCode());
		result = prime * result + ((_creationDate == null) ? 0 : _creationDate.hashCode());
		result = prime * result + ((_creationUser == null) ? 0 : _creationUser.hashCode());
		result = prime * result + ((_modificationDate == null) ? 0 : _modificationDate.hashCode());
		result = prime * result + ((_modificationUser == null) ? 0 : _modificationUser.hashCode());
		result = prime * result + ((_nextMd5Checksum == null) ? 0 : _nextMd5Checksum.hashCode());
		result = prime * result + ((_previousMd5Checksum == null) ? 0 : _previousMd5Checksum.hashCode());
		result = prime * result + ((_source == null) ? 0 : _source.hashCode());
		result = prime * result + ((_target == null) ? 0 : _target.hashCode());
		return result;
	}

	public void setAttributes(final Map<String, Object> attributes) {
		_attributes = attributes;
	}

	public void setCleanupCounter(final Map<String, Object> cleanupCounter) {
		_cleanupCounter = cleanupCounter;
	}

	public void setCreationDate(final Map<String, Object> creationDate) {
		_creationDate = creationDate;
	}

	public void setCreationUser(final Map<String, Object> creationUser) {
		_creationUser = creationUser;
	}

	public void setModificationDate(final Map<String, Object> modificationDate) {
		_modificationDate = modificationDate;
	}

	public void setModificationUser(final Map<String, Object> modificationUser) {
		_modificationUser = modificationUser;
	}

	public void setNextMd5Checksum(final Map<String, Object> nextMd5Checksum) {
		_nextMd5Checksum = nextMd5Checksum;
	}

	public void setPreviousMd5Checksum(final Map<String, Object> previousMd5Checksum) {
		_previousMd5Checksum = previousMd5Checksum;
	}

	/**
	 * This stores the reference without checking its keys or values.
	 */
	public void setSource(final Map<String, Object> source) {
		_source = source;
	}

	public void setTarget(final Map<String, Object> target) {
		_target = target;
	}

	/**
	 * This lists the nine members other than the cleanup counter, followed by the superclass
	 * string, all inside brackets.
	 */
	@Override
	public String toString() {
		return "SolrTmUpdateDocument [_previousMd5Checksum=" + _previousMd5Checksum + ", _nextMd5Checksum="
				+ _nextMd5Checksum + ", _source=" + _source + ", _target=" + _target + ", _attributes=" + _attributes
				+ ", _creationUser=" + _creationUser + ", _creationDate=" + _creationDate + ", _modificationUser="
				+ _modificationUser + ", _modificationDate=" + _modificationDate + ", toString()="
				+ super.toString() + "]";
	}

}
