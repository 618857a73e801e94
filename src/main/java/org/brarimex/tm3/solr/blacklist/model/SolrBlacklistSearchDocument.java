/*
 * Maps stored blacklist documents onto a bean through SolrJ @Field annotations: suggestions, text,
 * and creation and modification user and date. The text field is bound through a wildcard name and
 * exposed as a single string, so callers never handle the raw multi-field shape. Equality, hashing
 * and toString all cover the same six fields plus whatever the base document contributes.
 */
package org.brarimex.tm3.solr.blacklist.model;

import java.util.List;

import org.apache.solr.client.solrj.beans.Field;
import org.brarimex.foundation3.solr.binder.BaseSolrDocument;

/**
 * Bean bound to documents of the Solr blacklist collection, hiding Solr-style
 * raw data from others
 */
public class SolrBlacklistSearchDocument extends BaseSolrDocument {
	/**
	 * Multi-valued field, so suggestions come back as a list in stored order.
	 */
	@Field(SolrBlacklistFieldConstants.SUGGESTION)
	private List<String> _suggestion;

	/**
	 * A name containing * is a dynamic-field pattern for SolrJ, so values from fields matching
	 * TEXT…STRING_BASIC_SORT are gathered here; the element type is unchecked, hence List<?>.
	 */
	@Field(SolrBlacklistFieldConstants.TEXT_PREFIX + "*" + SolrBlacklistFieldConstants.STORE_SORT_SUFFIX)
	private List<?> _text;

	@Field(SolrBlacklistFieldConstants.CREATION_USER)
	private String _creationUser;

	@Field(SolrBlacklistFieldConstants.CREATION_DATE)
	private Long _creationDate;

	@Field(SolrBlacklistFieldConstants.MODIFICATION_USER)
	private String _modificationUser;

	@Field(SolrBlacklistFieldConstants.MODIFICATION_DATE)
	private Long _modificationDate;

	/**
	 * Each field is compared null-safely: two nulls count as equal, and a null against a non-null
	 * value is unequal. The parent's equals runs first.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SolrBlacklistSearchDocument other = (SolrBlacklistSearchDocument) obj;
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
		if (_suggestion == null) {
			if (other._suggestion != null) {
				return false;
			}
		} else if (!_suggestion.equals(other._suggestion)) {
			return false;
		}
		if (_text == null) {
			if (other._text != null) {
				return false;
			}
		} else if (!_text.equals(other._text)) {
			return false;
		}
		return true;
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

	public List<String> getSuggestion() {
		return _suggestion;
	}

	/**
	 * Reads only the first collected value, so extra matched text values are ignored. Null or
	 * empty yields "", never null. The cast throws ClassCastException if that first value is not a
	 * String.
	 */
	public String getText() {
		return (_text != null && _text.size() > 0) ? (String) _text.get(0) : ""; //$NON-NLS-1$
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Hashes the same six fields that equals compares, with null counted as 0, so equal
		// objects hash alike.
		result = prime * result + ((_creationDate == null) ? 0 : _creationDate.hashCode());
		result = prime * result + ((_creationUser == null) ? 0 : _creationUser.hashCode());
		result = prime * result + ((_modificationDate == null) ? 0 : _modificationDate.hashCode());
		result = prime * result + ((_modificationUser == null) ? 0 : _modificationUser.hashCode());
		result = prime * result + ((_suggestion == null) ? 0 : _suggestion.hashCode());
		result = prime * result + ((_text == null) ? 0 : _text.hashCode());
		return result;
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

	public void setSuggestion(List<String> suggestion) {
		_suggestion = suggestion;
	}

	/**
	 * Any list is accepted here; getText later reads and casts only its first element.
	 */
	public void setText(List<?> text) {
		_text = text;
	}

	@Override
	public String toString() {
		// The parent's toString is appended so base document fields show up in the output too.
		return "SolrBlacklistSearchDocument [_suggestion=" + _suggestion + //$NON-NLS-1$
				", _text=" + _text + //$NON-NLS-1$
				", _creationUser=" + _creationUser + //$NON-NLS-1$
				", _creationDate=" + _creationDate + //$NON-NLS-1$
				", _modificationUser=" + _modificationUser + //$NON-NLS-1$
				", _modificationDate=" + _modificationDate + //$NON-NLS-1$
				", toString()=" + super.toString() + //$NON-NLS-1$
				"]"; //$NON-NLS-1$
	}
}
