/*
 * A SolrJ bean for a bilingual glossary term. Its `@Field` annotations map fixed field names and
 * wildcard patterns onto the creation and modification data, metadata, source and target text,
 * attributes and status. The source and target text are bound as lists, and their getters reduce
 * each list to its first value. The other getters and setters read and write their fields
 * directly.
 */
package org.brarimex.tm3.solr.glossary.bilingual.search;

import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.beans.Field;
import org.brarimex.foundation3.solr.binder.BaseHistoryDocument;

public class TermSearchDocument extends BaseHistoryDocument {

	@Field("CREATION_DATE_LONG")
	private Long _creationDate;

	@Field("CREATION_USER_STRING")
	private String _creationUser;

	/**
	 * The wildcard pattern gathers every field whose name matches into one map.
	 */
	@Field("*_METADATA_STRING")
	private Map<String, String> _metadata;

	@Field("MODIFICATION_DATE_LONG")
	private Long _modificationDate;

	@Field("MODIFICATION_USER_STRING")
	private String _modificationUser;

	/**
	 * The pattern covers the sort field of any language, so matching values arrive as a list.
	 */
	@Field("SOURCE*STRING_BASIC_SORT")
	private List<?> _source;

	@Field("SOURCE_ATTRIBUTE_STRING_MULTI")
	private List<String> _sourceAttributes;

	@Field("SOURCE_STATUS_STRING")
	private String _sourceStatus;

	@Field("TARGET*STRING_BASIC_SORT")
	private List<?> _target;

	@Field("TARGET_ATTRIBUTE_STRING_MULTI")
	private List<String> _targetAttributes;

	@Field("TARGET_STATUS_STRING")
	private String _targetStatus;

	public Long getCreationDate() {
		return _creationDate;
	}

	public String getCreationUser() {
		return _creationUser;
	}

	public Map<String, String> getMetadata() {
		return _metadata;
	}

	public Long getModificationDate() {
		return _modificationDate;
	}

	public String getModificationUser() {
		return _modificationUser;
	}

	/**
	 * Returns "" when the list is null or empty; otherwise it returns the first element cast to
	 * String, which throws ClassCastException for a non-String element.
	 */
	public String getSource() {
		return (_source != null) && (_source.size() > 0) ? (String) _source.get(0) : "";
	}

	public List<String> getSourceAttributes() {
		return _sourceAttributes;
	}

	public String getSourceStatus() {
		return _sourceStatus;
	}

	/**
	 * Works like `getSource`, but on the target list.
	 */
	public String getTarget() {
		return (_target != null) && (_target.size() > 0) ? (String) _target.get(0) : "";
	}

	public List<String> getTargetAttributes() {
		return _targetAttributes;
	}

	public String getTargetStatus() {
		return _targetStatus;
	}

	public void setCreationDate(final Long creationDate) {
		_creationDate = creationDate;
	}

	public void setCreationUser(final String creationUser) {
		_creationUser = creationUser;
	}

	public void setMetadata(final Map<String, String> metadata) {
		_metadata = metadata;
	}

	public void setModificationDate(final Long modificationDate) {
		_modificationDate = modificationDate;
	}

	public void setModificationUser(final String modificationUser) {
		_modificationUser = modificationUser;
	}

	public void setSource(final List<?> source) {
		_source = source;
	}

	public void setSourceAttributes(final List<String> sourceAttributes) {
		_sourceAttributes = sourceAttributes;
	}

	public void setSourceStatus(final String sourceStatus) {
		_sourceStatus = sourceStatus;
	}

	public void setTarget(final List<?> target) {
		_target = target;
	}

	public void setTargetAttributes(final List<String> targetAttributes) {
		_targetAttributes = targetAttributes;
	}

	public void setTargetStatus(final String targetStatus) {
		_targetStatus = targetStatus;
	}
}
