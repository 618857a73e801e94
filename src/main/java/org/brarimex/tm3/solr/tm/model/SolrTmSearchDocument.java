/*
 * Read-side SolrJ bean for a TM entry: each @Field annotation tells the SolrJ binder which Solr
 * field fills that member when search results are turned into objects. Source and target are bound
 * through wildcard names, so each receives a list of values from fields matching
 * SOURCE*STRING_STORE_SORT or TARGET*STRING_STORE_SORT. getSource and getTarget turn only the
 * first value back into plain text through a text formatter. The other members map one to one onto
 * fixed fields and stay null when a result lacks them. equals and hashCode extend the superclass
 * versions with all eleven fields.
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
import static org.brarimex.tm3.solr.tm.model.SolrTmFieldConstants.SORT_STORE_SUFFIX;
import static org.brarimex.tm3.solr.tm.model.SolrTmFieldConstants.SOURCE_PREFIX;
import static org.brarimex.tm3.solr.tm.model.SolrTmFieldConstants.TARGET_PREFIX;
import static org.brarimex.tm3.solr.tm.model.SolrTmFieldConstants.WORKGROUP;

import java.util.List;

import org.apache.solr.client.solrj.beans.Field;
import org.brarimex.foundation3.solr.binder.BaseHistoryDocument;
import org.brarimex.foundation3.solr.util.FieldUtils;
import org.brarimex.foundation3.solr.util.TextFormatter.FormatAction;

public class SolrTmSearchDocument extends BaseHistoryDocument {

	@Field(ATTRIBUTES_STORED)
	private String _attributes;

	/**
	 * The SolrJ binder treats a name containing "*" as a dynamic-field pattern and gathers the
	 * values of every matching field into this list. getSource reads only the first element.
	 */
	@Field(SOURCE_PREFIX + "*" + SORT_STORE_SUFFIX)
	private List<?> _source;

	@Field(TARGET_PREFIX + "*" + SORT_STORE_SUFFIX)
	private List<?> _target;

	@Field(PREVIOUS_MD5_CHECKSUM)
	private String _previousMd5Checksum;

	@Field(NEXT_MD5_CHECKSUM)
	private String _nextMd5Checksum;

	@Field(WORKGROUP)
	private String _workgroup;

	@Field(CREATION_USER)
	private String _creationUser;

	/**
	 * This is a boxed Long, like the other date, so a result without the field leaves null rather
	 * than 0.
	 */
	@Field(CREATION_DATE)
	private Long _creationDate;

	@Field(MODIFICATION_USER)
	private String _modificationUser;

	@Field(MODIFICATION_DATE)
	private Long _modificationDate;

	/**
	 * This is an Integer rather than an int, so an absent counter stays null and equals can tell
	 * it apart from zero.
	 */
	@Field(CLEANUP_COUNTER)
	private Integer cleanupCounter;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Each field is compared null-safely: two nulls count as equal, and one null against a
		// value counts as unequal. The lists are compared with List.equals, so the same values in
		// a different order are unequal.
		SolrTmSearchDocument other = (SolrTmSearchDocument) obj;
		if (_attributes == null) {
			if (other._attributes != null)
				return false;
		} else if (!_attributes.equals(other._attributes))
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
		if (_workgroup == null) {
			if (other._workgroup != null)
				return false;
		} else if (!_workgroup.equals(other._workgroup))
			return false;
		if (cleanupCounter == null) {
			if (other.cleanupCounter != null)
				return false;
		} else if (!cleanupCounter.equals(other.cleanupCounter))
			return false;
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

	/**
	 * Returns "" rather than null when the list is null or empty. The first element is cast to
	 * String, so a non-String value there throws ClassCastException. The update chain stores the
	 * text formatted (TextFormatterHelper); FORMAT gives it back as it was added.
	 */
	public String getSource() {
		return asAdded(_source);
	}

	/**
	 * This follows the same rules as getSource: it returns "" for a null or empty list, and
	 * otherwise casts the first element to String and runs it through the formatter.
	 */
	public String getTarget() {
		return asAdded(_target);
	}

	/**
	 * The null test comes first, so && stops before size() is called on a null list, and size() >
	 * 0 keeps get(0) from throwing on an empty list. For example, null or [] gives "", and
	 * ["a","b"] formats only "a".
	 */
	private static String asAdded(List<?> stored) {
		return stored != null && stored.size() > 0
				? FieldUtils.newTextFormatter().add((String) stored.get(0), FormatAction.FORMAT).toText() : "";
	}

	public String getWorkgroup() {
		return _workgroup;
	}

	@Override
	public int hashCode() {
		// This folds in the same eleven fields that equals compares, using 0 for null, so equal
		// documents get equal hashes.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((_attributes == null) ? 0 : _attributes.hashCode());
		result = prime * result + ((_creationDate == null) ? 0 : _creationDate.hashCode());
		result = prime * result + ((_creationUser == null) ? 0 : _creationUser.hashCode());
		result = prime * result + ((_modificationDate == null) ? 0 : _modificationDate.hashCode());
		result = prime * result + ((_modificationUser == null) ? 0 : _modificationUser.hashCode());
		result = prime * result + ((_nextMd5Checksum == null) ? 0 : _nextMd5Checksum.hashCode());
		result = prime * result + ((_previousMd5Checksum == null) ? 0 : _previousMd5Checksum.hashCode());
		result = prime * result + ((_source == null) ? 0 : _source.hashCode());
		result = prime * result + ((_target == null) ? 0 : _target.hashCode());
		result = prime * result + ((_workgroup == null) ? 0 : _workgroup.hashCode());
		result = prime * result + ((cleanupCounter == null) ? 0 : cleanupCounter.hashCode());
		return result;
	}

	public void setAttributes(final String attributes) {
		_attributes = attributes;
	}

	public void setCleanupCounter(final Integer cleanupCounter) {
		this.cleanupCounter = cleanupCounter;
	}

	public void setCreationDate(final Long creationDate) {
		_creationDate = creationDate;
	}

	public void setCreationUser(final String creationUser) {
		_creationUser = creationUser;
	}

	public void setModificationDate(final Long modificationDate) {
		_modificationDate = modificationDate;
	}

	public void setModificationUser(final String modificationUser) {
		_modificationUser = modificationUser;
	}

	public void setNextMd5Checksum(final String nextMd5Checksum) {
		_nextMd5Checksum = nextMd5Checksum;
	}

	public void setPreviousMd5Checksum(final String previousMd5Checksum) {
		_previousMd5Checksum = previousMd5Checksum;
	}

	/**
	 * This keeps the given list reference and does not check the elements here, although getSource
	 * later casts the first element to String.
	 */
	public void setSource(final List<?> source) {
		_source = source;
	}

	public void setTarget(final List<?> target) {
		_target = target;
	}

	public void setWorkgroup(final String workgroup) {
		_workgroup = workgroup;
	}

}
